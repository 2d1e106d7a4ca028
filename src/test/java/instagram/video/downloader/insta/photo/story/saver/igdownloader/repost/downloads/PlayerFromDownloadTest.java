/*
 * Downloads a two-file post through Home and opens it in MediaPlayerActivity twice. The first
 * route taps the media on the Congrats screen, and the second taps the download-complete
 * notification. Both routes must show the post's files in order, starting on the first with the
 * photo drawn, and Back must finish the player and start MainActivity. The notification route must
 * also remove the notification it came from.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.SiteHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NotificationHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerFromDownloadTest {
    @Rule public SiteHost host = new SiteHost();

    /** The player as it opens on the intent: the post's files from the first, shown; Back goes to the main screen. */
    static void showsPostThenBackGoesHome(Application app, Intent intent, Post post) {
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        List<String> titles = new ArrayList<>();
        for (MediaItem item : player.posts) titles.add(item.title);
        // These expected titles fit only the dana.k post that this test creates.
        assertEquals(Arrays.asList("dana.k~p~CqCarousel9~1.jpg", "dana.k~p~CqCarousel9~2.mp4"), titles);
        // The player's first item must be the file the download saved, compared by uri.
        assertEquals(post.files.get(0).uri, player.posts.get(0).uri);
        // Opening starts on the first file.
        assertEquals(0, player.viewPager.getCurrentItem());
        until("the first photo shown", () -> player.findViewHolderAt(0) != null
                && ((ImageView) player.findViewHolderAt(0).itemView.findViewById(R.id.photoView)).getDrawable() != null);
        // Back finishes the player and starts the main screen.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void congratsAndDownloadCompleteNotificationOpenThePost() throws Exception {
        Application app = host.app;
        // Autoplay off (the user's setting): opening runs the looper to its end, where a photo's 10 s timer would move on.
        AppPreferencesManager.setAutoplay(app, false);
        File site = host.site;
        // The user and the post are written into the rule's site folder, and the post holds a
        // photo and a video file.
        SiteServer.putUser(site, "dana.k", 5151, "Dana K", false, SiteServer.jpeg(32, 32, 0x118844));
        SiteServer.putPost(site, "CqCarousel9", "dana.k", "Two views", 1700000000L,
                "1.jpg", SiteServer.jpeg(64, 48, 0xcc3300), "2.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});

        // A download from Home ends on the Congrats screen; tapping its media opens the player with the post.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etInput)).setText("https://www.instagram.com/p/CqCarousel9/");
        main.findViewById(R.id.btnDownload).performClick();
        // The tap only records the start, so the test builds DownloadingActivity itself from that
        // intent.
        DownloadingActivity downloading = Robolectric.buildActivity(DownloadingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        until("the Congrats screen", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        // Kept so that both player routes can be checked against the downloaded files.
        Post post = downloading.congratsFragment.post;
        downloading.congratsFragment.getView().findViewById(R.id.mediaContainer).performClick();
        // The player, then the main screen under it (the most recent start comes first here).
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent fromCongrats = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), fromCongrats.getComponent().getClassName());
        // The player is told that it came from Congrats.
        assertEquals("congrats", fromCongrats.getStringExtra("source"));
        // Opening the player finishes the downloading screen.
        assertTrue(downloading.isFinishing());
        showsPostThenBackGoesHome(app, fromCongrats, post);

        // The download-complete notification for the same post: tapping it opens the player and clears it.
        NotificationHelper.showDownloadCompleteNotification(app, "2 files of dana.k", "Download complete", post);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent fromNotification = null;
        // Picks the notification whose tap intent starts the player; if several match, the last
        // one wins.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            Intent tap = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (tap != null && tap.getComponent() != null && tap.getComponent().getClassName().equals(MediaPlayerActivity.class.getName())) fromNotification = tap;
        }
        assertNotNull(fromNotification);
        // The tap intent carries the notification id under nid, which reads as 0 if it is absent.
        int nid = fromNotification.getIntExtra("nid", 0);
        // The notification is still posted before the player opens.
        assertNotNull(shadowOf(notifications).getNotification(nid));
        showsPostThenBackGoesHome(app, fromNotification, post);
        // Opening the player from the notification's intent cancelled that notification.
        assertNull(shadowOf(notifications).getNotification(nid));
    }
}
