/*
 * Drives UpgradeActivity and the ways into it under Robolectric: MainActivity's menus, home switch
 * and Settings arrow, in-app messaging, the launcher and an offer deep link. Billing, Firestore
 * and in-app messaging are driven through their ForTest hooks: givePlans stocks three products,
 * setNextFlowPurchaseForTest decides what the next billing flow returns, and getDocumentsForTest
 * reads what the screen stored. setUp runs TestHost.setUp before each test, and most tests then
 * call laterOpen so the screen behaves as for a user who opened the app before. idle here runs
 * only tasks already due on the main looper; tests that need delayed tasks move the clock with
 * idleFor.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.FirebaseDeepLinkHandlerActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The upgrade screen: its sources, plans, billing flow, restore dialog, close/back and the offer deep link. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Set again by setUp before every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.setUp();
    }

    /**
     * With no products in the store, every entry point opens the upgrade screen with no plans, a
     * disabled Upgrade button and a visible spinner, each sending its own source.
     */
    @Test
    public void everySourceOpensUpgradeWithPlansOffWhileTheStoreHasNoProducts() {
        laterOpen();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = main.get();
        idle();
        // Drops what MainActivity started on its own, so the next pop is the upgrade intent.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(activity).clickMenuItem(R.id.action_upgrade_icon);
        assertUpgradeOpened(R.string.upgrade_source_toolbar_upgrade_icon);

        // For an unpaid user the home auto-download switch opens the upgrade screen instead of
        // turning on.
        activity.findViewById(R.id.inSituDownloadSwitch).performClick();
        idle();
        assertUpgradeOpened(R.string.upgrade_source_auto_download_home);

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        idle();
        activity.findViewById(R.id.ivWidgetUpgradeArrow).performClick();
        assertUpgradeOpened(R.string.upgrade_source_settings_upgrade_card);

        // Clicking an in-app message action that points to the upgrade path opens the screen with
        // the in-app messaging source.
        FirebaseInAppMessaging.getInstance().clickForTest(new InAppMessage(), new Action("https://localhost/upgrade"));
        assertUpgradeOpened(R.string.source_in_app_messaging);
    }

    /**
     * With products in the store, the three plans show their lines and the first is selected; a
     * flow that returns no purchase leaves the screen open, shows no toast, leaves the user unpaid
     * and stores no record.
     */
    @Test
    public void plansShowTheirPricesAndACancelledFlowLeavesTheUserUnpaid() throws Exception {
        laterOpen();
        givePlans();
        UpgradeActivity upgrade = startUpgrade(upgradeIntent(R.string.upgrade_source_menu_upgrade));

        assertTrue(upgrade.findViewById(R.id.btnUpgrade).isEnabled());
        RecyclerView plans = upgrade.findViewById(R.id.rvPurchaseItems);
        assertEquals(3, plans.getAdapter().getItemCount());
        assertPlan(plans, 0, "Weekly - $1.99", "$1.99 billed every week, cancel anytime");
        // The figures are consistent with $19.99 / 52 ≈ $0.38 per week and 1 − 19.99 / (1.99 × 52)
        // ≈ 0.81 saved against paying weekly.
        assertPlan(plans, 1, "Yearly", "Only $0.38 / week, save 81%");
        assertPlan(plans, 2, "Lifetime - $29.99", "Pay once, premium forever");
        assertEquals("premium_weekly", upgrade.selectedSku.getSku());

        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("premium_yearly", upgrade.selectedSku.getSku());
        // No purchase was queued with setNextFlowPurchaseForTest, so the flow ends without one, as
        // a cancel would.
        upgrade.findViewById(R.id.btnUpgrade).performClick();
        idle();

        assertEquals("premium_yearly", upgrade.purchasedSku.getSku());
        assertFalse(upgrade.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(AppPreferencesManager.isPs(app));
        assertTrue(FirebaseFirestore.getInstance().getDocumentsForTest("purchases_other").isEmpty());
    }

    /**
     * A returned purchase is acknowledged, thanked with a toast and stored in the purchases
     * collection with its sku, price and JSON, and the screen closes; on returning, MainActivity
     * sees a paid user with the gated features on.
     */
    @Test
    public void aPurchaseIsAcknowledgedStoredAndUnlocksTheGatedFeatures() throws Exception {
        laterOpen();
        givePlans();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main.get()).clickMenuItem(R.id.action_upgrade);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Pausing and stopping MainActivity as the upgrade screen covers it lets restart and
        // resume below run its return path.
        main.pause().stop();
        UpgradeActivity upgrade = startUpgrade(intent);
        int recordsBefore = FirebaseFirestore.getInstance().getDocumentsForTest("purchases").size();

        Purchase purchase = purchase("premium_yearly", "token-yearly");
        BillingClient.setNextFlowPurchaseForTest(purchase);
        RecyclerView plans = upgrade.findViewById(R.id.rvPurchaseItems);
        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        upgrade.findViewById(R.id.btnUpgrade).performClick();
        idle();

        assertTrue(purchase.isAcknowledged());
        assertEquals("Thanks for your support!", ShadowToast.getTextOfLatestToast());
        assertTrue(upgrade.isFinishing());
        List<Map<String, Object>> records = FirebaseFirestore.getInstance().getDocumentsForTest("purchases");
        assertEquals(recordsBefore + 1, records.size());
        Map<String, Object> record = records.get(records.size() - 1);
        assertEquals("premium_yearly", record.get(app.getString(R.string.event_key_sku)));
        // $19.99 is the yearly price given in givePlans.
        assertEquals("$19.99", record.get(app.getString(R.string.field_name_price)));
        assertEquals(purchase.getOriginalJson(), record.get(app.getString(R.string.field_name_json)));

        // The paid state and gated features are checked only after MainActivity resumes.
        main.restart().resume();
        idle();
        assertTrue(AppPreferencesManager.isPs(app));
        assertTrue(AppPreferencesManager.isQuickRepost(app));
        assertTrue(AppPreferencesManager.isInSituDownload(app));
    }

    /**
     * The restore dialog stores the trimmed email as a new document in restore_purchases, shows a
     * processing toast and, after the looper clock moves 7 s, a failure toast.
     */
    @Test
    public void restorePurchasesStoresTheEmailAndShowsTheMessages() {
        laterOpen();
        UpgradeActivity upgrade = startUpgrade(upgradeIntent(R.string.upgrade_source_menu_upgrade));

        upgrade.findViewById(R.id.tvRestorePurchases).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restore purchases", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText)).setText(" user@example.com ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<Map<String, Object>> docs = FirebaseFirestore.getInstance().getDocumentsForTest("restore_purchases");
        assertEquals("user@example.com", docs.get(docs.size() - 1).get("content"));
        assertEquals("Processing…", ShadowToast.getTextOfLatestToast());
        // Plain idle would not fire the delayed toast; idleFor moves the looper clock forward 7 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("Something went wrong. Please contact our support team.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Back from a launcher open and close from quick repost both start MainActivity; close and
     * back from a menu only finish the screen.
     */
    @Test
    public void closeAndBackGoToMainActivityOnlyWhereTheCodeSays() {
        // First open (the launcher's MAIN intent): back opens MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, UpgradeActivity.class);
        // The launcher intent carries no source extra.
        UpgradeActivity firstOpen = startUpgrade(launcher);
        firstOpen.onBackPressed();
        assertTrue(firstOpen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // From quick repost: close returns to MainActivity on top of its task.
        UpgradeActivity fromQuickRepost = startUpgrade(upgradeIntent(R.string.upgrade_source_quick_repost_activity));
        fromQuickRepost.findViewById(R.id.ivClose).performClick();
        assertTrue(fromQuickRepost.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Compares the whole flag set, so any extra flag on the return intent fails.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

        // From a menu: close and back only close the screen.
        UpgradeActivity fromMenu = startUpgrade(upgradeIntent(R.string.upgrade_source_menu_upgrade));
        fromMenu.findViewById(R.id.ivClose).performClick();
        UpgradeActivity fromMenu2 = startUpgrade(upgradeIntent(R.string.upgrade_source_menu_upgrade));
        fromMenu2.onBackPressed();
        assertTrue(fromMenu.isFinishing());
        assertTrue(fromMenu2.isFinishing());
        // One null check covers both menu screens, as neither started anything.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The offer link resolves to FirebaseDeepLinkHandlerActivity, which forwards to the running
     * MainActivity; that opens the upgrade screen with the offer's sku and type, and with plans in
     * the store the screen selects the offer and runs its flow without a tap.
     */
    @Test
    public void offerDeepLinkOpensUpgradeWithTheOfferAndLaunchesItsFlow() throws Exception {
        laterOpen();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        shadowOf(app).clearNextStartedActivities();

        // A tap on the link: Android resolves the VIEW intent through the manifest.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(offerLink("premium_lifetime", "inapp")))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        // Resolved against the manifest's intent filters, as a tap on the link would be.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(FirebaseDeepLinkHandlerActivity.class.getName(), found.get(0).activityInfo.name);
        view.setClassName(app, found.get(0).activityInfo.name);
        Activity handler = Robolectric.buildActivity(FirebaseDeepLinkHandlerActivity.class, view).setup().get();
        // The handler finishes right after forwarding the link to MainActivity.
        assertTrue(handler.isFinishing());
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        main.newIntent(toMain); // MainActivity is singleTask and running
        idle();

        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(app.getString(R.string.upgrade_source_offer_deep_link), offer.getStringExtra("source"));
        assertEquals("premium_lifetime", offer.getStringExtra("sku"));
        assertEquals("inapp", offer.getStringExtra("type"));

        // With the plans in the store, the screen starts the offer's flow once they are shown.
        givePlans();
        Purchase purchase = purchase("premium_lifetime", "token-offer");
        BillingClient.setNextFlowPurchaseForTest(purchase);
        UpgradeActivity upgrade = startUpgrade(offer);
        assertEquals("premium_lifetime", upgrade.selectedSku.getSku());
        assertTrue(purchase.isAcknowledged());
        assertEquals("Thanks for your support!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An offer for a sku the store lacks does not close the screen or run a flow: the plans stay,
     * Upgrade is enabled and the user stays unpaid.
     */
    @Test
    public void anOfferOfAProductTheStoreDoesNotKnowLeavesThePlansOnScreen() throws Exception {
        laterOpen();
        givePlans();
        UpgradeActivity upgrade = startUpgrade(upgradeIntent(R.string.upgrade_source_offer_deep_link)
                .putExtra("sku", "premium_retired").putExtra("type", "inapp"));
        assertFalse(upgrade.isFinishing());
        assertTrue(upgrade.findViewById(R.id.btnUpgrade).isEnabled());
        assertFalse(AppPreferencesManager.isPs(app));
    }

    // ---- helpers ----

    /** A user who has opened the app before (the first-open time the upgrade screen writes on first open). */
    private void laterOpen() {
        // A first open 60 s in the past makes this count as a later open.
        AppPreferencesManager.setFirstOpen(app, System.currentTimeMillis() - 60_000);
    }

    private Intent upgradeIntent(int source) {
        return new Intent(app, UpgradeActivity.class).putExtra("source", app.getString(source));
    }

    private UpgradeActivity startUpgrade(Intent intent) {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().visible().get();
        idle();
        return upgrade;
    }

    /** The next activity started is the upgrade screen with this source; it opens with no plans and Upgrade off. */
    private void assertUpgradeOpened(int source) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(source), intent.getStringExtra("source"));
        UpgradeActivity upgrade = startUpgrade(intent);
        assertEquals(app.getString(source), upgrade.source);
        assertFalse(upgrade.findViewById(R.id.btnUpgrade).isEnabled());
        assertEquals(0, ((RecyclerView) upgrade.findViewById(R.id.rvPurchaseItems)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.progressBar).getVisibility());
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Two subscriptions and one one-time product; price_amount_micros is the price times
     * 1,000,000, e.g. 1990000 for $1.99.
     */
    private static void givePlans() throws Exception {
        BillingClient.addSkuDetailsForTest(new SkuDetails("{\"productId\":\"premium_weekly\",\"type\":\"subs\",\"price\":\"$1.99\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}"));
        BillingClient.addSkuDetailsForTest(new SkuDetails("{\"productId\":\"premium_yearly\",\"type\":\"subs\",\"price\":\"$19.99\","
                + "\"price_amount_micros\":19990000,\"price_currency_code\":\"USD\"}"));
        BillingClient.addSkuDetailsForTest(new SkuDetails("{\"productId\":\"premium_lifetime\",\"type\":\"inapp\",\"price\":\"$29.99\","
                + "\"price_amount_micros\":29990000,\"price_currency_code\":\"USD\"}"));
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        // The token tells purchases apart and purchaseTime is set to now.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"purchaseState\":1}");
    }

    private static void assertPlan(RecyclerView plans, int position, String line1, String line2) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, which would fail
        // here with a NullPointerException.
        View row = plans.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(line1, ((TextView) row.findViewById(R.id.tvLine1)).getText().toString());
        assertEquals(line2, ((TextView) row.findViewById(R.id.tvLine2)).getText().toString());
    }

    /**
     * An offer link as MainActivity.handleOfferDeepLink reads it: "p=" carries "sku,type,end time" in Base64,
     * reversed, with three filler characters after the first three and before the last three.
     */
    private static String offerLink(String sku, String type) throws Exception {
        // The end time is one day (86,400,000 ms) ahead, so the offer has not expired when it is
        // read.
        String data = sku + "," + type + "," + (System.currentTimeMillis() + 86_400_000L);
        // NO_WRAP keeps line breaks out of the encoded text.
        String b = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Filler goes after the first three and before the last three characters, e.g. "ABCDEFGHI"
        // becomes "ABCxxxDEFxxxGHI", then reversed to "IHGxxxFEDxxxCBA".
        String padded = b.substring(0, 3) + "xxx" + b.substring(3, b.length() - 3) + "xxx" + b.substring(b.length() - 3);
        String p = new StringBuilder(padded).reverse().toString();
        // Base64 may contain "+", "/" and "=", so the value is URL-encoded to survive as a query
        // parameter.
        return "https://localhost/offer?p=" + URLEncoder.encode(p, "UTF-8");
    }

    private static void idle() {
        // Runs only tasks already due; the clock does not move, so delayed tasks wait for an
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
