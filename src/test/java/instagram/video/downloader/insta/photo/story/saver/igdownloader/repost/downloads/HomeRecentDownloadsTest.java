/*
 * Checks the recent-downloads list on Home. Files saved before MainActivity starts must show
 * newest first, and a file saved later must join at the head. The progress bar must still show
 * once its delay has passed, even when the loading state is set twice in a row.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.save;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.shown;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.until;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.HomeFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeRecentDownloadsTest {

    @Test
    public void homeShowsNewestDownloadsAndFollowsNewOnes() throws Exception {
        Application app = TestHost.setUp();
        long t = 1_700_000_000L;
        save(app, "anna", "p", "First1", 1, false, t + 1);
        save(app, "bob", "reel", "Second2", 1, true, t + 2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is the first entry of MainActivity's fragment array.
        HomeFragment home = (HomeFragment) main.fragments[0];
        // Second2 has the later time (t+2), so it comes first.
        until("the saved downloads on Home", () -> shown(home.downloadsRecyclerView).equals(Arrays.asList("bob~reel~Second2~1.mp4", "anna~p~First1~1.jpg"))
                && home.downloadsRecyclerView.getVisibility() == View.VISIBLE);

        // A while later a new download lands (MediaFileUtils.handleRefresh, timed by the wall clock, only records
        // changes within 1 s of Home's forced refresh).
        Thread.sleep(1100);
        // Its time, t+3, is the newest, so it must lead the list ahead of the two older files.
        save(app, "cara", "story", "3003", 1, false, t + 3);
        until("the new download first on Home", () -> shown(home.downloadsRecyclerView).equals(
                Arrays.asList("cara~story~3003~1.jpg", "bob~reel~Second2~1.mp4", "anna~p~First1~1.jpg")));
    }

    @Test
    public void twoLoadsStartedTogetherStillShowTheBarAfterItsDelay() throws Exception {
        Application app = TestHost.setUp();
        save(app, "anna", "p", "First1", 1, false, 1_700_000_001L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) main.fragments[0];
        // Waiting for the list first makes sure the initial load is over before the loading state
        // is set by hand.
        until("the saved download on Home", () -> shown(home.downloadsRecyclerView).equals(Arrays.asList("anna~p~First1~1.jpg")));

        // Two media-store loads start at once, each announcing itself (MediaFileUtils' loading state 11), and take long.
        AppLiveData.getLoadingState().setValue(11);
        AppLiveData.getLoadingState().setValue(11);
        // Runs the main looper's delayed work that falls due within 200 ms; after the two calls,
        // the bar must be visible by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, home.progressBar.getVisibility());
    }
}
