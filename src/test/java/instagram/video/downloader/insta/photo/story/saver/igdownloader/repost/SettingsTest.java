/*
 * Drives the Settings tab of MainActivity under Robolectric as a user would, tapping the login
 * card, the preference rows and the widget arrows, then checks the stored preferences, started
 * intents, toasts, dialogs and Firestore documents that result. Most tests begin with
 * openSettings, which builds a visible MainActivity, switches to the Settings tab and drains every
 * intent the main screen started on its own, so each later started() call sees only what a tap
 * produced. The field main keeps the controller so a test can recreate or destroy the activity,
 * and app keeps the application from TestHost.setUp, which some tests call first so their preset
 * preferences are in place before the screen is built. Tests about accounts or downloads serve
 * profiles and posts from a local site server over a temporary folder and stop it in finally.
 * Waiting mixes two clocks: idle moves the main looper's clock on by 100 ms, while runUntil also
 * sleeps in real time so the network threads can progress.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.PreferenceFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.GalleryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.SiteServer;

/** The Settings tab: login card, preference switches and the app's own rows, driven as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test a fresh folder for the site server's files, removed when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned by openSettings only while still null, so a test that called TestHost.setUp itself
     * keeps the preferences it set beforehand.
     */
    private Application app;
    /**
     * Holds the latest MainActivity controller so a test can recreate, pause, stop or destroy that
     * screen after openSettings.
     */
    private ActivityController<MainActivity> main;

    /**
     * With no session cookies, the card shows its login info and a Log in button; tapping the
     * profile area starts nothing, and the button starts BrowserActivity in login mode on the
     * login url string.
     */
    @Test
    public void loggedOutCardOffersLogIn() {
        MainActivity activity = openSettings();
        Button button = card(activity).findViewById(R.id.btnInstagramLoginLogout);
        assertEquals("Log in", button.getText().toString());
        assertEquals(View.VISIBLE, card(activity).findViewById(R.id.layoutInstagramLoginInfo).getVisibility());

        card(activity).findViewById(R.id.layoutProfile).performClick();
        // getNextStartedActivity pops from a queue that openSettings emptied, so null means this
        // tap started nothing at all.
        assertNull("no account yet: the card opens nothing", shadowOf(app).getNextStartedActivity());

        button.performClick();
        Intent login = started(BrowserActivity.class);
        assertEquals(app.getString(R.string.instagram_login_url), login.getStringExtra("url"));
        assertTrue(login.getBooleanExtra("login_mode", false));
    }

    /**
     * After one tap each, notification, autoplay and caption read off and copy-auto-download reads
     * on, and no tap opens a screen.
     */
    @Test
    public void switchesPersistAndVersionShows() {
        MainActivity activity = openSettings();
        click(activity, R.string.key_show_notification);
        click(activity, R.string.key_copy_auto_download);
        click(activity, R.string.key_autoplay);
        click(activity, R.string.key_show_caption);
        assertFalse(AppPreferencesManager.isShowNotification(app));
        assertTrue(AppPreferencesManager.isCopyAutoDownload(app));
        assertFalse(AppPreferencesManager.isAutoplay(app));
        assertFalse(AppPreferencesManager.isShowCaption(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The summary view of a preference row has the standard android.R.id.summary id.
        TextView version = row(activity, R.string.key_app_version).findViewById(android.R.id.summary);
        // Tied to the build's version name, so a version change needs this string changed too.
        assertEquals("1.0.6", version.getText().toString());
    }

    /**
     * For an unpaid user, each of the three paid switches starts UpgradeActivity with its own
     * source and leaves both the switch and the stored preference off.
     */
    @Test
    public void paidSwitchesOpenUpgradeWhenUnpaid() {
        MainActivity activity = openSettings();
        // Each pair holds a preference key and the upgrade source string that tapping it must
        // send.
        int[][] paid = {
                {R.string.key_in_situ_download, R.string.upgrade_source_auto_download_settings},
                {R.string.key_quick_repost, R.string.upgrade_source_quick_repost_settings},
                {R.string.key_repost_multiple, R.string.upgrade_source_repost_multiple_settings}};
        for (int[] row : paid) {
            click(activity, row[0]);
            assertEquals(app.getString(row[1]), started(UpgradeActivity.class).getStringExtra("source"));
            // Checked right after each tap, so a switch that turned itself on before opening the
            // upgrade screen fails here.
            assertFalse(((SwitchPreferenceCompat) prefs(activity).findPreference(app.getString(row[0]))).isChecked());
        }
        assertFalse(AppPreferencesManager.isInSituDownload(app));
        assertFalse(AppPreferencesManager.isQuickRepost(app));
        assertFalse(AppPreferencesManager.isRepostMultiple(app));
    }

    /**
     * Calls TestHost.setUp before openSettings so the download count is stored before the rows are
     * built; openSettings then skips setUp because app is already set.
     */
    @Test
    public void rowsStartTheirScreens() {
        app = TestHost.setUp();
        AppPreferencesManager.setDownloadCompleteCount(app, 4); // the rate row shows after four good downloads
        MainActivity activity = openSettings();

        click(activity, R.string.key_gallery);
        assertEquals(app.getString(R.string.source_settings), started(GalleryActivity.class).getStringExtra("source"));

        // The rate row starts a market intent for this package and records rate type 1 and a
        // positive rate time; ratePromptAfterDownloadsUntilRated relies on this row to stop the
        // prompt.
        click(activity, R.string.key_rate_app);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals(1, AppPreferencesManager.getRateType(app));
        assertTrue(AppPreferencesManager.getRateTime(app) > 0);

        click(activity, R.string.key_privacy_policy);
        assertEquals(app.getString(R.string.privacy_policy_link), shadowOf(app).getNextStartedActivity().getDataString());

        click(activity, R.string.key_share_app);
        // Share goes through a chooser, so the shared text is read from the intent inside
        // EXTRA_INTENT, while send at the next row starts ACTION_SEND directly.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppPreferencesManager.getShareAppUrl(app), share.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.string.key_send_app);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(AppPreferencesManager.getSendAppUrl(app), send.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.string.key_upgrade);
        assertEquals(app.getString(R.string.upgrade_source_settings_upgrade_card), started(UpgradeActivity.class).getStringExtra("source"));

        // The in-browser row opens BrowserActivity on the home url with its own source, unlike the
        // login button, which uses the login url.
        click(activity, R.string.key_in_browser_download);
        Intent browser = started(BrowserActivity.class);
        assertEquals(app.getString(R.string.instagram_home_canonical_url), browser.getStringExtra("url"));
        assertEquals(app.getString(R.string.source_in_browser_download_settings), browser.getStringExtra("source"));
    }

    /**
     * Each feedback row opens a dialog; the typed text is trimmed and stored as one new document
     * in that row's Firestore collection under the content field name.
     */
    @Test
    public void feedbackRowsStoreTheText() {
        MainActivity activity = openSettings();
        int[][] rows = {{R.string.key_report_issues, R.string.collection_name_issues},
                {R.string.key_suggest_new_features, R.string.collection_name_new_features}};
        for (int[] row : rows) {
            String collection = app.getString(row[1]);
            // The count taken before the tap makes the check independent of documents already
            // present; the new document is expected at index before, so it must be appended.
            int before = FirebaseFirestore.getInstance().getDocumentsForTest(collection).size();
            click(activity, row[0]);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Moves the looper clock past the delay the dialog waits before raising the keyboard,
            // so that delayed task has run before the text is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the dialog's keyboard delay
            ((EditText) dialog.findViewById(R.id.etSendFeedback)).setText("  text of " + collection + " ");
            // The text has spaces at both ends, e.g. "  text of issues " must be stored as "text
            // of issues", so both ends are trimmed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the store's callbacks queued on the main looper before the documents are read.
            shadowOf(Looper.getMainLooper()).idle();
            List<Map<String, Object>> docs = FirebaseFirestore.getInstance().getDocumentsForTest(collection);
            assertEquals(before + 1, docs.size());
            assertEquals("text of " + collection, docs.get(before).get(app.getString(R.string.field_name_content)));
        }
    }

    /**
     * With no active network, the login button and four rows each show only the no-network toast:
     * no dialog opens and no screen starts.
     */
    @Test
    public void rowsThatNeedTheNetworkSaySoWhenOff() {
        MainActivity activity = openSettings();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is what the app reads as being offline here.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int dialogs = ShadowDialog.getShownDialogs().size();

        card(activity).findViewById(R.id.btnInstagramLoginLogout).performClick();
        assertNoNetworkToast();
        for (int key : new int[] {R.string.key_report_issues, R.string.key_suggest_new_features, R.string.key_upgrade,
                R.string.key_in_situ_download}) {
            // Cleared before each tap so the assert sees the toast from this tap and not the one
            // before.
            ShadowToast.reset();
            click(activity, key);
            assertNoNetworkToast();
        }
        // An unchanged dialog count shows the feedback rows stopped before opening their dialogs.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Each arrow inside a widget row starts the same screen as tapping its row does, sending the
     * same source or url.
     */
    @Test
    public void widgetArrowsOpenUpgradeBrowserAndGallery() {
        MainActivity activity = openSettings();
        row(activity, R.string.key_upgrade).findViewById(R.id.ivWidgetUpgradeArrow).performClick();
        assertEquals(app.getString(R.string.upgrade_source_settings_upgrade_card), started(UpgradeActivity.class).getStringExtra("source"));
        row(activity, R.string.key_in_browser_download).findViewById(R.id.ivWidgetBrowserArrow).performClick();
        assertEquals(app.getString(R.string.instagram_home_canonical_url), started(BrowserActivity.class).getStringExtra("url"));
        row(activity, R.string.key_gallery).findViewById(R.id.ivWidgetDownloadLocationArrow).performClick();
        // started() alone checks the class, which is all this arrow is checked for.
        started(GalleryActivity.class);
    }

    /**
     * After a recreate, as on a rotation, the rebuilt Settings fragment must still follow
     * AppLiveData.getVisible, so setting it true makes the upgrade row visible.
     */
    @Test
    public void settingsRebuiltByARotationTakeThePurchaseAnnouncement() {
        openSettings();
        // recreate destroys and rebuilds MainActivity with new fragments, so the Settings tab must
        // be chosen again below before prefs() can find anything.
        main.recreate();
        MainActivity activity = main.get();
        activity.findViewById(R.id.navigation_settings).performClick();
        idle();
        AppLiveData.getVisible().setValue(true); // what a finished purchase announces
        idle();
        assertTrue(prefs(activity).findPreference(app.getString(R.string.key_upgrade)).isVisible());
    }

    /**
     * The site serves user id 4242 with a 40x40 JPEG; cookies with the same user id and a session
     * id make the card load the account, save the picture under its username in the profile
     * pictures folder and show it, then logging out undoes each step.
     */
    @Test
    public void loggedInCardShowsTheAccountAndLogsOut() throws Exception {
        app = TestHost.setUp();
        File site = tmp.newFolder("site");
        SiteServer.putUser(site, "jane.doe", 4242, "Jane Doe", false, SiteServer.jpeg(40, 40, 0x3366cc));
        SiteServer.start(site);
        try {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setCookie("https://www.instagram.com/", "ds_user_id=4242");
            cookies.setCookie("https://www.instagram.com/", "sessionid=s3ss10n");
            MainActivity activity = openSettings();
            TextView username = card(activity).findViewById(R.id.tvUsername);
            ImageView picture = card(activity).findViewById(R.id.ivProfilePic);
            File avatar = new File(MediaFileUtils.getProfilePicsDir(app), "jane.doe");
            // The account loads on network threads, so this polls until the name, the saved file
            // and a bitmap drawable have all arrived.
            runUntil("the account on the card", () -> username.getText().toString().equals("jane.doe")
                    && avatar.exists() && picture.getDrawable() instanceof BitmapDrawable);
            assertEquals("jane.doe", AppPreferencesManager.getUsername(app));
            Button button = card(activity).findViewById(R.id.btnInstagramLoginLogout);
            assertEquals("Log out", button.getText().toString());
            assertEquals(View.GONE, card(activity).findViewById(R.id.layoutInstagramLoginInfo).getVisibility());

            card(activity).findViewById(R.id.layoutProfile).performClick();
            Account account = started(AccountDownloadsActivity.class).getParcelableExtra("account");
            assertEquals("jane.doe", account.username);

            // Logging out clears the site's cookies, stores an empty username, deletes the saved
            // picture and returns the card to Log in, after which tapping the profile again starts
            // nothing.
            button.performClick();
            idle();
            // A null result means every cookie for the site is gone, not only the session one.
            assertNull(cookies.getCookie("https://www.instagram.com/"));
            assertEquals(app.getString(R.string.message_successfully_logged_out_instagram), ShadowToast.getTextOfLatestToast());
            assertEquals("", AppPreferencesManager.getUsername(app));
            assertFalse(avatar.exists());
            assertFalse(picture.getDrawable() instanceof BitmapDrawable);
            assertEquals("Log in", button.getText().toString());
            card(activity).findViewById(R.id.layoutProfile).performClick();
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            SiteServer.stop();
        }
    }

    /**
     * The site serves the user without a picture: the card still shows the username, a failure
     * toast appears and no picture file is written.
     */
    @Test
    public void aProfilePictureTheSiteDoesNotServeIsReported() throws Exception {
        app = TestHost.setUp();
        File site = tmp.newFolder("site");
        SiteServer.putUser(site, "jane.doe", 4242, "Jane Doe", false, null);
        SiteServer.start(site);
        try {
            CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=4242");
            CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=s3ss10n");
            MainActivity activity = openSettings();
            runUntil("the failure toast", () -> app.getString(R.string.couldnt_update_your_info).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("jane.doe", ((TextView) card(activity).findViewById(R.id.tvUsername)).getText().toString());
            assertFalse(new File(MediaFileUtils.getProfilePicsDir(app), "jane.doe").exists());
        } finally {
            SiteServer.stop();
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    /**
     * The username is stored first, so the card asks for the stored account's picture as soon as
     * it attaches; the picture arrives while the main looper is held still, and the screen is
     * destroyed before the looper runs, so the arrival lands on a destroyed screen; the test
     * passes if nothing throws.
     */
    @Test
    public void leavingWhileTheStoredAccountsPictureArrivesIsNoCrash() throws Exception {
        app = TestHost.setUp();
        File site = tmp.newFolder("site");
        byte[] picture = SiteServer.jpeg(40, 40, 0x3366cc);
        SiteServer.putUser(site, "jane.doe", 4242, "Jane Doe", false, picture);
        SiteServer.start(site);
        CookieManager cookies = CookieManager.getInstance();
        try {
            cookies.setCookie("https://www.instagram.com/", "ds_user_id=4242");
            cookies.setCookie("https://www.instagram.com/", "sessionid=s3ss10n");
            AppPreferencesManager.setUsername(app, "jane.doe");
            main = Robolectric.buildActivity(MainActivity.class).setup().visible();
            idle();
            main.get().findViewById(R.id.navigation_settings).performClick();
            // Attaches the fragment without running the looper's other queued tasks, so the
            // picture's result stays undelivered.
            main.get().getSupportFragmentManager().executePendingTransactions(); // the card asks for the picture
            // The picture comes on the network's threads while the screen's thread is busy.
            File avatar = new File(MediaFileUtils.getProfilePicsDir(app), "jane.doe");
            // Waits in real time without idling the main looper, since runUntil would deliver the
            // result before the screen is left; a file length equal to the served bytes means the
            // write is complete.
            for (long end = System.currentTimeMillis() + 20000; avatar.length() < picture.length && System.currentTimeMillis() < end; ) Thread.sleep(20);
            // Gives the network thread time to post its result once the file is complete.
            Thread.sleep(500);
            assertEquals(picture.length, avatar.length());
            main.pause().stop().destroy(); // the user leaves before the screen shows it
            // Runs the queued result against the destroyed activity; an exception thrown here
            // fails the test.
            idle();
        } finally {
            cookies.removeAllCookies(null);
            SiteServer.stop();
        }
    }

    /**
     * After the first download a rate prompt shows; once the user rates from Settings, a second
     * download shows no prompt.
     */
    @Test
    public void ratePromptAfterDownloadsUntilRated() throws Exception {
        app = TestHost.setUp();
        File site = tmp.newFolder("site");
        SiteServer.putUser(site, "alice.sun", 4242, "Alice Sun", false, SiteServer.jpeg(32, 32, 0x3366cc));
        // Two posts by the same user with different times and colours, so the two downloads are
        // different files.
        SiteServer.putPost(site, "CqPhoto1", "alice.sun", "Morning", 1700000000L, "1.jpg", SiteServer.jpeg(64, 48, 0xffaa00));
        SiteServer.putPost(site, "CqPhoto2", "alice.sun", "Evening", 1700000100L, "1.jpg", SiteServer.jpeg(64, 48, 0x00aaff));
        SiteServer.start(site);
        try {
            download("CqPhoto1");
            android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull("rate prompt after the download", prompt);
            assertTrue(prompt.isShowing());
            prompt.dismiss();
            // Cleared so the null check below sees only dialogs from the second download.
            ShadowAlertDialog.reset();

            AppPreferencesManager.setDownloadCompleteCount(app, 4); // the rate row shows after four good downloads
            MainActivity activity = openSettings();
            click(activity, R.string.key_rate_app); // rated from Settings: the prompt stops
            // Pops the market intent the rate row started, so it stays out of the queue read by
            // download.
            shadowOf(app).getNextStartedActivity();

            download("CqPhoto2");
            assertNull("no rate prompt once rated", ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            SiteServer.stop();
        }
    }

    // ---- helpers ----

    /** Pastes a post link on Home, taps Download, follows to the Downloading screen and waits past the Congrats screen. */
    private void download(String shortcode) throws Exception {
        // Builds its own MainActivity, separate from the main field, so download works whether or
        // not Settings was opened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etInput)).setText("https://www.instagram.com/p/" + shortcode + "/");
        main.findViewById(R.id.btnDownload).performClick();
        // Robolectric only records the start, so the DownloadingActivity is built from that
        // recorded intent.
        Intent intent = started(DownloadingActivity.class);
        DownloadingActivity downloading = Robolectric.buildActivity(DownloadingActivity.class, intent).setup().get();
        // The Congrats fragment is set and has a view only once the download has finished.
        runUntil("the Congrats screen", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the Congrats screen's rate check runs after 3 s
    }

    /** Runs the main looper, letting its clock pass as a user waits, while the app's other threads work. */
    private static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 20 s of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before idling, so a condition that already holds returns
        // without running the looper; TestHost.waitFor idles first.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each pass moves the looper clock 100 ms, so delayed tasks fire as a user's wait
            // would pass, and the 20 ms sleep lets the network threads work.
            idle();
            Thread.sleep(20);
        }
    }

    private MainActivity openSettings() {
        if (app == null) app = TestHost.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = main.get();
        idle();
        activity.findViewById(R.id.navigation_settings).performClick();
        idle();
        // Empty body: the loop just pops queued intents until none are left.
        while (shadowOf(app).getNextStartedActivity() != null) { } // what the main screen started on its own
        return activity;
    }

    private static void idle() {
        // Runs tasks due within the next 100 ms of the looper clock, unlike UpgradeTest's idle,
        // which runs only tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The Settings tab's own view (its login and profile card); other tabs reuse some of its view ids. */
    private static View card(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("4").getView();
    }

    private static PreferenceFragment prefs(MainActivity activity) {
        // The preference list lives in the settingsContainer inside the Settings tab.
        return (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** The row of the preference with this key, scrolled into view. */
    private static View row(MainActivity activity, int key) {
        RecyclerView list = prefs(activity).getListView();
        // The preference adapter answers with RecyclerView.NO_POSITION (-1) for a key it does not
        // show, such as a hidden row, so the assert below fails for hidden rows like rate before
        // four downloads.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(activity.getString(key));
        assertTrue("row shown: " + activity.getString(key), position >= 0);
        // Rows off screen have no view holder, so the list scrolls and lays out before the holder
        // is looked up.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row laid out: " + activity.getString(key), holder);
        return holder.itemView;
    }

    private static void click(MainActivity activity, int key) {
        // A tap on the row's item view is what triggers the preference's own click handling.
        row(activity, key).performClick();
        idle();
    }

    private Intent started(Class<?> cls) {
        // Each call pops one intent, so calls must follow the order in which the screens were
        // started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertNoNetworkToast() {
        assertEquals(app.getString(R.string.message_no_network_connection), ShadowToast.getTextOfLatestToast());
    }
}
