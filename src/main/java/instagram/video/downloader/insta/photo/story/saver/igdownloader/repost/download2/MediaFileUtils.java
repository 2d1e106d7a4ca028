/*
 * Finds, lists, sorts and deletes the media the app has saved, and offers a few path and MIME
 * lookups. Saved media is recognised by a tilde-separated display name. loadFromMediaStore (API
 * 29+) and loadLegacyFiles query MediaStore images and videos on a worker thread, keep the
 * matching names, sort them newest first and hand the list to the main thread for AppLiveData.
 * handleRefresh chooses between the two loaders and debounces repeated calls through the static
 * lastClickTime and clickTimes, which RefreshRunnable also reads and resets. deleteFile deletes
 * plain paths and deleteMediaUri deletes content URIs; below API 30, when consent is needed, it
 * stores the URI in BaseApplication.pendingDeleteUri so retryPendingDelete can finish the delete
 * later.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao.AccountDao;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for managing file operations, media handling, and downloads.
 */
public class MediaFileUtils {

    /**
     * Both patterns need the whole name to match, with at least one character before the dot and a
     * lowercase extension. "clip.mp4" and "a.webp" match, while "clip.MP4" and ".png" do not, so
     * getMimeType passes such names on to MimeTypeMap.
     */
    public static final Pattern imagePattern = Pattern.compile(".+\\.(jpg|jpeg|png|bmp|webp|ico|gif)$");
    public static final Pattern videoPattern = Pattern.compile(".+\\.(mp4|3gp|mkv|mov)$");
    /**
     * Time in milliseconds of the last reload started by handleRefresh or RefreshRunnable; calls
     * arriving within 1000 ms of it are only recorded, not run.
     */
    public static long lastClickTime = 0;
    /**
     * Timestamps of refresh calls that arrived inside the debounce window. RefreshRunnable reloads
     * only when this list is non-empty and then clears it. RefreshRunnable is posted to a Handler
     * on the thread that called handleRefresh, so both touch this list from that thread.
     */
    public static ArrayList<Long> clickTimes = new ArrayList<>();

    // -------------------------------------------------------------------------
    // File deletion
    // -------------------------------------------------------------------------

    /**
     * Deletes a file from disk and notifies MediaStore to remove the corresponding entry.
     *
     * @param file    the file to delete
     * @param context Context used to notify the media scanner
     * @return true if the file was successfully deleted
     */
    public static boolean deleteFile(File file, Context context) {
        // A missing file is still reported as deleted. The scan lets DeleteScannedFileListener
        // drop any MediaStore row left behind for the path, and the method returns true.
        if (!file.exists()) {
            // File is already gone - just clean up MediaStore
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{file.getPath()},
                    new String[]{file.getName()},
                    new DeleteScannedFileListener(context)
            );
            Toast.makeText(context, context.getString(R.string.message_file_deleted, file.getName()), Toast.LENGTH_LONG).show();
            return true;
        }

