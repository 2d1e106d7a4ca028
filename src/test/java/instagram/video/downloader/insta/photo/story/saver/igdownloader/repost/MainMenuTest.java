/*
 * Drives MainActivity's toolbar menu under Robolectric and checks what each item does. The upgrade
 * items start UpgradeActivity tagged with a source string. The open item starts the site's app, or
 * shows a toast when none is installed. The feedback item stores trimmed text in the feedback
 * collection, and the two app-link items send the link taken from Remote Config. Each test calls
 * start() first, which fills the app and main fields. pick() then taps one item, drains the main
 * looper and returns the next started activity, so each result is read right after its own tap.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Package name of the site's app; both the launcher the open item must start and the direct
     * send intent are expected in this package.
     */
    private static final String SITE_APP = "com.instagram.android";

    private Application app;
    private MainActivity main;

    /**
     * Builds and shows MainActivity on a fresh app and runs its due start-up tasks. It then
     * forgets the activities those tasks started, so pick() sees only what a menu item starts.
     */
    private void start() {
        app = TestHost.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Runs the main looper's tasks that are already due, without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a visible item of the toolbar menu; returns the activity it started, if any. */
    private Intent pick(int itemId) {
        // The item must be visible before it is triggered, so a hidden item fails the test instead
        // of being acted on anyway; the method returns null when the tap started no activity.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @After
    public void resetStandIns() {
        // Sets share_app_url back to null after every test, undoing the value the share test
        // writes before its start().
        FirebaseRemoteConfig.getInstance().setValueForTest("share_app_url", null);
    }

    @Test
    public void upgradeItemsOpenUpgradeActivityWithTheirSource() {
        start();
        // items[i] pairs with sources[i]: the toolbar icon, the menu upgrade entry and the
        // remove-ads entry each tag the started UpgradeActivity with their own source string.
        int[] items = {R.id.action_upgrade_icon, R.id.action_upgrade, R.id.action_remove_ads};
        int[] sources = {R.string.upgrade_source_toolbar_upgrade_icon, R.string.upgrade_source_menu_upgrade,
                R.string.upgrade_source_menu_removed_ads};
        for (int i = 0; i < items.length; i++) {
            Intent started = pick(items[i]);
            assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(main.getString(sources[i]), started.getStringExtra("source"));
        }
    }

    @Test
    public void openSiteAppShowsMessageWhenMissing_andLaunchesItWhenInstalled() {
        start();
        // As on a device: starting an activity nothing provides throws ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        // Nothing resolves the site's package yet, so no activity is recorded, pick() returns null
        // and the not-found toast is expected instead.
        assertNull(pick(R.id.action_open_instagram));
        assertEquals(main.getString(R.string.message_instagram_app_not_found), ShadowToast.getTextOfLatestToast());

        // Registers a MAIN/LAUNCHER activity for the site's package so the package manager can
        // resolve its launch intent; the second pick must start exactly this component.
        ComponentName launcher = new ComponentName(SITE_APP, SITE_APP + ".activity.MainTabActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Clears the first toast so that the assertNull below shows the successful launch raised
        // none.
        ShadowToast.reset();
        Intent started = pick(R.id.action_open_instagram);
        assertEquals(launcher, started.getComponent());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sendFeedbackStoresNonEmptyText() {
        start();
        // Counted first because the collection may already hold documents; the new one is expected
        // at index before.
        int before = FirebaseFirestore.getInstance().getDocumentsForTest("feedback").size();
        pick(R.id.action_send_feedback);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.title_send_feedback),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Moves the looper clock on by the show_soft_input_delay resource, so anything the dialog
        // schedules after that delay has run before the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.getResources().getInteger(R.integer.show_soft_input_delay)));
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText input = dialog.findViewById(R.id.etSendFeedback);
        // Send stays disabled while the field is empty or holds only spaces, and enables once it
        // holds a visible character.
        assertFalse(send.isEnabled());
        input.setText("   ");
        assertFalse(send.isEnabled());
        input.setText(" Works well ");
        assertTrue(send.isEnabled());
        send.performClick();
        idle();

        assertFalse(dialog.isShowing());
        List<Map<String, Object>> docs = FirebaseFirestore.getInstance().getDocumentsForTest("feedback");
        assertEquals(before + 1, docs.size());
        // The stored content is trimmed: " Works well " is saved as "Works well".
        assertEquals("Works well", docs.get(before).get("content"));
        assertEquals(main.getString(R.string.message_feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndSendThisAppCarryTheStoredAppLink() {
        // Remote Config's share_app_url is stored in the preferences at start-up; both items read it from there.
        FirebaseRemoteConfig.getInstance().setValueForTest("share_app_url", "https://example.test/app");
        start();

        // Share this app wraps an ACTION_SEND in a chooser; its text is the stored link followed
        // by share_app_url_params.
        Intent chooser = pick(R.id.action_share_this_app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.test/app" + main.getString(R.string.share_app_url_params), share.getStringExtra(Intent.EXTRA_TEXT));

        // Send this app skips the chooser and addresses the site's package directly, appending
        // send_app_url_params instead.
        Intent send = pick(R.id.action_send_this_app);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(SITE_APP, send.getComponent().getPackageName());
        assertEquals("https://example.test/app" + main.getString(R.string.send_app_url_params), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
