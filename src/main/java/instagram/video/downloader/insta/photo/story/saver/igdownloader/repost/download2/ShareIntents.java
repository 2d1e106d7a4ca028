/*
 * Builds share intents for downloaded media and text, aimed either at the system chooser or at
 * fixed activities inside the com.instagram.android package. File-based entry points turn a File
 * into a content URI through FileProvider, then hand that URI and a MIME type to a shared launcher
 * method. Post-based sharing runs dispatchShare, then routeShare, then shareSingleMedia or
 * copyCaptionAndShare, with shareSingleMedia ending in shareToInstagramHandler. Most paths also
 * copy text to the clipboard, show a toast and log an analytics event before or after starting the
 * activity.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ShareIntents {
    /**
     * Request code passed to startActivityForResult in startChooserForResult, so the calling
     * Activity can match the chooser's result in onActivityResult.
     */
    public static final int REQUEST_SHARE = 1141;

    public static void shareTextChooser(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        try {
            // If no chooser target exists, the exception is swallowed and nothing is shown to the
            // user.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.title_share_chooser)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void shareTextToDirect(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context such as an
        // application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An explicit component skips the chooser, so a missing or renamed target activity
        // surfaces as ActivityNotFoundException and is reported with a toast.
        intent.setComponent(new ComponentName("com.instagram.android", "com.instagram.direct.share.handler.DirectShareHandlerActivity"));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public static void shareFileToDirect(File file, String username, String caption, String source, Context context) {
        String mimeType = MediaFileUtils.getMimeType(file.getName());
        // The authority is the app package plus ".fileprovider" and must match the provider
        // declared in the manifest; FileProvider throws IllegalArgumentException for files outside
        // its configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        shareToDirect(uri, mimeType, username, caption, source, context);
    }

    public static void shareToDirect(Uri uri, String mimeType, @SuppressWarnings("unused") String username, @SuppressWarnings("unused") String caption, String source, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.instagram.android", "com.instagram.direct.share.handler.DirectExternalMediaShareActivity"));

        try {
            // The clipboard copy, the toast and the analytics event all run before startActivity,
            // so they still happen when the target app is missing and the catch shows the
            // not-found toast.
            ClipboardUtils.copyToClipboard(context, context.getString(R.string.message_send_download_link_copied));
            Toast.makeText(context, context.getString(R.string.message_send_download_link_copied), Toast.LENGTH_SHORT).show();
            AnalyticsHelper.logSendEvent(source, MediaFileUtils.getMediaType(mimeType), context);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public static void shareFileForResult(File file, String source, Activity activity) {
        String mimeType = MediaFileUtils.getMimeType(file.getName());
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        startChooserForResult(uri, mimeType, source, activity);
    }

    public static void shareFileWithCaption(File file, String username, String caption, String source, Context context) {
        String mimeType = MediaFileUtils.getMimeType(file.getName());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        shareToInstagramHandler(uri, mimeType, username, caption, source, context);
    }

    public static void startChooserForResult(Uri uri, String mimeType, String source, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);

        try {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.title_share_chooser)), REQUEST_SHARE);
            // Logged only after startActivityForResult returns without throwing, so a missing
            // chooser logs nothing.
            AnalyticsHelper.logShareEvent(source, MediaFileUtils.getMediaType(mimeType), activity);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void shareFilesChooser(ArrayList<File> files, String source, Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        // These flags pick one MIME type for the whole batch; once hasOther is set, later files
        // are only turned into URIs and no longer classified.
        boolean hasImage = false;
        boolean hasVideo = false;
        boolean hasOther = false;

        for (File file : files) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            if (!hasOther) {
                String mimeType = MediaFileUtils.getMimeType(file.getName());
                // A file whose type is unknown (null) or already a wildcard forces the generic
                // type for the batch.
                if (mimeType == null || mimeType.equals("*/*")) {
                    hasOther = true;
                } else if (mimeType.startsWith("image")) {
                    if (hasVideo) {
                        hasOther = true;
                    }
                    hasImage = true;
                } else if (mimeType.startsWith("video")) {
                    if (hasImage) {
                        hasOther = true;
                    }
                    hasVideo = true;
                }
            }
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        if (hasOther) {
            intent.setType("*/*");
        } else if (hasImage) {
            intent.setType("image/*");
        } else if (hasVideo) {
            intent.setType("video/*");
        }

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.title_share_chooser)));
        } catch (Exception ignored) {
        }

        // This runs outside the try, so the share is logged even when starting the chooser threw.
        AnalyticsHelper.logShareEvent(source, context.getString(R.string.type_multiple), context);
    }

    public static void shareAllPostMedia(Post post, String source, Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> mimeTypes = new ArrayList<>();

        // Each file contributes one URI: its stored uri when isAndroid10OrLater returns true,
        // otherwise a FileProvider URI for its thumbnailFile.
        for (MediaFile mediaFile : post.files) {
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                uris.add(mediaFile.uri);
            } else {
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mediaFile.thumbnailFile));
            }
            mimeTypes.add(mediaFile.mimeType);
        }

        Set<String> mimeTypeSet = new HashSet<>(mimeTypes);
        String mimeType = mimeTypeSet.size() == 1 ? (String) mimeTypeSet.toArray()[0] : "*/*";

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType(mimeType);

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.title_share_chooser)));
        } catch (Exception ignored) {
        }

        AnalyticsHelper.logShareEvent(source, context.getString(R.string.type_multiple), context);
    }

    public static void dispatchShare(Post post, String source, Context context, long batchStartTime) {
        // The time gate applies only on API 29 and later, only for the quick-repost source, and
        // only when a batch start time is given; -1 means no batch and goes straight to
        // routeShare.
        if (Build.VERSION.SDK_INT >= 29 && source.equals(context.getString(R.string.source_quick_repost)) && batchStartTime != -1) {
            long elapsedTime = System.currentTimeMillis() - batchStartTime;
            // The elapsed time is in milliseconds. A batch started 10000 ms ago exceeds 8000, so
            // the post is offered through a notification (when the nested check passes) and no
            // share activity is launched.
            if (elapsedTime > 8000) {
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    NotificationHelper.showRepostNotification(post, source, context);
                }
                return;
            }
        }
        routeShare(post, source, context);
    }

    public static void routeShare(Post post, String source, Context context) {
        // A single-file post always goes to shareSingleMedia. A multi-file post copies its caption
        // only when the preference is enabled; otherwise shareSingleMedia is called and only the
        // first file is shared.
        boolean isSingleMedia = post.files.size() == 1;

        if (isSingleMedia) {
            shareSingleMedia(post, source, context);
        } else {
            if (AppPreferencesManager.isCopyCaptionEnabled(context)) {
                copyCaptionAndShare(post, source, context);
            } else {
                shareSingleMedia(post, source, context);
            }
        }
    }

    public static void copyCaptionAndShare(Post post, String source, Context context) {
        String caption = post.caption;
        // The clipboard gets the caption as rebuilt by buildRepostCaption with the username, not
        // the raw post.caption.
        String captionWithUsername = InstagramUtils.buildRepostCaption(post.username, caption, context);

        ClipboardUtils.copyToClipboard(context, captionWithUsername);
        Toast.makeText(context, context.getString(R.string.message_caption_copied), Toast.LENGTH_SHORT).show();

        InstagramUtils.openInstagramWeb(context);
    }

    public static void shareSingleMedia(Post post, String source, Context context) {
        // Requires at least one file in the post; get(0) on an empty list throws
        // IndexOutOfBoundsException.
        MediaFile mediaFile = (MediaFile) post.getFiles().get(0);
        Uri uri;

        boolean isAndroid10 = AppFeedbackHelper.isAndroid10OrLater();

        // Chooses the URI in the same way as shareAllPostMedia, so both paths send the same kind
        // of URI for a given device.
        if (isAndroid10) {
            uri = mediaFile.uri;
        } else {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mediaFile.thumbnailFile);
        }

        String mimeType = mediaFile.mimeType;
        String username = post.username;
        String caption = post.caption;

        shareToInstagramHandler(uri, mimeType, username, caption, source, context);
    }

    public static void shareToInstagramHandler(Uri uri, String mimeType, String username, String caption, String source, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity"));

        // A null caption is turned into an empty string so buildRepostCaption always receives a
        // non-null caption.
        if (caption == null) {
            caption = "";
        }

        try {
            // The caption is copied and the toast shown only when a username is present; without
            // one, the share goes ahead with nothing copied.
            if (username != null) {
                String captionWithUsername = InstagramUtils.buildRepostCaption(username, caption, context);
                ClipboardUtils.copyToClipboard(context, captionWithUsername);
                Toast.makeText(context, context.getString(R.string.message_caption_copied), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
            return;
        }

        // The repost event is logged before startActivity, so it is recorded even when the launch
        // below fails with the not-found toast.
        AnalyticsHelper.logRepostEvent(source, MediaFileUtils.getMediaType(mimeType), context);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
        }
    }

}