        // The scan runs asynchronously, so the toast and the true result come before the
        // MediaStore row is removed.
        if (file.delete()) {
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{file.getPath()},
                    new String[]{file.getName()},
                    new DeleteScannedFileListener(context)
            );
            Toast.makeText(context, context.getString(R.string.message_file_deleted, file.getName()), Toast.LENGTH_LONG).show();
            return true;
        }

        // On failure nothing is scanned, so the MediaStore entry stays as it is.
        Toast.makeText(context, context.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
        return false;
    }

    // Called after deleting a file by path, or when the file was already gone
    static class DeleteScannedFileListener implements MediaScannerConnection.OnScanCompletedListener {
        /**
         * Kept to reach the ContentResolver once the scan finishes, which happens after deleteFile
         * has already returned.
         */
        final Context context;

        DeleteScannedFileListener(Context context) {
            this.context = context;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Removes the MediaStore row for a file that is already gone from disk, so galleries
            // stop listing it. The scanner may return no URI when nothing is indexed for the path;
            // there is then no row to remove.
            if (uri != null) {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(uri, null, null);
            }
        }
    }

    /**
     * Deletes a MediaStore URI. If access is denied, on API 30+ asks the user via a
     * delete request; on older versions uses the RecoverableSecurityException's
     * user action.
     *
     * @return true if the file was deleted synchronously
     */
    public static boolean deleteMediaUri(Uri mediaUri, String filename, Activity host) {
        BaseApplication app = (BaseApplication) host.getApplication();
        // Cleared first so that a URI left over from an earlier consent request cannot be deleted
        // later by retryPendingDelete on behalf of this new request.
        app.pendingDeleteUri = null;
        ContentResolver resolver = host.getContentResolver();

        try {
            // A delete count below one means MediaStore matched no row, and that is reported as a
            // failure.
            int deleted = resolver.delete(mediaUri, null, null);
            if (deleted < 1) {
                Toast.makeText(host, host.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
                return false;
            }
            // Verify deletion by trying to open the URI - if it throws, the file is gone
            try {
                // Success is confirmed only when reopening fails. If openInputStream still returns
                // a stream, the content counts as present and false is returned; an IOException,
                // FileNotFoundException included, means it is gone. Other exceptions reach the
                // outer catch and count as failure.
                InputStream stream = resolver.openInputStream(mediaUri);
                stream.close();
                Toast.makeText(host, host.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
                return false;
            } catch (IOException e) {
                Toast.makeText(host, host.getString(R.string.message_file_deleted, filename), Toast.LENGTH_LONG).show();
                return true;
            }

        } catch (SecurityException exception) {
            boolean showError = false;
            // Below API 30 the delete-request API is unavailable, so only a
            // RecoverableSecurityException can be turned into a consent prompt there; any other
            // SecurityException ends in the error toast.
            boolean isScoped = Build.VERSION.SDK_INT >= 30;

            if (isScoped) {
                ArrayList<Uri> uriList = new ArrayList<>();
                uriList.add(mediaUri);
                // On API 30 and later the system shows its own delete confirmation, and its
                // outcome returns to the activity under request code 2001. pendingDeleteUri stays
                // null here because the system performs that delete itself.
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, uriList);
                try {
                    host.startIntentSenderForResult(pendingIntent.getIntentSender(), 2001, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException sendException) {
                    showError = true;
                }
            } else if (exception instanceof RecoverableSecurityException) {
                RecoverableSecurityException rse = (RecoverableSecurityException) exception;
                try {
                    // Store the URI so it can be retried after the user grants permission
                    app.pendingDeleteUri = mediaUri;
                    // Any failure in getting or launching the consent screen, not only
                    // SendIntentException, ends in the error toast.
                    PendingIntent pendingIntent = rse.getUserAction().getActionIntent();
                    host.startIntentSenderForResult(pendingIntent.getIntentSender(), 2002, null, 0, 0, 0, null);
                } catch (Exception sendException) {
                    showError = true;
                }
            } else {
                showError = true;
            }

            if (showError) {
                Toast.makeText(host, host.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
            }
            // False is returned even when a consent prompt was launched, because nothing has been
            // deleted yet at this point.
            return false;

        } catch (Exception e) {
            Toast.makeText(host, host.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Paths and MIME types
    // -------------------------------------------------------------------------

    /** Public download directory for saved media. */
    public static String getDownloadPath() {
        // Builds a path string under the public Downloads folder. The directory is neither created
        // nor checked here, so callers must create it before writing.
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        return downloads + "/Downloader for Instagram";
    }

    /** Root directory for cached download files. */
    public static File getCacheDownloadDir(Context context) {
        // Points at a "Downloads" folder inside the app's internal cache; nothing is created here.
        return new File(context.getCacheDir(), "Downloads");
    }

    /**
     * Returns a simplified media category ("image", "video", or "other") for a MIME type.
     */
    public static String getMediaType(String mimeType) {
        // Only the start of the type is checked, so "image/png" gives "image", "video/mp4" gives
        // "video" and "application/pdf" gives "other".
        if (mimeType.startsWith("image")) return "image";
        if (mimeType.startsWith("video")) return "video";
        return "other";
    }

    /**
     * Returns the file extension without the leading dot.
     * Returns an empty string if no valid extension is found.
     */
    public static String getFileExtension(String filename) {
        // Only the last dot counts, so "clip.tar.gz" gives "gz". A name with no dot, with its only
        // dot first (".nomedia") or with a trailing dot ("file.") gives "".
        int dotIndex = filename.lastIndexOf(".");
        int length = filename.length();

        if (dotIndex == -1 || dotIndex == 0 || dotIndex + 1 == length) return "";
        // Suffixes of ten or more characters are not treated as extensions.
        if (length - dotIndex > 10) return "";

        return filename.substring(dotIndex + 1);
    }

    /** Resolves the absolute file system path for a given MediaStore URI. */
    public static String getFilePathFromUri(Uri mediaUri, Context context) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        ContentResolver resolver = context.getContentResolver();
        String result = null;

        try {
            // Only the first row's DATA value, an absolute path, is read. The result stays null
            // when the query returns no cursor, the column is absent, or reading fails, for
            // example on an empty cursor, where moveToFirst leaves no current row. Each failure is
            // recorded to Crashlytics instead of being thrown.
            Cursor cursor = resolver.query(mediaUri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex == -1) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Column name does not exist"));
                } else {
                    try {
                        result = cursor.getString(columnIndex);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    /**
     * Returns the MIME type for a filename. Uses fast regex checks for common
     * image/video extensions before falling back to MimeTypeMap.
     */
    public static String getMimeType(String filename) {
        if (imagePattern.matcher(filename).matches()) return "image/*";
        if (videoPattern.matcher(filename).matches()) return "video/*";

        String extension = getFileExtension(filename);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "*/*" : mimeType;
    }

    /** Returns the directory used to store cached profile pictures. */
    public static File getProfilePicsDir(Context context) {
        // App-specific external pictures storage is used only while external storage is mounted;
        // otherwise the folder lies in internal files storage. Neither directory is created here.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "profile_pics");
        }
        return new File(context.getFilesDir(), "profile_pics");
    }

    // -------------------------------------------------------------------------
    // MediaStore / filesystem loading
    // -------------------------------------------------------------------------

    /**
     * Returns only the files whose names start with "prefix~", preserving the
     * relative order of the input list.
     */
    public static ArrayList<File> filterFilesByPrefix(ArrayList<File> files, String prefix) {
        // The separator is appended so that prefix "user_1" keeps "user_1~p~x~1.jpg" but not
        // "user_10~p~x~1.jpg". An empty prefix keeps every name that starts with "~".
        String prefixWithSeparator = prefix + "~";
        ArrayList<File> filtered = new ArrayList<>();
        for (File file : files) {
            if (file.getName().startsWith(prefixWithSeparator)) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    /**
     * Returns only the MediaItems whose titles start with "prefix~", preserving
     * the relative order of the input list.
     */
    public static ArrayList<MediaItem> filterMediaByPrefix(ArrayList<MediaItem> items, String prefix) {
        // Same rule as filterFilesByPrefix, applied to title, which the MediaStore loader fills
        // from DISPLAY_NAME.
        String prefixWithSeparator = prefix + "~";
        ArrayList<MediaItem> filtered = new ArrayList<>();
        for (MediaItem item : items) {
            if (item.title.startsWith(prefixWithSeparator)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Retries a pending deletion after the user has granted the required
     * permission via a RecoverableSecurityException dialog.
     *
     * @return true if the file was deleted successfully
     */
    public static boolean retryPendingDelete(Activity host) {
        BaseApplication app = (BaseApplication) host.getApplication();
        // The URI is stored only by the below-API-30 consent branch of deleteMediaUri and is not
        // cleared here. With nothing stored, the method returns false silently, without a toast.
        Uri pendingUri = app.pendingDeleteUri;

        if (pendingUri != null) {
            try {
                ContentResolver resolver = host.getContentResolver();
                // Runs the delete again now that consent should have been granted. The success
                // toast omits the file name because only the URI was kept.
                int deleted = resolver.delete(pendingUri, null, null);

                if (deleted < 1) {
                    Toast.makeText(host, host.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
                    return false;
                }
                // Verify deletion using the same open-stream check as the primary delete path
                try {
                    InputStream stream = resolver.openInputStream(pendingUri);
                    stream.close();
                    Toast.makeText(host, host.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
                    return false;
                } catch (IOException e) {
                    // Stream threw - file is gone
                    Toast.makeText(host, host.getString(R.string.message_file_deleted_no_filename), Toast.LENGTH_LONG).show();
                    return true;
                }
            } catch (Exception e) {
                Toast.makeText(host, host.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return false;
    }

    /**
     * Lists files in a directory, applying the given FilenameFilter.
     */
    public static ArrayList<File> listFilesFiltered(File directory, FilenameFilter filter) {
        // File.list returns null when the path is not a directory or cannot be read, and that
        // yields an empty list here. Entries keep the order File.list gives them, and a null
        // filter keeps every entry.
        String[] filenames = directory.list();
        ArrayList<File> files = new ArrayList<>();

        if (filenames == null) return files;

        for (String filename : filenames) {
            if (filter == null || filter.accept(directory, filename)) {
                files.add(new File(directory, filename));
            }
        }
        return files;
    }

    /**
     * Queries MediaStore on a background thread and posts results to
     * {@link AppLiveData#getPosts()}.
     */
    public static void loadFromMediaStore(Activity activity) {
        // Accepted names look like "user_1~reel~AbC-12~3.mp4". They hold a name of 1 to 30
        // characters, one of five kinds, an id of 1 to 100 characters and a one- or two-digit
        // number, then optional " (n)" suffixes and any text before a jpg, webp or mp4 extension
        // in any letter case.
        Pattern filePattern = Pattern.compile(
                "^([a-zA-Z0-9._]{1,30})~(p|tv|reel|story|highlight)~([a-zA-Z0-9_\\-]{1,100})~\\d{1,2}( \\(\\d+\\))*?.*?\\.(?i:jpg|webp|mp4)$"
        );
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted before the worker starts, so the loading-started message is queued on the main
        // looper ahead of the result the worker posts later.
        mainHandler.post(LoadingStartedRunnable.instance);
        new Thread(new LoadMediaStoreRunnable(activity, filePattern)).start();
    }

    /**
     * Runs on its own thread: reads images, then videos, from MediaStore, keeps the names that
     * match the pattern, sorts them and hands the list back to the main thread.
     */
    static class LoadMediaStoreRunnable implements Runnable {
        final Activity activity;
        final Pattern pattern;

        LoadMediaStoreRunnable(Activity activity, Pattern pattern) {
            this.activity = activity;
            this.pattern = pattern;
        }

        @Override
        public void run() {
            // A null activity ends the worker without posting anything.
            if (activity != null) {
                ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
                ContentResolver resolver = activity.getContentResolver();
                // The LIKE filter makes MediaStore return only names containing "~"; the regex
                // then applies the exact rule in Java.
                String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
                String[] selectionArgs = new String[]{"%~%"};
                String[] projection = new String[]{
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.DURATION,
                        MediaStore.MediaColumns.MIME_TYPE,
                };

                // RELATIVE_PATH exists only from API 29, so older devices return here without
                // posting anything. handleRefresh sends them to loadLegacyFiles when
                // isAndroid10OrLater is false.
                if (Build.VERSION.SDK_INT < 29) return;

                Cursor imageCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                Cursor videoCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

                // Both cursors must be present. If either query returns null, no list is posted
                // and only an analytics event is logged.
                if (imageCursor != null && videoCursor != null) {
                    int imageIdIdx       = imageCursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int imageNameIdx     = imageCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int imageDateIdx     = imageCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    int imageDurationIdx = imageCursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
                    int imagePathIdx     = imageCursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                    int imageMimeIdx     = imageCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

                    int videoIdIdx       = videoCursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int videoNameIdx     = videoCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int videoDateIdx     = videoCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    int videoDurationIdx = videoCursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
                    int videoPathIdx     = videoCursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                    int videoMimeIdx     = videoCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

                    // Images are appended before videos. Because Collections.sort is stable, an
                    // image and a video with equal dateModified keep that order after sorting.
                    while (imageCursor.moveToNext()) {
                        String title = imageCursor.getString(imageNameIdx);
                        if (pattern.matcher(title).matches()) {
                            // The content URI is rebuilt from the row id against the images
                            // collection, which gives deleteMediaUri a URI it can delete later.
                            Uri uri = ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    imageCursor.getLong(imageIdIdx));

                            MediaItem item = new MediaItem(
                                    uri,
                                    title,
                                    imageCursor.getString(imageMimeIdx),
                                    imageCursor.getLong(imageDateIdx),
                                    imageCursor.getLong(imageDurationIdx),
                                    imageCursor.getString(imagePathIdx));
                            mediaItems.add(item);
                        }
                    }
                    imageCursor.close();

                    while (videoCursor.moveToNext()) {
                        String title = videoCursor.getString(videoNameIdx);
                        if (pattern.matcher(title).matches()) {
                            // Video URIs are built against the video collection, so each item
                            // keeps the collection it came from.
                            Uri uri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    videoCursor.getLong(videoIdIdx));

                            MediaItem item = new MediaItem(
                                    uri,
                                    title,
                                    videoCursor.getString(videoMimeIdx),
                                    videoCursor.getLong(videoDateIdx),
                                    videoCursor.getLong(videoDurationIdx),
                                    videoCursor.getString(videoPathIdx));
                            mediaItems.add(item);
                        }
                    }
                    videoCursor.close();
                    MediaFileUtils.sortMediaByDate(mediaItems);
                    // The list is handed over through a main-looper Handler so that AppLiveData's
                    // setValue runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(new PostMediaLiveDataRunnable(this, mediaItems));

                } else {
                    FirebaseAnalytics.getInstance(activity).logEvent(activity.getString(R.string.event_cursor_null), null);
                }
            }
        }

        class PostMediaLiveDataRunnable implements Runnable {
            final ArrayList<MediaItem> items;

            PostMediaLiveDataRunnable(LoadMediaStoreRunnable outer, ArrayList<MediaItem> items) {
                this.items = items;
            }

            @Override
            public void run() {
                AppLiveData.getPosts().setValue(items);
            }
        }
    }

    /**
     * Queries the raw MediaStore DATA column directly and posts results to
     * {@link AppLiveData#getFiles()}. Pre-API 29 path.
     */
    public static void loadLegacyFiles(Activity activity) {
        // Same order as loadFromMediaStore: the loading-started message first, then a worker that
        // posts to AppLiveData.getFiles().
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(LoadingStartedRunnable.instance);
        new Thread(new LoadLegacyFilesRunnable(activity)).start();
    }

    /**
     * Legacy counterpart with no API check. It reads each matching row's absolute DATA path and
     * builds File objects from it instead of content URIs.
     */
    static class LoadLegacyFilesRunnable implements Runnable {
        final Activity activity;

        LoadLegacyFilesRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity != null) {
                ArrayList<File> files = new ArrayList<File>();
                ContentResolver resolver = activity.getContentResolver();
                String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
                String[] selectionArgs = new String[]{"%~%"};
                String[] projection = new String[]{
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                };

                Cursor imageCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                Cursor videoCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

                if (imageCursor != null && videoCursor != null) {
                    int imagePathIdx = imageCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int imageNameIdx = imageCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int videoPathIdx = videoCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int videoNameIdx = videoCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                    // Same name rule as loadFromMediaStore, compiled here only once both cursors
                    // are known to be present.
                    Pattern pattern = Pattern.compile(
                            "^([a-zA-Z0-9._]{1,30})~(p|tv|reel|story|highlight)~([a-zA-Z0-9_\\-]{1,100})~\\d{1,2}( \\(\\d+\\))*?.*?\\.(?i:jpg|webp|mp4)$"
                    );

                    while (imageCursor.moveToNext()) {
                        String fileName = imageCursor.getString(imageNameIdx);
                        if (pattern.matcher(fileName).matches()) {
                            // The File is built from the DATA path, so it refers to the location
                            // that MediaStore has indexed.
                            File file = new File(imageCursor.getString(imagePathIdx));
                            files.add(file);
                        }
                    }
                    imageCursor.close();

                    while (videoCursor.moveToNext()) {
                        String fileName = videoCursor.getString(videoNameIdx);
                        if (pattern.matcher(fileName).matches()) {
                            File file = new File(videoCursor.getString(videoPathIdx));
                            files.add(file);
                        }
                    }
                    videoCursor.close();

                    // Ordering here uses each file's lastModified on disk, read through
                    // FileDateSortKey, not a MediaStore date column.
                    sortFilesByDate(files);
                    new Handler(Looper.getMainLooper()).post(new PostFilesLiveDataRunnable(this, files));

                } else {
                    FirebaseAnalytics.getInstance(this.activity).logEvent(this.activity.getString(R.string.event_cursor_null), null);
                }
            }
        }

        class PostFilesLiveDataRunnable implements Runnable {
            final ArrayList<File> items;

            PostFilesLiveDataRunnable(LoadLegacyFilesRunnable outer, ArrayList<File> items) {
                this.items = items;
            }

            @Override
            public void run() {
                AppLiveData.getFiles().setValue(items);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Sorting helpers
    // -------------------------------------------------------------------------

    /**
     * Sorts a list of accounts alphabetically by username (case-sensitive,
     * natural string order).
     */
    public static void sortAccountsByUsername(ArrayList<Account> accounts) {
        // Each account is wrapped once so that its username is read once. After sorting, the
        // accounts are written back into the same list, so the caller's list is reordered in
        // place.
        ArrayList<AccountSortKey> keyList = new ArrayList<AccountSortKey>();
        int size = accounts.size();

        for (int i = 0; i < size; i++) {
            AccountSortKey key = new AccountSortKey(accounts.get(i));
            keyList.add(i, key);
        }
        // Plain String.compareTo orders by character code, so uppercase letters come before
        // lowercase ones: "Zebra" sorts before "apple".
        Collections.sort(keyList);
        for (int i = 0; i < size; i++) {
            accounts.set(i, keyList.get(i).account);
        }
    }

    /**
     * Sorts a list of files by last-modified time, newest first.
     */
    public static void sortFilesByDate(ArrayList<File> files) {
        // The timestamp is read once per file when the key is built, so the comparator never
        // touches the filesystem and each file contributes a single value to the sort.
        ArrayList<FileDateSortKey> keyList = new ArrayList<FileDateSortKey>();
        int size = files.size();
        for (int i = 0; i < size; i++) {
            FileDateSortKey key = new FileDateSortKey(files.get(i));
            keyList.add(i, key);
        }
        // For example, lastModified values 100, 300 and 200 come out as 300, 200, 100. A missing
        // file reports 0 and so ends up last.
        Collections.sort(keyList);
        for (int i = 0; i < size; i++) {
            files.set(i, keyList.get(i).file);
        }
    }

    /**
     * Sorts a list of media items in descending order of their {@code dateModified} field.
     */
    public static void sortMediaByDate(List<MediaItem> items) {
        // Works on any List through get and set, so the caller's list is reordered in place. The
        // MediaStore loader calls it before posting its result.
        ArrayList<MediaDateSortKey> keyList = new ArrayList<MediaDateSortKey>();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            MediaDateSortKey key = new MediaDateSortKey(items.get(i));
            keyList.add(i, key);
        }
        Collections.sort(keyList);
        for (int i = 0; i < size; i++) {
            items.set(i, keyList.get(i).media);
        }
    }

    /** Broadcasts a media scan intent so the file appears in the system gallery. */
    public static void scanMediaFile(File file, Context context) {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        scanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
    }

    /**
     * If the external cache directory contains more than 20 entries, deletes any files
     * that haven't been modified in the last 24 hours. Runs on a background thread.
     */
    public static void cleanOldCache(Context context) {
        // The path is captured on the calling thread. Listing and deleting happen on the new
        // thread, so callers return at once.
        File cacheDir = new File(context.getExternalCacheDir().getPath());
        Thread cleanupThread = new Thread(new CacheCleanupRunnable(context, cacheDir));
        cleanupThread.start();
    }

    static class CacheCleanupRunnable implements Runnable {
        final Context context;
        final File cacheDir;

        CacheCleanupRunnable(Context context, File cacheDir) {
            this.context = context;
            this.cacheDir = cacheDir;
        }

        @Override
        public void run() {
            // A missing cache folder ends the task at once. A null result from listFiles is
            // treated like an empty folder.
            if (context != null && cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                // With 20 or fewer entries nothing is deleted. With 25 entries, 5 of which were
                // last changed over a day ago, those 5 are removed and 20 remain. File.delete
                // removes only files and empty directories, so a non-empty subfolder stays.
                if (files != null && files.length > 20) {
                    long nowMs = System.currentTimeMillis();
                    for (File file : files) {
                        // 86400000 ms = 24 hours
                        if (nowMs - file.lastModified() > 86400000L) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the saved media list with a 1-second debounce: calls within the
     * window are recorded and trigger one reload when the delayed check runs.
     */
    public static void handleRefresh(Activity activity, boolean force) {
        long nowMs = System.currentTimeMillis();

        // A forced refresh bypasses the debounce. It reloads at once and restarts the 1000 ms
        // window, without touching clickTimes or scheduling a check.
        if (force) {
            lastClickTime = nowMs;
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                loadFromMediaStore(activity);
            } else {
                loadLegacyFiles(activity);
            }
            return;
        }

        // Example: a call at t=0 reloads and schedules a check for t=1000, and calls at t=300 and
        // t=700 are only recorded. At t=1000 RefreshRunnable sees two recorded calls, reloads once
        // and moves lastClickTime to 1000.
        if (nowMs - lastClickTime > 1000) {
            clickTimes.clear();
            // Handler() binds to the Looper of the calling thread, so this branch must run on a
            // thread that has one, normally the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new RefreshRunnable(activity), 1000);
            lastClickTime = nowMs;
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                loadFromMediaStore(activity);
            } else {
                loadLegacyFiles(activity);
            }
        } else {
            clickTimes.add(nowMs);
        }
    }

    /**
     * Delayed check scheduled by handleRefresh. It does nothing unless calls were recorded during
     * the window, and it reloads once however many were recorded.
     */
    static class RefreshRunnable implements Runnable {
        final Activity activity;

        RefreshRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (clickTimes.size() > 0) {
                lastClickTime = System.currentTimeMillis();
                clickTimes.clear();
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    loadFromMediaStore(activity);
                } else {
                    loadLegacyFiles(activity);
                }
            }
        }
    }

    /**
     * Holds a copy of the account's username, taken when the key is built, as the sort key for
     * sortAccountsByUsername.
     */
    static class AccountSortKey implements Comparable {
        public Account account;
        public String username;

        public AccountSortKey(Account account) {
            this.account = account;
            this.username = account.username;
        }

        @Override
        public int compareTo(Object other) {
            return this.username.compareTo(((AccountSortKey) other).username);
        }
    }

    /**
     * The comparator compares other before this, which reverses the natural order and gives
     * newest-first.
     */
    static class FileDateSortKey implements Comparable {
        public File file;
        public long lastModified;

        public FileDateSortKey(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Object other) {
            return Long.compare(((FileDateSortKey) other).lastModified, this.lastModified);
        }
    }

    /**
     * Wraps a MediaItem so sortMediaByDate can order by a copied timestamp with the same reversed
     * comparison as FileDateSortKey. Ties keep their input order because Collections.sort is
     * stable.
     */
    static class MediaDateSortKey implements Comparable {
        public MediaItem media;
        public long timestamp;

        public MediaDateSortKey(MediaItem media) {
            this.media = media;
            // Keyed on the item's dateModified field; the list ends up ordered by that field in
            // descending order.
            this.timestamp = media.dateModified;
        }

        @Override
        public int compareTo(Object other) {
            return Long.compare(((MediaDateSortKey) other).timestamp, this.timestamp);
        }
    }

    public static void saveAccountsInBatches(AccountDao dao, List<Account> accounts) {
        // Lists larger than 999 entries are split and saved recursively.
        int batchSize = accounts.size();
        // Example: 2500 accounts lead to updateAccountList calls with 999, 999 and 502 items, in
        // list order, one recursion level per chunk. Each chunk is a subList view of the caller's
        // list, so that list must not be changed structurally until the method returns.
        int roomVarLimit = 999;
        if (batchSize > roomVarLimit) {
            List<Account> batch = accounts.subList(0, roomVarLimit);
            dao.updateAccountList(batch);
            List<Account> remaining = accounts.subList(roomVarLimit, batchSize);
            saveAccountsInBatches(dao, remaining);
        } else {
            dao.updateAccountList(accounts);
        }
    }
}
