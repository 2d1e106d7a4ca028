/*
 * A foreground service that takes post urls from start intents, hands each one to a PostDownloader
 * and keeps a set of urls still pending. On Android O and later, every start command first raises
 * the foreground notification and then either begins a download or stops the service. removeUrl
 * takes a url out of the set and stops the service once the set is empty. On earlier versions a
 * start command does nothing beyond returning START_STICKY.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;

import java.util.HashSet;
import java.util.Set;

public class DownloadService extends Service {

    /**
     * Holds urls that were started and not yet removed. Because it is a HashSet, sending the same
     * url twice keeps one entry, and a single removeUrl clears it.
     */
    private Set<String> pendingUrls=new HashSet<>();
    /**
     * Time of the previous start command in milliseconds, or -1 before the first one.
     */
    private long lastStartTime=-1;

    /**
     * Builds the notification and creates its low-importance, silent channel on every call. The
     * platform accepts creating an existing channel id again.
     */
    private Notification buildForegroundNotification(){
        String channelId=getString(R.string.notification_foreground_service_channel_id);
        NotificationCompat.Builder b=new NotificationCompat.Builder(this, channelId);

        b.setContentTitle(getString(R.string.notification_foreground_running_title));
        b.setContentText(getString(R.string.notification_foreground_running_desc));
        b.setSmallIcon(R.drawable.ic_logo_notif);
        b.setPriority(NotificationCompat.PRIORITY_LOW);
        b.setSound(null);
        b.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setGroup(getString(R.string.notification_group_2));
        b.setGroupSummary(true);

        NotificationChannel notificationChannel=new NotificationChannel(
                channelId,
                getString(R.string.notification_foreground_service_channel_name),
                NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setSound(null, null);

        NotificationManagerCompat notificationManager=NotificationManagerCompat.from(this);
        notificationManager.createNotificationChannel(notificationChannel);

        // Tapping the notification sends a "stop" command back to this service
        Intent intent=new Intent(this, DownloadService.class);
        // A unique action for each build makes each intent differ under Intent.filterEquals. A new
        // PendingIntent is therefore made, rather than FLAG_UPDATE_CURRENT reusing an older one
        // with request code 0.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        intent.putExtra("stop", true);
        PendingIntent pi=PendingIntent.getService(this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(pi);

        return b.build();
    }

    @Override
    public void onCreate(){
        super.onCreate();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent){

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The window checked below is 1000*60*60 = 3,600,000 ms. When more time than that has
        // passed since the previous command, the set is cleared, so urls left from an older run
        // cannot keep removeUrl from stopping the service.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Forget stale pending urls after an hour
            if(lastStartTime!=-1&&(System.currentTimeMillis()-lastStartTime)>1000*60*60)
                pendingUrls.clear();
            lastStartTime=System.currentTimeMillis();

            // This is called for every command before the intent is read, so the service is in the
            // foreground even on paths that stop it right after.
            startForeground(1, buildForegroundNotification());
            if(intent!=null){
                if(intent.hasExtra("url")&&intent.getStringExtra("url")!=null){

                    // The formatted url is what goes into the set, so removeUrl must receive the
                    // same formatted form to clear it.
                    String url=InstagramUtils.getFormattedUrl(intent.getStringExtra("url"), this);

                    pendingUrls.add(url);

                    // Without a source, the url is still added to the set, but no download starts
                    // and the service stops.
                    if(intent.hasExtra("source"))
                        new PostDownloader(url,
                                this,
                                intent.getStringExtra("source"),
                                true).start();
                    else{
                        stopForeground(true);
                        stopSelf();
                    }
                }
                else{
                    stopForeground(true);
                    stopSelf();
                }
                // The notification's tap intent carries no url, so the branch above already stops
                // the service. This check stops it again for any intent whose stop extra is true.
                if(intent.hasExtra("stop")&&intent.getBooleanExtra("stop", false)){
                    stopForeground(true);
                    stopSelf();

                }
            }
        }
        // START_STICKY lets the system restart the service after it is killed. The intent may then
        // be null, which the check above skips.
        return START_STICKY;
    }

    /**
     * Removing an unknown url changes nothing, but if the set is empty afterwards the service
     * still stops.
     */
    public void removeUrl(String url){
        pendingUrls.remove(url);
        if(pendingUrls.isEmpty()){
            stopForeground(true);
            stopSelf();
        }
    }


}
