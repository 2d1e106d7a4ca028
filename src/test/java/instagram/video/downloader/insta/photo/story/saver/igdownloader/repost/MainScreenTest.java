/*
 * Checks MainActivity's bottom navigation and back handling under Robolectric. start() builds,
 * shows and idles the activity, and tap() clicks a navigation view and drains the looper. The tab
 * test walks every tab, checking the fragment shown, its layout and the toolbar title, then
 * reselects Home so it scrolls back to the top. The back test checks the return to Home and the
 * double-back exit.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.material.appbar.AppBarLayout;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.AccountsContainerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadContainerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.GalleryFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.HomeFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.SettingContainerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Shows MainActivity on a fresh app and runs its due start-up tasks; each test builds its own.
     */
    private static MainActivity start() {
        TestHost.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(MainActivity main, int navId) {
        main.findViewById(navId).performClick();
        idle();
    }

    private static String toolbarTitle(MainActivity main) {
        // Reads the title view from within the main toolbar, so a title view elsewhere in the
        // window is not picked up.
        return ((TextView) main.findViewById(R.id.toolbar).findViewById(R.id.tvToolbarTitle)).getText().toString();
    }

    @Test
    public void bottomNavigationShowsEachTabWithItsLayoutAndTitle_reselectScrollsHomeToTop() {
        MainActivity main = start();
        TextView title = main.findViewById(R.id.tvToolbarTitle);
        assertEquals("Home", title.getText().toString());
        // The bold font is checked through Robolectric's typeface shadow, whose font description
        // keeps the family name the title was given.
        assertEquals(main.getString(R.string.font_bold),
                ((ShadowLegacyTypeface) Shadow.extract(title.getTypeface())).getFontDescription().getFamilyName());
        assertTrue(main.fragments[0] instanceof HomeFragment);
        assertTrue(main.fragments[0].isVisible());

        // Each row holds a navigation id, the fragment class expected, a view id from that
        // fragment's layout and the toolbar title. The rows follow fragment slots 1 to 4 and end
        // with Home.
        Object[][] tabs = {
                {R.id.navigation_downloads, DownloadContainerFragment.class, R.id.viewPager, "Downloads"},
                {R.id.navigation_accounts, AccountsContainerFragment.class, R.id.viewPager2, "Accounts"},
                {R.id.navigation_gallery, GalleryFragment.class, R.id.rvGallery, "Gallery"},
                {R.id.navigation_settings, SettingContainerFragment.class, R.id.btnInstagramLoginLogout, "Settings"},
                {R.id.navigation_home, HomeFragment.class, R.id.rvDownloads, "Home"},
        };
        for (int i = 0; i < tabs.length; i++) {
            tap(main, (Integer) tabs[i][0]);
            // Row i maps to slot (i + 1) % 5, so the Home row, i = 4, wraps to slot 0.
            Fragment shown = main.fragments[(i + 1) % 5];
            assertTrue(((Class<?>) tabs[i][1]).isInstance(shown));
            assertTrue(shown.isVisible());
            // Only the tapped tab's fragment may be visible; null slots are skipped.
            for (Fragment other : main.fragments) if (other != null && other != shown) assertFalse(other.isVisible());
            assertNotNull(shown.getView().findViewById((Integer) tabs[i][2]));
            // Gallery is the one tab checked against its own title view rather than the main
            // toolbar.
            if (shown instanceof GalleryFragment) {
                // The gallery brings its own toolbar; the main one is hidden.
                assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
                assertEquals("Gallery", ((GalleryFragment) shown).titleText.getText().toString());
            } else {
                assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
                assertEquals(tabs[i][3], toolbarTitle(main));
            }
        }

        // The loop ended on Home, so tapping Home again below reselects the current tab.
        AppBarLayout appBar = ((HomeFragment) main.fragments[0]).appBarLayout;
        // Collapses the app bar without animation; a negative top shows it has moved up.
        appBar.setExpanded(false, false);
        idle();
        assertTrue(appBar.getTop() < 0);
        tap(main, R.id.navigation_home);
        // Gives the scroll back a second of looper time before checking that the app bar is fully
        // expanded again at top 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, appBar.getTop());
    }

    @Test
    public void backFromAnotherTabReturnsHome_secondBackWithin5sExits() {
        MainActivity main = start();
        tap(main, R.id.navigation_settings);
        // Back on a tab other than Home switches to tab 0 and keeps the activity open.
        main.onBackPressed();
        idle();
        assertEquals(0, main.currentTab);
        assertTrue(main.fragments[0].isVisible());
        assertFalse(main.isFinishing());

        // The first back on Home only warns with a toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.message_tap_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Too late (the app reads the wall clock): the next back only warns again.
        try { Thread.sleep(5100); } catch (InterruptedException e) { throw new AssertionError(e); }
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(main.getString(R.string.message_tap_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A back right after a warning finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
