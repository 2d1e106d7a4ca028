/*
 * Checks the dialogs MainActivity builds from Remote Config values. These are an update dialog
 * that opens the store and can be forced, an info dialog with its own link and a one-shot mode,
 * and an offer dialog that redirects to UpgradeActivity or starts a purchase for its product.
 * set() writes values through FirebaseRemoteConfig's test hook and records each key. After every
 * test, those keys and the billing client's test data are cleared. start() brings MainActivity up
 * with the given values set after onCreate, and click() presses a dialog button and returns the
 * activity it started.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDialogsTest {
    /**
     * Keys written during the test, repeats included, so the after-test step can null each of
     * them.
     */
    private final List<String> setKeys = new ArrayList<>();
    private Application app;

    /**
     * Takes keys and values in alternating pairs, e.g. set("a", "1", "b", "2") writes two keys; an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private void set(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            FirebaseRemoteConfig.getInstance().setValueForTest(keysAndValues[i], keysAndValues[i + 1]);
            setKeys.add(keysAndValues[i]);
        }
    }

    @Before
    public void setUp() {
        app = TestHost.setUp();
    }

    @After
    public void resetStandIns() {
        for (String key : setKeys) FirebaseRemoteConfig.getInstance().setValueForTest(key, null);
        BillingClient.clearForTest();
    }

    /** Starts MainActivity; the given values arrive with its Remote Config fetch. */
    private MainActivity start(String... fetchedKeysAndValues) {
        // create() runs before the values are written, so onCreate sees only values set earlier;
        // later lifecycle steps see these too.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        set(fetchedKeysAndValues);
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the activities started so far, so click() reports only what a dialog button
        // starts.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /**
     * Fails unless the latest dialog exists and is still showing.
     */
    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateDialog_optionalOpensStore_forcedStaysOpen() {
        // With no values set, only the defaults apply.
        start();
        assertNull("the defaults ask for no dialog", ShadowDialog.getLatestDialog());

        set("show_update_dialog", "true", "update_dialog_title", "Update available",
                "update_dialog_message", "New version\\nwith fixes",
                "update_dialog_positive_button_text", "Update", "update_dialog_negative_button_text", "Later");
        // The update values set above stay in place for the rest of this test. The message's
        // backslash-n pair, written in Java as \\n, must show as a real line break.
        MainActivity main = start();
        AlertDialog dialog = shownDialog();
        assertEquals("Update available", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("New version\nwith fixes", text(dialog, android.R.id.message));
        Intent store = click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the store page for this package through a market uri.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        set("force_update", "true");
        // force_update is added on top of the update values still set, so the same dialog returns
        // in forced form.
        start();
        dialog = shownDialog();
        // Back does not dismiss a forced dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // The positive button still opens the store but leaves the forced dialog open.
        store = click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue("a forced update can't be dismissed", dialog.isShowing());
    }

    @Test
    public void infoDialog_buttonOpensItsLink_oneShotShowsOnce() {
        set("show_info_dialog", "true", "info_dialog_one_shot", "true", "info_dialog_title", "News",
                "info_dialog_message", "Something new", "info_dialog_positive_button_text", "Read",
                "info_dialog_positive_button_url", "https://example.test/news",
                "info_dialog_negative_button_text", "Close");
        // All info values are set before the first start.
        start();
        AlertDialog dialog = shownDialog();
        assertEquals("News", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens info_dialog_positive_button_url.
        Intent link = click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.test/news", link.getDataString());

        // Forgets the first dialog, so the null below refers only to the second start.
        ShadowDialog.reset();
        start();
        assertNull("one shot: not shown again", ShadowDialog.getLatestDialog());
    }

    @Test
    public void offerDialog_redirectsToUpgrade_orOffersItsProduct() throws Exception {
        // No offer_dialog_sku is given, so the positive button redirects to UpgradeActivity with
        // the offer-dialog redirect source.
        start("show_offer_dialog", "true", "offer_dialog_id", "offer-1", "offer_dialog_title", "Half price",
                "offer_dialog_positive_button_text", "See offer");
        AlertDialog dialog = shownDialog();
        assertEquals("Half price", text(dialog, androidx.appcompat.R.id.alertTitle));
        Intent upgrade = click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(app.getString(R.string.upgrade_source_offer_dialog_redirect), upgrade.getStringExtra("source"));

        ShadowDialog.reset();
        // Product details for offer_sku are registered with the billing client before the second
        // start.
        BillingClient.addSkuDetailsForTest(new SkuDetails("{\"productId\":\"offer_sku\",\"type\":\"subs\",\"price\":\"$1.00\","
                + "\"price_amount_micros\":1000000,\"price_currency_code\":\"USD\"}"));
        // show_offer_dialog and the title are still set from the first start; this start adds a
        // new id, offer-2, and names the product and its type.
        MainActivity main = start("offer_dialog_id", "offer-2", "offer_dialog_sku", "offer_sku", "offer_dialog_sku_type", "subs");
        dialog = shownDialog();
        // Before any button is pressed, the activity already holds the details fetched for
        // offer_sku.
        assertEquals("offer_sku", main.pendingSkuDetails.getSku());
        // Pressing the positive button starts no activity; the billing purchase flow is launched
        // instead.
        assertNull(click(dialog, AlertDialog.BUTTON_POSITIVE));
        assertTrue(main.purchaseFlowLaunched);
        // The stand-in's flow answers USER_CANCELED: nothing is bought.
        assertFalse(AppPreferencesManager.isPs(main));
    }
}
