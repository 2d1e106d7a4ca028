package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkClient;

import java.io.File;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Cancel action of a download's progress notification (widget/DownloadNotification). Extras: "nid",
 * the notification id, which is also the DownloadTask's request id and its request tag, and
 * "file", the file being written. The matching call is cancelled (DownloadTask then reports the
 * silent CODE_1003), the notification is removed and the partial file is deleted.
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("nid")) {
            int notificationId = intent.getIntExtra("nid", 0);
            String tag = String.valueOf(notificationId);
            // Per-download clients derive from the shared client and share its dispatcher.
            OkHttpClient client = NetworkClient.getClient();
            if (client != null) {
                for (Call call : client.dispatcher().queuedCalls()) {
                    if (tag.equals(call.request().tag())) {
                        call.cancel();
                    }
                }
                for (Call call : client.dispatcher().runningCalls()) {
                    if (tag.equals(call.request().tag())) {
                        call.cancel();
                    }
                }
            }
            NotificationManagerCompat.from(this).cancel(notificationId);
            File file = (File) intent.getSerializableExtra("file");
            if (file != null && file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
