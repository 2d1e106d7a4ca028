/*
 * Builds and updates one download notification under notificationId. The constructor configures
 * the builder as a group summary with a time-based sort key, and on Android O and later creates
 * the silent downloads channel. updateProgress re-posts the notification with the file name, a
 * percentage and a cancel action. cancelNotification removes it. The cancel action is attached
 * once, on the first update with a file, and that update also trims existing notifications before
 * posting.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NotificationHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.DateTimeUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service.NotificationService;

import java.io.File;
import java.util.Locale;

public class DownloadNotification {
    /**
     * Progress is drawn against 100, so callers pass a percentage from 0 to 100.
     */
    private int maxProgress = 100;
    private boolean initialized = false;

    private Context context;
    private int notificationId;
    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManager;

    public DownloadNotification(Context context, int notification_id) {
        this.context = context;
        this.notificationId = notification_id;
        notificationManager = NotificationManagerCompat.from(context);
        String channelId = context.getString(R.string.notification_downloads_channel_id);
        builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setGroup(context.getString(R.string.notification_group_1));
        builder.setGroupSummary(true);
        builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        builder.setSortKey(String.valueOf(DateTimeUtils.getCurrentTime()));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.notification_downloads_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null); // to disable the notification sound
            // Creating a channel whose id already exists does not reset the user's settings, so
            // every instance can safely call this.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void cancelNotification() {
        // Clears the progress bar from the builder so that a later build would not show it.
        builder.setProgress(0, 0, false);
        notificationManager.cancel(notificationId);
    }

    public void updateProgress(int progress, File file) {
        // A null file posts nothing, so the notification does not appear until a real file
        // arrives.
        if (file == null)
            return;

        builder.setContentTitle(file.getName());
        builder.setProgress(maxProgress, progress, false);
        // Locale.US keeps ASCII digits, and "%%" prints a literal percent sign, so 42 becomes
        // "42%".
        builder.setContentText(String.format(Locale.US, "%d%%", progress));

        // Checking the builder's action list adds the cancel action only once per builder, not on
        // every progress tick.
        if (builder.mActions.size() == 0) {
            Intent cancelIntent = new Intent(context, NotificationService.class);
            cancelIntent.putExtra("file", file);
            cancelIntent.putExtra("nid", notificationId);
            // A unique action string, together with notificationId as the request code, keeps this
            // PendingIntent distinct from other notifications' cancel intents. FLAG_UPDATE_CURRENT
            // refreshes its extras.
            cancelIntent.setAction(String.valueOf(System.currentTimeMillis()));
            builder.addAction(R.drawable.ic_close_notif, context.getString(R.string.notification_cancel), android.app.PendingIntent.getService(context, notificationId, cancelIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (!initialized) {
            // The trim runs once per instance, before its notification is first posted.
            NotificationHelper.trimNotifications(context);
            initialized = true;
        }

        // Posting under the same id replaces the previous notification instead of adding a new
        // one.
        notificationManager.notify(notificationId, builder.build());
    }
}
