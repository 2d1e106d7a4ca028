/*
 * Checks that the cancel button on the Downloading screen stops a post download at two points:
 * before the download starts, and while its media request is held open by SiteServer. Each case
 * opens the screen with a post link through open and drives the main looper to the expected state.
 * It then clicks cancel and lets time pass so any late work could surface. Finally it asserts that
 * no items were created, no files saved, no progress notifications remain and no congrats page
 * appeared.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class CancelDownloadTest {
    /**
     * The rule supplies the app context and the site directory that each test fills with users and
     * posts.
     */
    @Rule public SiteHost host = new SiteHost();

    /**
     * Starts DownloadingActivity as the main button does, with the link in the "url" extra and the
     * main-button source string, and runs setup so the activity reaches resumed.
     */
    private DownloadingActivity open(String link) {
        Intent intent = new Intent(host.app, DownloadingActivity.class).putExtra("url", link)
                .putExtra("download_source", host.app.getString(R.string.download_source_main_button));
        return Robolectric.buildActivity(DownloadingActivity.class, intent).setup().get();
    }

    private int savedFiles() {
        // Counts the rows in the Downloads media collection, and try-with-resources closes the
        // cursor; zero means nothing was written.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Thirty rounds of 200 ms looper time plus a 20 ms real sleep, about six seconds in all, so
     * background threads can post results and the looper runs them.
     */
    private void letTimePass() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    @Test
    public void cancelWhileWaitingOrDownloadingStopsTheDownload() throws Exception {
        SiteServer.putUser(host.site, "jon", 97, "Jon", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqStop01", "jon", "stop", 1700000000L, "1.jpg", SiteServer.jpeg(300, 300, 0x112233));
        String canceled = host.app.getString(R.string.message_download_canceled);

        // While waiting: the post is fetched, the download has not begun.
        DownloadingActivity waiting = open("https://www.instagram.com/p/CqStop01/");
        // hasPendingPost turning true is the point where the post is known but no download has
        // begun, which the test expects as state 1.
        SiteHost.runUntil("post fetched", () -> waiting.hasPendingPost);
        assertEquals(1, waiting.state);
        waiting.findViewById(R.id.ivCancel).performClick();
        assertEquals(canceled, ShadowToast.getTextOfLatestToast());
        assertTrue(waiting.isFinishing());
        letTimePass();
        // No download items exist after the wait, so the cancel came before the step that creates
        // them.
        assertEquals(0, waiting.postDownloader.downloadItems.size());
        assertNull(waiting.congratsFragment);

        // While downloading: the media call is under way.
        SiteServer.holdMediaForTest();
        ShadowToast.reset();
        DownloadingActivity downloading = open("https://www.instagram.com/p/CqStop01/");
        // Waits for state 2 with at least one progress entry, so a notification id exists and a
        // media call is in flight.
        SiteHost.runUntil("download under way", () -> downloading.state == 2 && !downloading.progressMap.isEmpty());
        downloading.findViewById(R.id.ivCancel).performClick();
        assertEquals(canceled, ShadowToast.getTextOfLatestToast());
        assertTrue(downloading.isFinishing());
        assertTrue(downloading.postDownloader.downloadItems.get(0).call.isCanceled());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification id in progressMap must have been cleared from the notification
        // manager.
        for (Integer id : downloading.progressMap.keySet()) assertNull(shadowOf(nm).getNotification(id));
        // The held reply is let through only after the cancel, so zero saved files shows that the
        // canceled call wrote nothing.
        SiteServer.releaseMediaForTest();
        letTimePass();
        assertEquals(0, savedFiles());
        assertNull(downloading.congratsFragment);
    }
}
