/*
 * Checks that a start without a purchase on record turns off premium flags left in preferences and
 * keeps the premium features locked. The test first sets all three flags to true and opens
 * MainActivity with the post-purchase extra. It then drains the main looper and checks that all
 * three flags are false and that the upgrade menu items are visible. Finally it taps the in-app
 * download switch and expects the switch to stay off and the upgrade screen to open.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import androidx.appcompat.widget.Toolbar;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.HomeFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingAtStartTest {

    @Test
    public void unpaidStartKeepsUpgradeItemsAndLocksPremiumFeatures() {
        Application app = TestHost.setUp();
        // Left over from an earlier premium state, and the extra the paywall sends after a purchase.
        AppPreferencesManager.checkPurchaseStatus(app, true);
        AppPreferencesManager.setInSituDownload(app, true);
        AppPreferencesManager.setQuickRepost(app, true);
        Intent intent = new Intent(app, MainActivity.class).putExtra("first_open_upgrade", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        // Draining the main looper lets the work that start-up posted finish before the asserts
        // read preferences and menu state.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppPreferencesManager.isPs(main));
        assertFalse(AppPreferencesManager.isInSituDownload(main));
        assertFalse(AppPreferencesManager.isQuickRepost(main));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Each of the three upgrade entries (toolbar icon, Upgrade, Remove ads) must stay visible
        // while no purchase is known.
        for (int item : new int[] {R.id.action_upgrade_icon, R.id.action_upgrade, R.id.action_remove_ads}) {
            assertTrue(menu.findItem(item).isVisible());
        }

        // The home switch for downloading without leaving the app stays off and asks for the upgrade.
        HomeFragment home = (HomeFragment) main.fragments[0];
        assertFalse(home.inSituDownloadSwitch.isChecked());
        // Clearing the queue of started activities drops anything launched during start-up, so the
        // read on the last line sees only what the switch tap starts.
        shadowOf(app).clearNextStartedActivities();
        // The click toggles the switch on. The asserts that follow show the app turning it back
        // off and leaving the preference false.
        home.inSituDownloadSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.inSituDownloadSwitch.isChecked());
        assertFalse(AppPreferencesManager.isInSituDownload(main));
        assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
