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
     * Orders notifications newest first: a larger "when" timestamp sorts earlier, so the oldest
     * end up at the end of the list.
     */
    static class NotificationWhenComparator implements Comparator<StatusBarNotification> {

        public int compare(StatusBarNotification n1, StatusBarNotification n2) {
            return Long.compare(n2.getNotification().when, n1.getNotification().when);
        }
    }

    public static void setLargeIcon(Context c, NotificationCompat.Builder b, String mimeType, Uri uri) {
        try {
            if (mimeType.startsWith("image")) {
                // A GIF is decoded through a single movie frame rather than the sampled-bitmap
                // path.
                if (mimeType.equals("image/gif")) {
                    Bitmap bitmap = BitmapUtils.cropToSquare(BitmapUtils.decodeMovieFrame(uri));
                    // A bitmap of width 0 is skipped, so a failed decode never becomes an empty
                    // icon.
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

        // The low 32 bits of nanoTime, which may be negative. This is both the notification id and
        // the PendingIntent request code, and it is passed as "nid" so the opened screen can refer
        // to this notification.
        int x = (int) System.nanoTime();

        mBuilder.setContentTitle(title);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setSmallIcon(R.drawable.ic_error_notif);
        mBuilder.setColor(ContextCompat.getColor(c, R.color.colorAccent));
        mBuilder.setGroup(c.getString(R.string.notification_group_1));
        // Each notification is its own summary in the shared group, so it shows on its own rather
        // than waiting for a separate summary.
        mBuilder.setGroupSummary(true);
        mBuilder.setOngoing(false);
        // The retry notification stays after being tapped.
        mBuilder.setAutoCancel(false);
        mBuilder.setSortKey(String.valueOf(DateTimeUtils.getCurrentTime()));

        if (message != null)
            mBuilder.setContentText(message);

        // Channels exist only from O onward. Creating a channel with an id that already exists
        // does not change the importance the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = c.getString(R.string.notification_downloads_summary_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // The channel is silent. Any sound here comes only from the builder on older versions.
            mChannel.setSound(null, null);
            mNotifyMgr.createNotificationChannel(mChannel);
        }


        Intent intentMain1 = new Intent(c, RetryActivity.class);
        intentMain1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMain1.putExtra("retry", true);
        intentMain1.putExtra("nid", x);
        intentMain1.putExtra("url", url);
        intentMain1.putExtra("source", source);
        // A per-call action keeps this Intent from matching an earlier one under Intent equality.
        // Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of that older pending
        // notification.
        intentMain1.setAction(String.valueOf(System.currentTimeMillis()));

        mBuilder.addAction(R.drawable.ic_refresh_notif, c.getString(R.string.notification_retry), PendingIntent.getActivity(c, x, intentMain1, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent intentMain2 = new Intent(c, BrowserActivity.class);
        intentMain2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMain2.putExtra("retry", true);
        intentMain2.putExtra("nid", x);
        intentMain2.putExtra("url", url);
        intentMain2.putExtra("source", c.getString(R.string.source_notification));
        intentMain2.setAction(String.valueOf(System.currentTimeMillis()));


        // The request code is the same as the retry action's, but the target activity differs, so
        // these stay two separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, x,
                intentMain2, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // Tapping the body and pressing the download action do exactly the same thing.
        mBuilder.addAction(R.drawable.ic_download_notif, c.getString(R.string.button_text_download_in_browser), pendingIntent);

        mNotifyMgr.notify(x, mBuilder.build());

    }

    /**
     * Returns without notifying when the post has no files. Only the first file decides the icon,
     * type and URI.
     */
    public static void showDownloadCompleteNotification(Context c, String title, String message, Post post) {
        List<MediaFile> files = post.getFiles();
        List<Bitmap> bmpules = new ArrayList<>();

        int x = (int) System.nanoTime();

        int mFilesSize = post.files.size();
        if (mFilesSize == 0)
            return;

        // The download's progress notification is cancelled only for a single-file post.
        boolean certainAuthor = mFilesSize == 1;
        boolean isVideo = files.get(0).isVideo;
        // From Android 10 the stored content URI is used. Earlier versions expose the file through
        // the FileProvider at authority "<package>.fileprovider".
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
        mBuilder.setAutoCancel(true);
        mBuilder.setSortKey(String.valueOf(DateTimeUtils.getCurrentTime()));


        setLargeIcon(c, mBuilder, mimetype, uri);


        // Up to N_MR1 the sound comes from builder defaults. From O the channel and builder both
        // have no sound, so the notification is silent.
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


        Intent intentMain1 = new Intent(c, MediaPlayerActivity.class);
        intentMain1.setAction(String.valueOf(System.currentTimeMillis()));
        intentMain1.putExtra("send", true);
        intentMain1.putExtra("post", post);
        intentMain1.putExtra("nid", x);
        intentMain1.putExtra("source", c.getString(R.string.source_notification));
        intentMain1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 is used for every PendingIntent here. They are kept distinct only by
        // target activity and the action string (the clock, plus the button's name for the three
        // ShareActivity buttons built within the same millisecond).
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
                intentMain1, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        Intent intentMain2 = new Intent(c, ShareActivity.class);
        intentMain2.setAction(System.currentTimeMillis() + "send");
        intentMain2.putExtra("send", true);
        intentMain2.putExtra("post", post);
        intentMain2.putExtra("nid", x);


        mBuilder.addAction(R.drawable.ic_send_notif, c.getString(R.string.notification_send),
                PendingIntent.getActivity(c, 0, intentMain2, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent intentMain3 = new Intent(c, ShareActivity.class);
        intentMain3.setAction(System.currentTimeMillis() + "repost");
        intentMain3.putExtra("repost", true);
        intentMain3.putExtra("post", post);
        intentMain3.putExtra("nid", x);

        mBuilder.addAction(R.drawable.ic_repost_notif, c.getString(R.string.notification_repost),
                PendingIntent.getActivity(c, 0, intentMain3, PendingIntent.FLAG_UPDATE_CURRENT));


        Intent intentMain4 = new Intent(c, ShareActivity.class);
        intentMain4.setAction(System.currentTimeMillis() + "share");
        intentMain4.putExtra("share", true);
        intentMain4.putExtra("post", post);
        intentMain4.putExtra("nid", x);

        mBuilder.addAction(R.drawable.ic_share_notif, c.getString(R.string.notification_share),
                PendingIntent.getActivity(c, 0, intentMain4, PendingIntent.FLAG_UPDATE_CURRENT));


        // For a single file, the progress notification's id is stored in the file's
        // notificationId field.
        if (certainAuthor) {
            mNotifyMgr.cancel(files.get(0).notificationId);
        }

        // Trimming before posting leaves room for the new notification.
        NotificationHelper.trimNotifications(c);

        // The notification is posted only when isInForeground reports true. Otherwise a toast is
        // shown instead.
        if (AppPreferencesManager.isShowNotification(c))
            mNotifyMgr.notify(x, mBuilder.build());
        else {
            // Toast needs a Looper thread, and this method may run off the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new DownloadToast(c, title));
        }

    }

    /**
     * Holds the context until the main thread runs the toast.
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
        int x = (int) System.nanoTime();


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

        Intent intent3 = new Intent(c, ShareActivity.class);
        intent3.putExtra("repost", true);
        intent3.putExtra("post", post);
        intent3.putExtra("source", source);
        intent3.setAction(String.valueOf(System.currentTimeMillis()));
        // SINGLE_TOP with CLEAR_TOP reuses an existing ShareActivity on top of the task instead of
        // stacking a new one.
        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
                intent3, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // The cancel action carries this notification's id as "nid". Its action names the button,
        // so within the same millisecond it does not match, and overwrite, the content intent.
        Intent r = new Intent(c, ShareActivity.class).putExtra("cancel", true).putExtra("nid", x);
        r.setAction(System.currentTimeMillis() + "cancel");
        r.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mBuilder.addAction(R.drawable.ic_close_notif, c.getString(R.string.notification_cancel), PendingIntent.getActivity(c, 0, r, PendingIntent.FLAG_UPDATE_CURRENT));

        mNotificationManagerCompat.notify(x, mBuilder.build());
    }

    /**
     * Keeps the number of active notifications under a cap by cancelling the oldest. This runs
     * only from M, where getActiveNotifications exists. Failures are ignored.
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
                    // Keeps 4 slots of headroom, so the cap is 20 on Q and later, and 46 before Q.
                    MAX_NOTIFICATIONS = MAX_NOTIFICATIONS - 4;

                    if (size > MAX_NOTIFICATIONS) {
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                        // newest first, so the oldest ones are cancelled from the end
                        Collections.sort(list, new NotificationWhenComparator());

                        // The count is fixed from the size taken before any removal. Example: 30
                        // active on Q gives 30 - 20 = 10 cancelled, each taken from the tail,
                        // which holds the oldest.
                        for (int i = 0; i < size - MAX_NOTIFICATIONS; i++) {
                            int posx = list.size() - 1;
                            int nid = list.get(posx).getId();
                            notificationManager.cancel(nid);
                            list.remove(posx);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
