/*
 * Seeds saved downloads with SavedDownloads.save and checks the Downloads tab of MainActivity. The
 * first test selects each of the eight tabs in turn. For each tab it waits until that page's grid
 * shows its expected files newest first, with the empty layout visible only when the list is
 * empty. It then checks that reselecting the Downloads item scrolls the All grid back to the top,
 * counts the observers watching the image collection, and checks that one forced refresh reaches
 * the All page exactly once. The second test detaches and reattaches the container and expects the
 * All page to show again inside the new pager.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.save;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.shown;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadContainerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {

    @Test
    public void eachTabListsItsDownloadsAndReselectingScrollsToTop() throws Exception {
        Application app = TestHost.setUp();
        long t = 1_700_000_000L;
        // Thirty older photo posts give the All grid enough rows to scroll. A true flag makes save
        // produce an .mp4 name and false a .jpg, and the last argument is the time that orders
        // every list.
        for (int i = 1; i <= 30; i++) save(app, "cara", "p", "Old" + i, 1, false, t + i);
        // These newer items at t+101 to t+105 come ahead of all thirty old posts, with the
        // highlight at t+105 first.
        save(app, "anna", "p", "Carousel1", 1, false, t + 101);
        save(app, "anna", "p", "Carousel1", 2, true, t + 102);
        save(app, "bob", "reel", "Reel1", 1, true, t + 103);
        save(app, "bob", "story", "3001", 1, false, t + 104);
        save(app, "anna", "highlight", "4001", 1, true, t + 105);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomNavigation.setSelectedItemId(R.id.navigation_downloads);
        until("the Downloads tab", () -> main.fragments[1] != null && main.fragments[1].getView() != null);
        DownloadContainerFragment downloads = (DownloadContainerFragment) main.fragments[1];

        List<String> photoPosts = new ArrayList<>();
        // Runs from Old30 down to Old1, because a later time comes first.
        for (int i = 30; i >= 1; i--) photoPosts.add("cara~p~Old" + i + "~1.jpg");
        List<String> all = new ArrayList<>(Arrays.asList("anna~highlight~4001~1.mp4", "bob~story~3001~1.jpg", "bob~reel~Reel1~1.mp4",
                "anna~p~Carousel1~2.mp4", "anna~p~Carousel1~1.jpg"));
        all.addAll(photoPosts);
        List<String> posts = new ArrayList<>(Arrays.asList("anna~p~Carousel1~2.mp4", "anna~p~Carousel1~1.jpg"));
        posts.addAll(photoPosts);
        List<String> photos = new ArrayList<>(Arrays.asList("bob~story~3001~1.jpg", "anna~p~Carousel1~1.jpg"));
        photos.addAll(photoPosts);
        // Holds one list per tab index: Videos has the three .mp4 files, Photos has every .jpg,
        // Posts has only kind p, and IGTV has nothing.
        List<List<String>> expected = Arrays.asList(all,
                Arrays.asList("anna~highlight~4001~1.mp4", "bob~reel~Reel1~1.mp4", "anna~p~Carousel1~2.mp4"),
                photos, posts, Arrays.asList("bob~story~3001~1.jpg"), Arrays.asList("bob~reel~Reel1~1.mp4"),
                new ArrayList<>(), Arrays.asList("anna~highlight~4001~1.mp4"));
        String[] titles = {"All", "Videos", "Photos", "Posts", "Stories", "Reels", "IGTV", "Highlights"};
        for (int tab = 0; tab < 8; tab++) {
            downloads.tabLayout.getTabAt(tab).select();
            final int position = tab;
            DownloadContainerFragment.DownloadPagerAdapter pages = downloads.adapter;
            // A one-slot array lets the wait lambda hand back the page it looked at.
            DownloadFragment[] byTab = new DownloadFragment[1];
            until("tab " + titles[tab], () -> {
                DownloadFragment[] all8 = {pages.allFragment, pages.videosFragment, pages.photosFragment, pages.postsFragment,
                        pages.storiesFragment, pages.reelsFragment, pages.igtvFragment, pages.highlightsFragment};
                byTab[0] = all8[position];
                // The page may still be null or loading, so the wait retries until both its list
                // and its empty-layout visibility match.
                return byTab[0] != null && shown(byTab[0].mRecyclerView).equals(expected.get(position)) && byTab[0].mEmptyLayout.getVisibility() == (expected.get(position).isEmpty() ? View.VISIBLE : View.GONE);
            });
            assertEquals(titles[tab], downloads.tabLayout.getTabAt(tab).getText().toString());
            assertEquals(tab, downloads.viewPager.getCurrentItem());
        }
        // Checked on the IGTV page, the only tab whose list is empty.
        assertEquals("No downloads found", ((TextView) downloads.adapter.igtvFragment.mEmptyLayout.findViewById(R.id.tvInfo)).getText().toString());

        downloads.tabLayout.getTabAt(0).select();
        GridLayoutManager grid = (GridLayoutManager) downloads.adapter.allFragment.mRecyclerView.getLayoutManager();
        // Scrolling to the last of the 35 items moves the first visible row off position 0.
        downloads.adapter.allFragment.mRecyclerView.scrollToPosition(all.size() - 1);
        until("the All list scrolled down", () -> grid.findFirstVisibleItemPosition() > 0);
        // Selecting the already selected Downloads item is the reselection that must bring the
        // grid back to position 0.
        main.bottomNavigation.setSelectedItemId(R.id.navigation_downloads);
        until("the All list back at the top", () -> grid.findFirstVisibleItemPosition() == 0);

        // The walk destroyed the pages' views and made the All page's again. Only Home and the two live pages watch
        // the media store.
        assertEquals(3, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        // A reloaded list refreshes the All page once.
        int[] refreshes = {0};
        // Counts full data-set changes of the All page's adapter from this point on.
        downloads.adapter.allFragment.mRecyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { refreshes[0]++; }
        });
        MediaFileUtils.handleRefresh(main, true);
        until("the All page refreshed", () -> refreshes[0] > 0);
        // The pause and the always-true wait give any second refresh time to arrive before the
        // count must be exactly 1.
        Thread.sleep(300);
        until("other refreshes", () -> true);
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void pagesShowAgainWhenTheContainerViewIsMadeAgain() throws Exception {
        Application app = TestHost.setUp();
        save(app, "anna", "p", "Carousel1", 1, false, 1_700_000_101L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomNavigation.setSelectedItemId(R.id.navigation_downloads);
        until("the Downloads tab", () -> main.fragments[1] != null && main.fragments[1].getView() != null);
        DownloadContainerFragment downloads = (DownloadContainerFragment) main.fragments[1];
        // Its view is destroyed and made again while the fragment lives, as a return through the back stack does.
        main.getSupportFragmentManager().beginTransaction().detach(downloads).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(downloads).commitNow();
        // The rebuilt All page must sit inside the new viewPager and still list the single saved
        // photo.
        until("the All page in the new pager", () -> downloads.adapter.allFragment != null && downloads.adapter.allFragment.getView() != null
                && downloads.adapter.allFragment.getView().getParent() == downloads.viewPager
                && shown(downloads.adapter.allFragment.mRecyclerView).equals(Arrays.asList("anna~p~Carousel1~1.jpg")));
    }
}
