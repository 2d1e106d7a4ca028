/*
 * Checks how features behave when BillingClient holds no purchase. The in-situ download switch, on
 * Home and in Settings, stays off and opens UpgradeActivity with a source extra naming the screen
 * that asked. Copy auto-download needs no purchase: once enabled, it downloads a link found on the
 * clipboard when Home returns to the foreground. Settings is reached through the bottom
 * navigation, and rows are tapped by the titles shown in the preference list.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.SiteServer;

/** In-situ download and copy auto-download with the billing stand-in unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {
    @Rule public SiteHost host = new SiteHost();

    /**
     * Fails the test when the app has started no activity since the last one taken.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    private static PreferenceFragmentCompat settings(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only a preference fragment that has a view counts, which skips any attached fragment
            // that is not yet shown.
            if (fragment instanceof PreferenceFragmentCompat && fragment.getView() != null) return (PreferenceFragmentCompat) fragment;
        }
        throw new AssertionError("no settings list");
    }

    /** Taps the settings row with this title, as a user would. */
    private static void tapRow(PreferenceFragmentCompat settings, String title) {
        // Looks only at rows laid out as children of the list, so the title must be on screen
        // without scrolling.
        ViewGroup list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(android.R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                row.performClick();
                // Idles the looper after the click so that work the click posts runs before the
                // caller checks its results.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void unpaidInSituSwitchesOnHomeAndInSettingsOpenTheUpgradeScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layoutInSituDownload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unpaid, the tap must leave both the switch and the stored preference off.
        assertFalse(((CompoundButton) main.findViewById(R.id.inSituDownloadSwitch)).isChecked());
        assertFalse(AppPreferencesManager.isInSituDownload(host.app));
        Intent upgrade = nextStarted();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        // The source extra distinguishes the Home entry from the Settings entry.
        assertEquals(main.getString(R.string.upgrade_source_auto_download_home), upgrade.getStringExtra("source"));

        PreferenceFragmentCompat settings = settings(main);
        tapRow(settings, main.getString(R.string.pref_title_in_situ_download));
        upgrade = nextStarted();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(main.getString(R.string.upgrade_source_auto_download_settings), upgrade.getStringExtra("source"));
        // The switch preference is left unchecked and the stored flag stays false.
        assertFalse(((SwitchPreferenceCompat) settings.findPreference(main.getString(R.string.key_in_situ_download))).isChecked());
        assertFalse(AppPreferencesManager.isInSituDownload(host.app));
    }

    @Test
    public void copyAutoDownloadDownloadsACopiedLinkWithoutAsking() throws Exception {
        SiteServer.putUser(host.site, "hana", 95, "Hana", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqAuto01", "hana", "auto", 1700000000L, "1.jpg", SiteServer.jpeg(8, 8, 0x445566));
        // The controller is kept so the activity can later be driven through a stop and a restart.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Turning on copy auto-download opens no screen, unlike the unpaid in-situ switch.
        tapRow(settings(main), main.getString(R.string.pref_title_copy_auto_download));
        assertTrue(AppPreferencesManager.isCopyAutoDownload(host.app));
        assertTrue(shadowOf(host.app).getNextStartedActivity() == null);

        ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", "https://www.instagram.com/p/CqAuto01/"));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        // The test relies on this return to the foreground to make Home read the clipboard; the
        // copied link must then download with no tap on Download.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadingActivity downloading = host.startNext(DownloadingActivity.class);
        // The download source records that the copy auto-download path started it.
        assertEquals(main.getString(R.string.download_source_copy_auto_download), downloading.downloadSource);
        SiteHost.runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        assertEquals("auto", ((TextView) downloading.congratsFragment.getView().findViewById(R.id.tvCaption)).getText().toString());
    }
}
