/*
 * Posts three kinds of notification: a failed-download notice with retry and browser actions, a
 * download-complete notice with open, send, repost and share actions, and a tap-to-repost prompt.
 * Each one creates its channel on Android 8 and later, joins the same group, sorts by the current
 * time and takes an id cut from System.nanoTime. The completion path removes the single file's
 * progress notification and calls trimNotifications to cancel the oldest ones. It then posts the
 * notice, or shows a toast on the main thread when the preference is off. Every PendingIntent gets
 * a clock-based action so that FLAG_UPDATE_CURRENT does not overwrite extras held by earlier
 * notifications.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.RetryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.ShareActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationHelper {

    /**
     * Compares n2 to n1, so sorting puts the newest notification first. Long.compare avoids the
     * int overflow that subtracting two long times could give.
     */
    static class NotificationWhenComparator implements Comparator<StatusBarNotification> {

        public int compare(StatusBarNotification n1, StatusBarNotification n2) {
            return Long.compare(n2.getNotification().when, n1.getNotification().when);
        }
    }

    /**
     * Picks a square thumbnail by MIME type: GIFs go through decodeMovieFrame, other images
     * through decodeSampledBitmap, and videos through createOverlayThumbnail. Any other type, a
     * null or zero-width bitmap, or any exception or OutOfMemoryError, including one from a null
     * MIME type, leaves the notification without a large icon.
     */
    public static void setLargeIcon(Context c, NotificationCompat.Builder b, String mimeType, Uri uri) {
        try {
            if (mimeType.startsWith("image")) {
                if (mimeType.equals("image/gif")) {
                    Bitmap bitmap = BitmapUtils.cropToSquare(BitmapUtils.decodeMovieFrame(uri));
                    if (bitmap != null && bitmap.getWidth() > 0) {
                        b.setLargeIcon(bitmap);
                    }
                } else {
                    Bitmap bitmap = BitmapUtils.cropToSquare(BitmapUtils.decodeSampledBitmap(uri, c));
                    if (bitmap != null && bitmap.getWidth() > 0) {
                        b.setLargeIcon(bitmap);
                    }
                }
            } else if (mimeType.startsWith("video")) {
                Bitmap bitmap = VideoThumbnailHelper.createOverlayThumbnail(c, uri);
                if (bitmap != null && bitmap.getWidth() > 0) {
                    b.setLargeIcon(bitmap);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
        }
    }

    public static void showRetryNotification(Context c, String title, String message, String source, String url) {
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(c);
        String NOTIFICATION_CHANNEL_ID = c.getString(R.string.notification_downloads_channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL_ID);

        // The cast keeps only the low 32 bits of the nanosecond clock, so the id can be negative.
        // It is also the request code of both PendingIntents below and is passed as "nid" to each
        // opened activity.
        int notificationId = (int) System.nanoTime();

        mBuilder.setContentTitle(title);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setSmallIcon(R.drawable.ic_error_notif);
        mBuilder.setColor(ContextCompat.getColor(c, R.color.colorAccent));
        mBuilder.setGroup(c.getString(R.string.notification_group_1));
        mBuilder.setGroupSummary(true);
        mBuilder.setOngoing(false);
        // Unlike the completion and repost notices, this one is not removed when tapped.
        mBuilder.setAutoCancel(false);
        mBuilder.setSortKey(String.valueOf(DateTimeUtils.getCurrentTime()));

        if (message != null)
            mBuilder.setContentText(message);

        // createNotificationChannel creates the channel once; later calls with the same id do not
        // add another channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = c.getString(R.string.notification_downloads_summary_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setSound(null, null);
            mNotifyMgr.createNotificationChannel(mChannel);
        }


        // Retry passes on the caller's source, while the browser intent reports the notification
        // as its source. Both PendingIntents share the request code, but they target different
        // activities, so they stay separate.
        Intent retryIntent = new Intent(c, RetryActivity.class);
        retryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        retryIntent.putExtra("retry", true);
        retryIntent.putExtra("nid", notificationId);
        retryIntent.putExtra("url", url);
        retryIntent.putExtra("source", source);
        retryIntent.setAction(String.valueOf(System.currentTimeMillis()));

        mBuilder.addAction(R.drawable.ic_refresh_notif, c.getString(R.string.notification_retry), PendingIntent.getActivity(c, notificationId, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent browserIntent = new Intent(c, BrowserActivity.class);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.putExtra("retry", true);
        browserIntent.putExtra("nid", notificationId);
        browserIntent.putExtra("url", url);
        browserIntent.putExtra("source", c.getString(R.string.source_notification));
        browserIntent.setAction(String.valueOf(System.currentTimeMillis()));


        // One PendingIntent serves both as the tap action and as the download-in-browser button.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, notificationId,
                browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        mBuilder.addAction(R.drawable.ic_download_notif, c.getString(R.string.button_text_download_in_browser), pendingIntent);

        mNotifyMgr.notify(notificationId, mBuilder.build());

    }

    public static void showDownloadCompleteNotification(Context c, String title, String message, Post post) {
        List<MediaFile> files = post.getFiles();

        int notificationId = (int) System.nanoTime();

        // With no files, nothing is posted or cancelled. The URI, icon and MIME type below come
        // only from the first file.
        int fileCount = post.files.size();
        if (fileCount == 0)
            return;

        boolean isSingleFile = fileCount == 1;
        // On Android 10 and later the stored content URI is used. Earlier, a FileProvider URI is
        // built from the file with the authority packageName + ".fileprovider", which has to match
        // a provider declared in the manifest.
        Uri uri = AppFeedbackHelper.isAndroid10OrLater() ? files.get(0).uri : FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", files.get(0).file);
        String mimetype = files.get(0).mimeType;

        String NOTIFICATION_CHANNEL_ID = c.getString(R.string.notification_downloads_summary_channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL_ID);
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(c);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(R.drawable.ic_done_notif);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setColor(ContextCompat.getColor(c, R.color.colorAccent));
        mBuilder.setGroup(c.getString(R.string.notification_group_1));
        mBuilder.setGroupSummary(true);
        mBuilder.setOngoing(false);
        // Auto-cancel removes the notice when it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setSortKey(String.valueOf(DateTimeUtils.getCurrentTime()));


        setLargeIcon(c, mBuilder, mimetype, uri);


        // Up to Android 7.1 the builder plays the default sound. From Android 8 the channel
        // governs sound, and it is created silent, so neither the builder nor the channel sets
        // one.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        } else {
            mBuilder.setSound(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = c.getString(R.string.notification_downloads_summary_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setSound(null, null);

            mNotifyMgr.createNotificationChannel(mChannel);
        }


        // The whole Post goes into every intent as an extra, so each opened activity gets all its
        // files, not just the first one used for the icon.
        Intent playerIntent = new Intent(c, MediaPlayerActivity.class);
        playerIntent.setAction(String.valueOf(System.currentTimeMillis()));
        playerIntent.putExtra("send", true);
        playerIntent.putExtra("post", post);
        playerIntent.putExtra("nid", notificationId);
        playerIntent.putExtra("source", c.getString(R.string.source_notification));
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 is used for every PendingIntent here. They are kept distinct only by
        // target activity and the action string (the clock, plus the button's name for the three
        // ShareActivity buttons built within the same millisecond).
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
                playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        Intent sendIntent = new Intent(c, ShareActivity.class);
        sendIntent.setAction(System.currentTimeMillis() + "send");
        sendIntent.putExtra("send", true);
        sendIntent.putExtra("post", post);
        sendIntent.putExtra("nid", notificationId);


        mBuilder.addAction(R.drawable.ic_send_notif, c.getString(R.string.notification_send),
                PendingIntent.getActivity(c, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent repostIntent = new Intent(c, ShareActivity.class);
        repostIntent.setAction(System.currentTimeMillis() + "repost");
        repostIntent.putExtra("repost", true);
        repostIntent.putExtra("post", post);
        repostIntent.putExtra("nid", notificationId);

        mBuilder.addAction(R.drawable.ic_repost_notif, c.getString(R.string.notification_repost),
                PendingIntent.getActivity(c, 0, repostIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent shareIntent = new Intent(c, ShareActivity.class);
        shareIntent.setAction(System.currentTimeMillis() + "share");
        shareIntent.putExtra("share", true);
        shareIntent.putExtra("post", post);
        shareIntent.putExtra("nid", notificationId);

        mBuilder.addAction(R.drawable.ic_share_notif, c.getString(R.string.notification_share),
                PendingIntent.getActivity(c, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        // For a single file, the progress notification's id is stored in the file's
        // notificationId field.
        if (isSingleFile) {
            mNotifyMgr.cancel(files.get(0).notificationId);
        }

        // Trimming runs before notify, so the new notice is not among those cancelled.
        NotificationHelper.trimNotifications(c);

        // The notification is posted only when isShowNotification reports true. Otherwise a toast is
        // shown instead.
        if (AppPreferencesManager.isShowNotification(c))
            mNotifyMgr.notify(notificationId, mBuilder.build());
        else {
            // Toast needs a thread with a Looper, so posting to the main looper lets this branch
            // run whatever thread the caller is on.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new DownloadToast(c, title));
        }

    }

    /**
     * Holds the context and title so the toast can be built later on the main thread. The title
     * fills the placeholder of message_file_downloaded.
     */
    static class DownloadToast implements Runnable {

        final Context context;
        final String message;

        DownloadToast(Context c, String m) {
            context = c;
            message = m;
        }

        @Override
        public void run() {
            Toast t = android.widget.Toast.makeText(context, context.getString(R.string.message_file_downloaded, message), android.widget.Toast.LENGTH_SHORT);
            t.show();
        }
    }

    public static void showRepostNotification(Post post, String source, Context c) {
        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(c);
        String NOTIFICATION_CHANNEL_ID = c.getString(R.string.notification_downloads_summary_channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL_ID);
        int notificationId = (int) System.nanoTime();


        String status = c.getString(R.string.notif_title_tap_to_repost);

        mBuilder.setContentTitle(status);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setSmallIcon(R.drawable.ic_repost_notif);
        mBuilder.setColor(ContextCompat.getColor(c, R.color.colorAccent));
        mBuilder.setGroup(c.getString(R.string.notification_group_1));
        mBuilder.setGroupSummary(true);
        mBuilder.setOngoing(false);
        mBuilder.setAutoCancel(true);
        mBuilder.setSortKey(String.valueOf(DateTimeUtils.getCurrentTime()));


        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        } else {
            mBuilder.setSound(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = c.getString(R.string.notification_downloads_summary_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setSound(null, null);

            mNotificationManagerCompat.createNotificationChannel(mChannel);
        }

        Intent repostIntent = new Intent(c, ShareActivity.class);
        repostIntent.putExtra("repost", true);
        repostIntent.putExtra("post", post);
        repostIntent.putExtra("source", source);
        repostIntent.setAction(String.valueOf(System.currentTimeMillis()));
        // With SINGLE_TOP and CLEAR_TOP, a ShareActivity already in the task has the activities
        // above it cleared and receives this intent, instead of a new instance being stacked.
        repostIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
                repostIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // The cancel action carries this notification's id as "nid". Its action names the button,
        // so within the same millisecond it does not match, and overwrite, the content intent.
        Intent cancelIntent = new Intent(c, ShareActivity.class).putExtra("cancel", true).putExtra("nid", notificationId);
        cancelIntent.setAction(System.currentTimeMillis() + "cancel");
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mBuilder.addAction(R.drawable.ic_close_notif, c.getString(R.string.notification_cancel), PendingIntent.getActivity(c, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        mNotificationManagerCompat.notify(notificationId, mBuilder.build());
    }

    /**
     * Cancels the oldest of this app's active notifications when their count exceeds the limit
     * less four: 24 − 4 = 20 on Android 10 and later, and 50 − 4 = 46 before that. Example: 23
     * active on Android 10 gives 3 passes, each cancelling the last, and oldest, entry of the
     * newest-first list. getActiveNotifications needs Android 6, so below that nothing happens,
     * and any exception is ignored.
     */
    public static void trimNotifications(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] activeNotifications = n.getActiveNotifications();
                if (activeNotifications != null) {
                    List<StatusBarNotification> removeList = new ArrayList<>();
                    List<StatusBarNotification> list = new ArrayList<>(Arrays.asList(activeNotifications));
                    int size = list.size();

                    int MAX_NOTIFICATIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 24 : 50;
                    MAX_NOTIFICATIONS = MAX_NOTIFICATIONS - 4;

                    if (size > MAX_NOTIFICATIONS) {
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                        // newest first, so the oldest ones are cancelled from the end
                        Collections.sort(list, new NotificationWhenComparator());

                        // size keeps the count taken before any removal, so the loop runs exactly
                        // size − MAX_NOTIFICATIONS times while the list shrinks by one each pass.
                        for (int i = 0; i < size - MAX_NOTIFICATIONS; i++) {
                            int lastIndex = list.size() - 1;
                            int nid = list.get(lastIndex).getId();
                            notificationManager.cancel(nid);
                            list.remove(lastIndex);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
