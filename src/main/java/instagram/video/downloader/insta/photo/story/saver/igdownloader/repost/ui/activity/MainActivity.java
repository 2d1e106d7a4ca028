/*
 * Hosts the main screen, a toolbar over five bottom-navigation tabs, and wires billing, remote
 * config, dynamic links and the app's pop-up dialogs around it. onCreate builds the billing client
 * and starts its connection, adds the home fragment and then fetches remote config, whose
 * completion listener decides whether the update, info and offer dialogs appear. Billing results
 * flow from PurchasesUpdatedHandler and BillingSetupListener into handlePurchase and
 * handleExistingPurchase, which acknowledge purchases, while PurchaseStateObserver switches
 * premium preferences and their AppLiveData mirrors on or off. New intents with data go to
 * Firebase Dynamic Links, where one listener reads an offer link and another starts a post
 * download. Callbacks share lifecycle flags such as isResumed, purchaseFlowLaunched and
 * reconnectScheduled, so their order of updates matters.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.AccountsContainerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadContainerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.GalleryFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.HomeFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.SettingContainerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AdSizeHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AnalyticsHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UpgradeClickListener;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UiStyleHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PurchaseChecker;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Shown by showTab on every tab except index 3 (gallery), where it is set to GONE.
     */
    private Toolbar toolbar;
    /**
     * The only visible title, because onCreate turns off the action bar's own title; showTab
     * writes tabTitles[tabIndex] into it after each successful commit.
     */
    private TextView titleView;
    /**
     * Assigned only in onPrepareOptionsMenu, so it stays null until the menu is first prepared;
     * each billing callback checks for null before changing its visibility.
     */
    public MenuItem upgradeMenuItem;
    private MenuItem openInstagramIconItem;

    /**
     * Built once in onCreate with PurchasesUpdatedHandler as its listener and ended in onDestroy
     * only if it reports ready.
     */
    public BillingClient billingClient;
    /**
     * Kept so that every reconnect reuses the same setup listener; scheduleBillingReconnect
     * returns at once while this is still null.
     */
    public BillingClientStateListener billingStateListener;
    /**
     * Assigned in onCreate only after the billing connection has been started; every dialog built
     * from config reads its text from this instance.
     */
    public FirebaseRemoteConfig remoteConfig;
    public FirebaseAnalytics analytics;

    public BottomNavigationView bottomNavigation;

    /**
     * One slot per tab: 0 home, 1 downloads, 2 accounts, 3 gallery, 4 settings. Slots are filled
     * either by onAttachFragment when the fragment manager re-attaches fragments, or lazily by
     * showTab, which tags each fragment with its slot index.
     */
    public Fragment[] fragments = new Fragment[5];
    /**
     * Filled in onCreate in the same 0–4 order as the fragments slots, so one index selects both a
     * fragment and its title.
     */
    private String[] tabTitles;
    /**
     * Set by NavigationSelectListener; onBackPressed reads it so that any tab other than 0 goes
     * back to home before exit is considered.
     */
    public int currentTab = 0;


    /**
     * Points at the activity itself; inner classes reach it as MainActivity.this.context wherever
     * a Context is needed.
     */
    public Context context = this;

    /**
     * Captured in onStop. If write permission was missing then and is granted by onRestart, media
     * are refreshed once and the flag is cleared.
     */
    private boolean storagePermissionMissingAtStop = false;

    // Store SKU details for direct purchase from dialog
    public SkuDetails pendingSkuDetails;



    /**
     * Rebinds fragments the fragment manager attaches, such as those restored in super.onCreate,
     * to their slots so showTab doesn't add a second copy. Each slot is taken only while it is
     * still empty, so the first matching fragment wins.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        if (fragments[0] == null && fragment instanceof HomeFragment) {
            fragments[0] = fragment;
        }
        // The downloads slot also requires tag "1", the tag showTab gives it, so a
        // DownloadContainerFragment added under any other tag is not taken as the downloads tab.
        if (fragments[1] == null && fragment instanceof DownloadContainerFragment && fragment.getTag() != null && fragment.getTag().equals("1")) {
            fragments[1] = fragment;
        }
        if (fragments[2] == null && fragment instanceof AccountsContainerFragment) {
            fragments[2] = fragment;
        }
        if (fragments[3] == null && fragment instanceof GalleryFragment) {
            fragments[3] = fragment;
        }
        if (fragments[4] == null && fragment instanceof SettingContainerFragment) {
            fragments[4] = fragment;
        }
    }

    /**
     * Added to the purchase-complete event when an acknowledgement succeeds;
     * OfferPurchaseClickListener sets it just before launching billing. It starts empty, not null.
     */
    public String purchaseSource = "";
    /**
     * Cleared by onPause and onStop and set by onResume; while false, PurchasesUpdatedHandler
     * skips every purchase unless purchaseFlowLaunched is set.
     */
    public boolean isResumed = true;
    // Set when the billing flow is launched from the offer dialog
    public boolean purchaseFlowLaunched = false;

    /**
     * Read from the launch intent only when the first_open_upgrade extra is present; a false value
     * leaves the preferences untouched.
     */
    private boolean openedWithUpgrade = false;
    /**
     * Registered in onCreate and removed in onDestroy by this same reference, so the field must
     * not be replaced between those two calls.
     */
    private UpgradeClickListener upgradeClickListener;

    /**
     * Marks a first back press on the home tab; a second press within 5000 ms of lastBackPressTime
     * exits.
     */
    private boolean backPressedOnce = false;
    /**
     * Updated after every back press handled on the home tab, in milliseconds from
     * System.currentTimeMillis.
     */
    private long lastBackPressTime = 0;

    /**
     * The current info_id and offer_dialog_id are read before fetchAndActivate may replace them
     * and are handed to RemoteConfigFetchListener, which compares them with the new values to spot
     * a changed dialog id. On failure FetchFailureListener does nothing, so no dialog appears and
     * no retry is made.
     */
    private void fetchRemoteConfig() {
        final String cachedInfoId = remoteConfig.getString("info_id");
        final String cachedOfferId = remoteConfig.getString("offer_dialog_id");
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new RemoteConfigFetchListener(cachedInfoId, cachedOfferId))
                .addOnFailureListener(new FetchFailureListener(this));
    }

    /**
     * Shared by the three info dialog button listeners. A button with text but no URL and no app
     * id just dismisses. Otherwise the URL is opened (a missing handler activity is ignored) and,
     * independently, the store page for the app id, so a button with both opens both.
     */
    public void handleInfoDialogButton(String cachedButtonText, String cachedButtonUrl, String cachedButtonAppId, DialogInterface dialog) {
        // Example: text "OK", url "", app id "" dismisses only; text "OK", url set, app id ""
        // opens the link and skips the store.
        if (!cachedButtonText.isEmpty() && cachedButtonUrl.isEmpty() && cachedButtonAppId.isEmpty()) {
            dialog.dismiss();
        } else {
            if (!cachedButtonUrl.isEmpty()) {
                try {
                    AppFeedbackHelper.openLink(this.context, cachedButtonUrl);
                } catch (ActivityNotFoundException ignored) { }
            }
            if (!cachedButtonAppId.isEmpty()) {
                AppFeedbackHelper.openPlayStore(this.context, cachedButtonAppId);
            }
        }
    }

    /**
     * Ensures that only one delayed reconnect is pending at a time; BillingReconnectRunnable
     * clears it after it calls startConnection.
     */
    public boolean reconnectScheduled = false;
    /**
     * BillingReconnectRunnable reconnects only while this is below 5.
     */
    public int reconnectAttempts = 0;

    /**
     * Step order matters here: the layout comes before the toolbar lookups, analytics before the
     * billing connection whose callbacks log events, and remote config settings and defaults
     * before fetchRemoteConfig reads from the config.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // Replace ActionBar with Toolbar
        toolbar = findViewById(R.id.toolbar);
        // Initialize toolbar title view
        titleView = toolbar.findViewById(R.id.tvToolbarTitle);
        // The asset path of the bold font is kept in a string resource and loaded from the app's
        // assets.
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_bold)));
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this.context);
        analytics.logEvent(getString(R.string.source_main_activity), null);

        // When launched with first_open_upgrade set to true, three premium preferences and their
        // LiveData mirrors are switched on at once. If the checker returns something other than 1,
        // BillingSetupListener later turns in-situ download and quick repost off again, but it
        // leaves repost-multiple as it was set here.
        if (getIntent() != null && getIntent().hasExtra("first_open_upgrade")) {
            openedWithUpgrade = getIntent().getBooleanExtra("first_open_upgrade", false);
            if (openedWithUpgrade) {
                AppPreferencesManager.setInSituDownload(this.context, true);
                AppLiveData.getInSituDownload().setValue(true);
                AppPreferencesManager.setQuickRepost(this.context, true);
                AppLiveData.getQuickRepost().setValue(true);
                AppPreferencesManager.setRepostMultiple(this.context, true);
                AppLiveData.getRepostMultiple().setValue(true);
            }
        }

        // Handles the launch intent; intents that arrive later go through onNewIntent.
        handleNotificationIntent(getIntent());

        // Purchases made through launchBillingFlow come back through this handler, not through a
        // return value.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedHandler();
        // The billing library requires enablePendingPurchases before build; it also lets PENDING
        // purchases reach handlePurchase.
        billingClient = BillingClient.newBuilder(this.context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingStateListener = new BillingSetupListener();
        // The result arrives asynchronously in BillingSetupListener, which both handles the first
        // connection and every later reconnect.
        billingClient.startConnection(billingStateListener);

        bottomNavigation = findViewById(R.id.nav_view);
        // Localized tab titles
        tabTitles = new String[]{
                getString(R.string.title_home),
                getString(R.string.title_downloads),
                getString(R.string.title_accounts),
                getString(R.string.title_gallery),
                getString(R.string.title_settings)
        };
        // Hide action bar title; the toolbar has its own title view
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Home's title is set before any tab is selected, because the posted home selection only
        // runs after onCreate returns.
        titleView.setText(tabTitles[0]);
        toolbar.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The slot is filled here only when onAttachFragment already ran during super.onCreate
        // while state was being restored; otherwise a new HomeFragment is added under tag "0".
        if (fragments[0] == null || !(fragments[0] instanceof HomeFragment)) {
            fragments[0] = new HomeFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container,fragments[0],"0");
            transaction.commit();
        }

        bottomNavigation.setOnNavigationItemSelectedListener(new NavigationSelectListener(fragmentManager));
        // Posted so that it runs after onCreate; the select listener then calls showTab(0), which
        // hides every other slot and shows home.
        bottomNavigation.post(new SelectHomeRunnable());
        bottomNavigation.setOnNavigationItemReselectedListener(new NavigationReselectListener());

        // Apply bold to bottom navigation labels
        UiStyleHelper.applyTypefaceRecursively(bottomNavigation, UiStyleHelper.getBoldTypeface(this.context));

        AppLiveData.getProgress().observe(this, new IntegerObserver(this));

        // Initialize Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // 7200 s is two hours between network fetches; fetchAndActivate calls inside that window
        // use cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(7200L)
                .build();
        // Applied asynchronously; the fetch below is issued without waiting for it.
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Set default Remote Config parameter values
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch Remote Config
        fetchRemoteConfig();

        // Deferred banner ad loading
        getWindow().getDecorView().post(new DeferredCheckRunnable(AppPreferencesManager.isPs(context)));

        // Subscribe to in-app messaging click listener
        upgradeClickListener = new UpgradeClickListener(this);
        // Removed again in onDestroy with the same instance.
        FirebaseInAppMessaging.getInstance().addClickListener(upgradeClickListener);


    }

    /**
     * Cancels the notification whose id is in the nid extra, defaulting to 0, only when the source
     * extra equals the notification source string.
     */
    private void handleNotificationIntent (Intent intent) {
        if (intent.hasExtra("source") && intent.getStringExtra("source").equals(getString(R.string.source_notification)))
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("nid", 0));
    }

    /**
     * Only a PURCHASED purchase that is not yet acknowledged gets acknowledged; an acknowledged
     * one does nothing. PENDING purchases get a toast and an event, and UNSPECIFIED_STATE
     * purchases only an event.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                // Acknowledgement is asynchronous; its result, success or failure, is handled in
                // AcknowledgeResponseListener.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgeResponseListener(purchase));
            }
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            showPurchasePendingToast(purchase);
            analytics.logEvent(getString(R.string.event_purchase_pending), null);
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            analytics.logEvent(getString(R.string.event_purchase_unspecified_state), null);
        }
    }

    /**
     * Holds the purchase so that the result callback can report its product id.
     */
    private class AcknowledgeResponseListener implements AcknowledgePurchaseResponseListener {
        final Purchase purchase;

        AcknowledgeResponseListener(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            // Success case
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Setting Visible to true fires each registered PurchaseStateObserver, which
                // checks purchases again and may turn premium features on.
                AppLiveData.getVisible().setValue(true);
                Toast.makeText(context, getString(R.string.message_thanks_for_your_support), Toast.LENGTH_LONG).show();

                Bundle bundle = new Bundle();
                // Only the first product id is reported, so a purchase holding several products
                // logs just that one.
                bundle.putString(getString(R.string.event_key_sku), purchase.getProducts().get(0));
                if (purchaseSource != null) {
                    bundle.putString(getString(R.string.event_key_source), purchaseSource);
                }
                // Report where the purchase was initiated
                bundle.putString(
                        getString(R.string.event_key_position),
                        getString(R.string.event_main_activity)
                );

                // Time elapsed before purchase
                long diff = System.currentTimeMillis() - AppPreferencesManager.getFirstOpen(MainActivity.this.context);
                // Integer division truncates toward zero. Example: diff 5,400,000 ms (90 min)
                // gives minutes 90, reported as ">60", hours 1 and days 0. A first-open time up to
                // 59,999 ms in the future still truncates minutes to 0; a later one gives a
                // negative value and that key is skipped.
                long timeMinutes = diff / (60 * 1000);
                long timeHours = diff / (60 * 60 * 1000);
                // 24·60·60·1000 = 86,400,000 fits in an int, so the product does not overflow
                // before the long division.
                long timeDays = diff / (24 * 60 * 60 * 1000);
                // Minutes are capped in the report at ">60" and hours at ">72"; days are reported
                // uncapped.
                if (timeMinutes >= 0) {
                    String timeMinutesString = (timeMinutes > 60) ? ">60" : String.valueOf(timeMinutes);
                    bundle.putString(getString(R.string.event_key_purchase_interval_minutes), timeMinutesString);
                }
                if (timeHours >= 0) {
                    String timeHoursString = (timeHours > 72) ? ">72" : String.valueOf(timeHours);
                    bundle.putString(getString(R.string.event_key_purchase_interval_hours), timeHoursString);
                }
                if (timeDays >= 0) {
                    bundle.putString(getString(R.string.event_key_purchase_interval_days), String.valueOf(timeDays));
                }
                analytics.logEvent(getString(R.string.event_purchase_complete), bundle);
            }

            // Logged after every acknowledgement whatever its result, with the response code
            // turned into readable text by PurchaseChecker.
            Bundle responseBundle = new Bundle();
            responseBundle.putString(
                    getString(R.string.event_billing_param_response_code),
                    PurchaseChecker.mapResponseCodeToString(billingResult.getResponseCode(), MainActivity.this.context)
            );
            analytics.logEvent(getString(R.string.event_acknowledge_purchase), responseBundle);
        }
    }

    private void showPurchasePendingToast(Purchase purchase) {
        Toast.makeText(this.context, getString(R.string.message_purchase_pending), Toast.LENGTH_LONG).show();
    }

    // Handle purchase updates
    public void handlePurchaseUpdate(Purchase purchase) {
        handlePurchase(purchase);
    }


    // Handles purchases found when billing setup finishes
    public void handleExistingPurchase(Purchase purchase) {
        // Unlike handlePurchase, a pending purchase found at setup uses its own event and message,
        // and a PURCHASED one is passed on only if it is still unacknowledged, so purchases
        // already handled cause no new events.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Purchase is pending
            analytics.logEvent(getString(R.string.event_purchase_pending_on_setup_finished), null);
            Toast.makeText(this.context, getString(R.string.message_purchase_pending_on_setup_finished), Toast.LENGTH_LONG).show();
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // This event is logged after handing the purchase on, whatever the later
            // acknowledgement result is.
            if (!purchase.isAcknowledged()) {
                handlePurchaseUpdate(purchase);
                analytics.logEvent(getString(R.string.event_purchase_not_acknowledged_on_setup_finished), null);
            }
        }
    }

    /**
     * A SERVICE_DISCONNECTED result schedules a quick reconnect of 300 ms; every other code except
     * OK, such as a user cancel, is ignored.
     */
    private class PurchasesUpdatedHandler implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            int response = billingResult.getResponseCode();

            // The false argument selects the short 300 ms delay in scheduleBillingReconnect.
            if (response == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                scheduleBillingReconnect(false);
            } else if (response == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // While the activity is not resumed, every purchase is skipped unless the
                        // flow was launched from the offer dialog; a skipped purchase stays
                        // unacknowledged until a later setup query picks it up through
                        // handleExistingPurchase.
                        if (!isResumed && !purchaseFlowLaunched) continue;
                        handlePurchaseUpdate(purchase);
                    }
                }
            }
        }
    }

    /**
     * onBillingSetupFinished runs after each connection attempt, including reconnects, whether it
     * succeeded or not.
     */
    private class BillingSetupListener implements BillingClientStateListener {

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            boolean hasInstantVersion = false;
            // Purchases are checked before the response code, so this part runs even when setup
            // failed.
            int purchaseState = PurchaseChecker.checkPurchases(billingClient, context);
            if (purchaseState == 1)
                hasInstantVersion = true;
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setVisible(!hasInstantVersion);
            }

            // Turns in-situ download and quick repost off whenever the checker result is not 1;
            // repost-multiple is not touched here.
            if (AppPreferencesManager.isInSituDownload(context) && !hasInstantVersion) {
                AppPreferencesManager.setInSituDownload(MainActivity.this.context, false);
                AppLiveData.getInSituDownload().setValue(false);
            }
            if (AppPreferencesManager.isQuickRepost(context) && !hasInstantVersion) {
                AppPreferencesManager.setQuickRepost(MainActivity.this.context, false);
                AppLiveData.getQuickRepost().setValue(false);
            }

            // A new observer is added on every setup callback, each keeping the state seen at that
            // moment. It lives until the activity is destroyed, and if Visible already holds a
            // value it fires as soon as the activity is at least started.
            AppLiveData.getVisible().observe(MainActivity.this, new PurchaseStateObserver(purchaseState));

            // Subscriptions and one-time products are queried in two separate async calls, so
            // their handlers may run in either order and both feed handleExistingPurchase.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Query existing purchases after connection is ready
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                                if (purchases != null && !purchases.isEmpty()) {
                                    for (Purchase purchase : purchases) {
                                        handleExistingPurchase(purchase);
                                    }
                                }
                            }
                        }
                );

                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                                if (purchases != null && !purchases.isEmpty()) {
                                    for (Purchase purchase : purchases) {
                                        handleExistingPurchase(purchase);
                                    }
                                }
                            }
                        }
                );
            }
        }

        /**
         * The true argument gives the longer 3000 ms delay before reconnecting.
         */
        @Override
        public void onBillingServiceDisconnected() {
            scheduleBillingReconnect(true);
        }

        /**
         * Compares a fresh checker result with the one captured at setup. From 2 to 1 it turns the
         * two premium flags on and hides upgrade; from 1 to 2 it turns them off and shows upgrade;
         * equal values change nothing. Example: setup saw 2, a purchase is acknowledged and
         * Visible is set, the checker now returns 1, so both flags turn on.
         */
        private class PurchaseStateObserver implements Observer<Boolean> {
            final int checkedPurchaseState;
            PurchaseStateObserver(int checkedPurchaseState) {
                this.checkedPurchaseState = checkedPurchaseState;
            }
            @Override
            public void onChanged(Boolean isVisible) {
                int newPurchaseState = PurchaseChecker.checkPurchases(billingClient, context);
                // A result of 3 leaves every flag and the menu item as they are.
                if (newPurchaseState == 3)
                    return;
                if (newPurchaseState == 1 && this.checkedPurchaseState == 2) {
                    AppPreferencesManager.setInSituDownload(MainActivity.this.context, true);
                    AppLiveData.getInSituDownload().setValue(true);
                    AppPreferencesManager.setQuickRepost(MainActivity.this.context, true);
                    AppLiveData.getQuickRepost().setValue(true);
                    if (upgradeMenuItem != null) {
                        upgradeMenuItem.setVisible(false);
                    }
                } else if (newPurchaseState == 2 && this.checkedPurchaseState == 1) {
                    AppPreferencesManager.setInSituDownload(MainActivity.this.context, false);
                    AppLiveData.getInSituDownload().setValue(false);
                    AppPreferencesManager.setQuickRepost(MainActivity.this.context, false);
                    AppLiveData.getQuickRepost().setValue(false);
                    if (upgradeMenuItem != null) {
                        upgradeMenuItem.setVisible(true);
                    }
                }
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Adds the fragment for tabIndex the first time it is needed, tagged with its index so
     * onAttachFragment can rebind it later. Then, in one transaction, every existing slot is
     * hidden and the chosen one shown, so tabs keep their state across switches. An index above 4
     * throws on the array access before any branch runs, so the else branch only ever sees 4.
     */
    public void showTab(FragmentManager fragmentManager, int tabIndex) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The new fragment is stored before the transaction commits, so a failed commit still
        // leaves it in the slot and it is not added again on the next call.
        if (fragments[tabIndex] == null) {
            if (tabIndex == 0) {
                fragments[tabIndex] = new HomeFragment();
            } else if (tabIndex == 1) {
                fragments[tabIndex] = DownloadContainerFragment.newInstance(null);
            } else if (tabIndex == 2) {
                fragments[tabIndex] = new AccountsContainerFragment();
            } else if (tabIndex == 3) {
                fragments[tabIndex] = new GalleryFragment();
            } else {
                fragments[tabIndex] = new SettingContainerFragment();
            }
            fragmentTransaction.add(R.id.container,fragments[tabIndex],String.valueOf(tabIndex));
        }
        // The target is hidden along with the others; show in the same transaction wins, so it
        // ends up visible.
        for (Fragment fragment : fragments) {
            if (fragment != null) fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.show(fragments[tabIndex]);
        // commit throws IllegalStateException once state has been saved; the error is recorded and
        // the title and toolbar stay as they were.
        try {
            fragmentTransaction.commit();
            // Update toolbar title
            titleView.setText(tabTitles[tabIndex]);
            // Hide toolbar on the Gallery tab; show on other tabs
            if (tabIndex == 3) {
                toolbar.setVisibility(View.GONE);
            } else {
                toolbar.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs each time the menu is prepared and refreshes upgradeMenuItem from it. The toolbar
     * upgrade icon, the overflow upgrade item and remove-ads are shown and enabled unless the
     * checker returns 1, and all hidden and disabled when it does.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem upgradeOverflowItem = menu.findItem(R.id.action_upgrade);
        upgradeMenuItem = menu.findItem(R.id.action_upgrade_icon);
        openInstagramIconItem = menu.findItem(R.id.action_open_instagram_icon);
        MenuItem removeAdsItem = menu.findItem(R.id.action_remove_ads);
        // The billing client may still be connecting when this runs, so the result can change
        // later; the billing callbacks then update upgradeMenuItem directly.
        int purchaseState = PurchaseChecker.checkPurchases(billingClient, this.context);
        if (purchaseState != 1) {
            upgradeMenuItem.setVisible(true);
            upgradeMenuItem.setEnabled(true);
            upgradeOverflowItem.setVisible(true);
            upgradeOverflowItem.setEnabled(true);
            removeAdsItem.setVisible(true);
            removeAdsItem.setEnabled(true);
        } else {
            upgradeMenuItem.setVisible(false);
            upgradeMenuItem.setEnabled(false);
            upgradeOverflowItem.setVisible(false);
            upgradeOverflowItem.setEnabled(false);
            removeAdsItem.setVisible(false);
            removeAdsItem.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each branch performs its action and stores a click type in the bundle; the menu_click event
     * is logged for every item, so an unmatched id logs an empty bundle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Bundle bundle = new Bundle();

        if (id == R.id.action_upgrade_icon || id == R.id.action_upgrade) {
            // The toolbar icon and the overflow item open the same upgrade screen but pass
            // different source strings.
            String source = id == R.id.action_upgrade_icon ? this.getString(R.string.upgrade_source_toolbar_upgrade_icon) : this.getString(R.string.upgrade_source_menu_upgrade);
            AppFeedbackHelper.openUpgrade(source, this);
            // The overflow item logs the menu upgrade type, not the source string it passed to
            // openUpgrade.
            bundle.putString(getString(R.string.event_key_type), id == R.id.action_upgrade_icon ? this.getString(R.string.upgrade_source_toolbar_upgrade_icon) : this.getString(R.string.menu_click_type_upgrade));
        } else if (id == R.id.action_remove_ads) {
            AppFeedbackHelper.openUpgrade(this.getString(R.string.upgrade_source_menu_removed_ads), this);
            bundle.putString(getString(R.string.event_key_type), this.getString(R.string.menu_click_type_remove_ads));
        } else if (id == R.id.action_open_instagram || id == R.id.action_open_instagram_icon) {
            InstagramUtils.openInstagram(context);
            bundle.putString(getString(R.string.event_key_type), this.getString(R.string.menu_click_type_open_instagram));
        } else if (id == R.id.action_send_feedback) {
            // Feedback opens only with a network connection; the click type is logged either way.
            if (NetworkUtils.isNetworkAvailable(this.context)) {
                AppFeedbackHelper.showFeedbackDialog(this, 0);
            } else {
                Toast.makeText(this.context, getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
            }
            bundle.putString(getString(R.string.event_key_type), this.getString(R.string.menu_click_type_send_feedback));
        } else if (id == R.id.action_share_this_app) {
            // Share goes through a chooser with the share URL; send, below, goes straight to a
            // direct target with a separate send URL and event.
            ShareIntents.shareTextChooser(AppPreferencesManager.getShareAppUrl(this.context), this.context);
            Bundle shareBundle = new Bundle();
            shareBundle.putString(getString(R.string.event_key_source), getString(R.string.source_main_menu));
            analytics.logEvent(getString(R.string.event_share_app), shareBundle);
            bundle.putString(getString(R.string.event_key_type), this.getString(R.string.menu_click_type_share_app));
        } else if (id == R.id.action_send_this_app) {
            ShareIntents.shareTextToDirect(AppPreferencesManager.getSendAppUrl(this.context), this.context);
            Bundle sendBundle = new Bundle();
            sendBundle.putString(context.getString(R.string.event_key_source), getString(R.string.source_main_menu));
            analytics.logEvent(context.getString(R.string.event_send_app), sendBundle);
            bundle.putString(getString(R.string.event_key_type), this.getString(R.string.menu_click_type_send_app));
        }

        // Passed to super so that the superclass's menu handling still runs after this one.
        analytics.logEvent(getString(R.string.event_menu_click), bundle);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the five navigation ids to slot indexes; an unknown id falls back to 0, which is home.
     */
    private class NavigationSelectListener implements BottomNavigationView.OnNavigationItemSelectedListener {
        final FragmentManager fragmentManager;
        NavigationSelectListener(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true at the end marks the tapped item as selected in the bar.
            int tabIndex = 0;
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    tabIndex = 0;
                    break;
                case R.id.navigation_downloads:
                    tabIndex = 1;
                    break;
                case R.id.navigation_accounts:
                    tabIndex = 2;
                    break;
                case R.id.navigation_gallery:
                    tabIndex = 3;
                    break;
                case R.id.navigation_settings:
                    tabIndex = 4;
                    break;
            }
            currentTab = tabIndex;
            showTab(fragmentManager, tabIndex);
            return true;
        }
    }

    /**
     * Selecting the item fires NavigationSelectListener, so home is shown by showTab rather than
     * directly.
     */
    private class SelectHomeRunnable implements Runnable {
        public void run() { bottomNavigation.setSelectedItemId(R.id.navigation_home); }
    }

    /**
     * Reselecting a tab scrolls it back to the top, expanding its app bar for home and downloads.
     * The casts and field reads sit in try blocks, so an empty slot or a fragment whose views are
     * not yet created is recorded rather than crashing; accounts and settings ignore reselection.
     */
    private class NavigationReselectListener implements BottomNavigationView.OnNavigationItemReselectedListener {
        @Override
        public void onNavigationItemReselected(@NonNull MenuItem item) {
            if (item.getItemId() == R.id.navigation_home) {
                try {
                    ((HomeFragment) fragments[0]).downloadsRecyclerView.scrollToPosition(0);
                    ((HomeFragment) fragments[0]).appBarLayout.setExpanded(true, true);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (item.getItemId() == R.id.navigation_downloads) {
                try {
                    ((DownloadContainerFragment) fragments[1]).scrollToTop();
                    ((DownloadContainerFragment) fragments[1]).appBarLayout.setExpanded(true, true);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (item.getItemId() == R.id.navigation_gallery) {
                try {
                    ((GalleryFragment) fragments[3]).recyclerView.scrollToPosition(0);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    private static class IntegerObserver implements Observer<Integer> {
        IntegerObserver(MainActivity activity) {}
        @Override
        public void onChanged(Integer integer) {
            integer.intValue();
        }
    }

    /**
     * Posted to the decor view in onCreate so that it runs after onCreate returns and the ad size
     * can be taken from this activity.
     */
    private class DeferredCheckRunnable implements Runnable {
        final boolean skipPrompt;
        DeferredCheckRunnable(boolean skipPrompt) { this.skipPrompt = skipPrompt; }
        public void run() {
            // The banner loads only when a first-open time is stored as non-zero and the flag read
            // from isPs at post time was false.
            if (AppPreferencesManager.getFirstOpen(MainActivity.this.context) != 0 && !skipPrompt) {
                BaseApplication application = (BaseApplication) getApplication();
                application.loadBannerAd(AdSizeHelper.getAdSize(MainActivity.this));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }


    /**
     * Has the public, View-taking signature that layout onClick attributes call.
     */
    public void onClickIvWidgetUpgradeArrow (View view) {
        AppFeedbackHelper.openUpgrade(this.getString(R.string.upgrade_source_settings_upgrade_card), this);
    }

    /**
     * Opens the in-app browser on the canonical home URL from resources, tagged with the
     * download-settings source.
     */
    public void onClickIvWidgetBrowserArrow (View view) {
        this.context.startActivity(new Intent(this.context, BrowserActivity.class)
                .putExtra("url", this.getString(R.string.instagram_home_canonical_url))
                .putExtra("source", this.getString(R.string.source_in_browser_download_settings))
        );
    }

    /**
     * Opens the gallery activity with no extras.
     */
    public void onClickIvWidgetDownloadLocationArrow (View view) {
        this.context.startActivity(new Intent(this.context, GalleryActivity.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Recorded at every stop so onRestart can spot permission granted while the activity was
        // in the background.
        storagePermissionMissingAtStop = PermissionHelper.isPermissionMissing(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        isResumed = false;
    }

    /**
     * Media are refreshed only when write permission is granted now but was missing at the last
     * stop, and then only once.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (!PermissionHelper.isPermissionMissing(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (storagePermissionMissingAtStop) {
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    MediaFileUtils.handleRefresh(this, true);
                } else {
                    MediaFileUtils.handleRefresh(this, true);
                }
                storagePermissionMissingAtStop = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 2002 triggers retryPendingDelete.
        if (resultCode == RESULT_OK && requestCode == 2002) {
            MediaFileUtils.retryPendingDelete(this);
        }
    }

    /**
     * Tears down in this order: the in-app messaging listener, the billing connection if it is
     * ready, then old cache files.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same instance that onCreate added; a different instance would not be removed.
        FirebaseInAppMessaging.getInstance().removeClickListener(upgradeClickListener);
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        // Clean up old cache files when app is destroyed
        MediaFileUtils.cleanOldCache(this);
    }

    /**
     * Data and extras are checked independently, as the second if is not an else, so an intent
     * with both goes to both handlers.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.getData() != null) {
                // Handle dynamic link for offer dialog
                this.handleDynamicLink(intent);
            } if (intent.getExtras() != null) {
                this.handleNotificationIntent(intent);
            }
        }
        // Called after the handlers run; getIntent still returns the launch intent, since
        // setIntent is not called.
        super.onNewIntent(intent);
    }

    /**
     * Both success listeners get the same link data: one reads it as an offer link and the other
     * as a post link, and each ignores links without its own parameter. Binding the listeners to
     * this activity means the Tasks API drops them when the activity stops.
     */
    public void handleDynamicLink(Intent intent) {
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, new DynamicLinkSuccessListener())
                .addOnSuccessListener(this, new ProfileDeepLinkListener())
                .addOnFailureListener(this, new DynamicLinkFailureListener(this));
    }

    /**
     * Separates the sku, sku type and end time fields in a decoded offer payload.
     */
    private final static String KEY_SEPARATOR = ",";

    /**
     * Turns an offer link into an upgrade screen launch for the sku and type it names. Any
     * malformed input, such as a short value, bad Base64, fewer than three fields or a non-numeric
     * time, throws and is ignored, so nothing happens.
     */
    public void handleOfferDeepLink(String dynamicLink) {
        try {
            URL url = new URL(dynamicLink);
            String queries = url.getQuery();
            if (queries != null) {
                queries = URLDecoder.decode(queries, "UTF-8");
                String offerData = "";
                // split("p=")[1] takes the text between the first "p=" and the next one, or the
                // end, after URL decoding, and includes any later parameters; the match also hits
                // any name ending in "p".
                if (queries.contains("p=")) {
                    offerData = queries.split("p=")[1];
                }
                if (!offerData.isEmpty()) {
                    // The length is taken before reversing; reversing doesn't change it.
                    int offerDataLength = offerData.length();
                    offerData = new StringBuilder(offerData).reverse().toString();
                    // After reversing, characters 3–5 and the three before the last three are
                    // dropped. Example with 20 characters: indexes 0–2, 6–13 and 17–19 are kept,
                    // 14 in all. Fewer than 12 characters throw here.
                    offerData = offerData.substring(0,3)+offerData.substring(6, offerDataLength - 6)+offerData.substring(offerDataLength - 3, offerDataLength);
                    // The bytes are turned into a string with the platform default charset.
                    String decodedData = new String(Base64.decode(offerData, Base64.DEFAULT));
                    // Needs at least three fields; extra fields are ignored.
                    String[] offerKeys = decodedData.split(KEY_SEPARATOR);
                    String offerSku = offerKeys[0];
                    String offerSkuType = offerKeys[1];
                    long endTimestamp = Long.parseLong(offerKeys[2]);
                    // The end time is compared in epoch milliseconds; past it, only a toast is
                    // shown.
                    if (System.currentTimeMillis() > endTimestamp) {
                        Toast.makeText(this.context, this.getString(R.string.message_offer_expired), Toast.LENGTH_LONG).show();
                    } else {
                        // UpgradeActivity gets the sku and its type along with the offer deep-link
                        // source.
                        final Intent intent = new Intent(this, UpgradeActivity.class)
                                .putExtra("source", this.getString(R.string.upgrade_source_offer_deep_link))
                                .putExtra("sku", offerSku)
                                .putExtra("type", offerSkuType);
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the title, message and text, URL and app id for each of three buttons from remote
     * config, then builds the dialog from them.
     */
    public void showInfoDialog() {
        String title = remoteConfig.getString("info_dialog_title");
        String message = remoteConfig.getString("info_dialog_message");

        String positiveButtonText = remoteConfig.getString("info_dialog_positive_button_text");
        String positiveButtonUrl = remoteConfig.getString("info_dialog_positive_button_url");
        String positiveButtonAppId = remoteConfig.getString("info_dialog_positive_button_app_id");

        String negativeButtonText = remoteConfig.getString("info_dialog_negative_button_text");
        String negativeButtonUrl = remoteConfig.getString("info_dialog_negative_button_url");
        String negativeButtonAppId = remoteConfig.getString("info_dialog_negative_button_app_id");

        String neutralButtonText = remoteConfig.getString("info_dialog_neutral_button_text");
        String neutralButtonUrl = remoteConfig.getString("info_dialog_neutral_button_url");
        String neutralButtonAppId = remoteConfig.getString("info_dialog_neutral_button_app_id");

        buildInfoDialog(title, message,
                positiveButtonText, positiveButtonUrl, positiveButtonAppId,
                negativeButtonText, negativeButtonUrl, negativeButtonAppId,
                neutralButtonText, neutralButtonUrl, neutralButtonAppId
        );
    }

    /**
     * An empty title or message is left out, and each button is added only when its text is not
     * empty. Literal backslash-n sequences in config text become line breaks.
     */
    private void buildInfoDialog(String title, String message,
                                 String positiveButtonText, String positiveButtonUrl, String positiveButtonAppId,
                                 String negativeButtonText, String negativeButtonUrl, String negativeButtonAppId,
                                 String neutralButtonText, String neutralButtonUrl, String neutralButtonAppId
    ) {
        MaterialAlertDialogBuilder infoDialogBuilder = new MaterialAlertDialogBuilder(this.context);
        // Build Title / Message
        if (!title.isEmpty())
            infoDialogBuilder.setTitle(title);
        if (!message.isEmpty())
            infoDialogBuilder.setMessage(message.replace("\\n", "\n"));

        // Each listener gets its own button's URL and app id, so handleInfoDialogButton can act
        // per button.
        if (!positiveButtonText.isEmpty()) {
            infoDialogBuilder.setPositiveButton(positiveButtonText, new InfoPositiveClickListener(positiveButtonText, positiveButtonUrl, positiveButtonAppId));
        }

        if (!negativeButtonText.isEmpty()) {
            infoDialogBuilder.setNegativeButton(negativeButtonText, new InfoNegativeClickListener(negativeButtonText, negativeButtonUrl, negativeButtonAppId));
        }

        if (!neutralButtonText.isEmpty()) {
            infoDialogBuilder.setNeutralButton(neutralButtonText, new InfoNeutralClickListener(neutralButtonText, neutralButtonUrl, neutralButtonAppId));
        }

        final AlertDialog alertDialog = infoDialogBuilder.create();
        alertDialog.show();
        // Must follow show, since the dialog's buttons only exist once it is shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
    }

    /**
     * The three info button listeners differ only in which analytics event they log after
     * handleInfoDialogButton.
     */
    private class InfoPositiveClickListener implements DialogInterface.OnClickListener {
        final String buttonText;
        final String buttonUrl;
        final String buttonAppId;
        InfoPositiveClickListener(String buttonText, String buttonUrl, String buttonAppId) {
            this.buttonText = buttonText;
            this.buttonUrl = buttonUrl;
            this.buttonAppId = buttonAppId;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            handleInfoDialogButton(buttonText, buttonUrl, buttonAppId, dialog);
            analytics.logEvent(getString(R.string.event_info_dialog_button_positive), null);
        }
    }

    private class InfoNegativeClickListener implements DialogInterface.OnClickListener {
        final String buttonText;
        final String buttonUrl;
        final String buttonAppId;
        InfoNegativeClickListener(String buttonText, String buttonUrl, String buttonAppId) {
            this.buttonText = buttonText;
            this.buttonUrl = buttonUrl;
            this.buttonAppId = buttonAppId;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            handleInfoDialogButton(buttonText, buttonUrl, buttonAppId, dialog);
            analytics.logEvent(getString(R.string.event_info_dialog_button_negative), null);
        }
    }

    private class InfoNeutralClickListener implements DialogInterface.OnClickListener {
        final String buttonText;
        final String buttonUrl;
        final String buttonAppId;
        InfoNeutralClickListener(String buttonText, String buttonUrl, String buttonAppId) {
            this.buttonText = buttonText;
            this.buttonUrl = buttonUrl;
            this.buttonAppId = buttonAppId;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            handleInfoDialogButton(buttonText, buttonUrl, buttonAppId, dialog);
            analytics.logEvent(getString(R.string.event_info_dialog_button_neutral), null);
        }
    }

    public void showOfferDialog() {
        String title = remoteConfig.getString("offer_dialog_title");
        String message = remoteConfig.getString("offer_dialog_message");

        String positiveButtonText = remoteConfig.getString("offer_dialog_positive_button_text");
        String sku = remoteConfig.getString("offer_dialog_sku");
        String skuType = remoteConfig.getString("offer_dialog_sku_type");

        buildOfferDialog(title, message,
                positiveButtonText, sku, skuType
        );
    }

    /**
     * Returns without showing anything when isPs is true. With a sku, the dialog is not shown here
     * but handed to a SKU-details listener that shows it only if the store returns details for
     * that sku. Without a sku, the button opens the upgrade screen and the dialog shows at once.
     */
    private void buildOfferDialog(String title, String message, String positiveButtonText, String sku, String skuType) {
        if (AppPreferencesManager.isPs(this.context))
            return;

        MaterialAlertDialogBuilder offerDialogBuilder = new MaterialAlertDialogBuilder(this.context);

        // Build Title / Message
        if (!title.isEmpty())
            offerDialogBuilder.setTitle(title);
        if (!message.isEmpty())
            offerDialogBuilder.setMessage(message.replace("\\n", "\n"));

        // The sku case needs store details first, so OfferPurchaseClickListener has a SkuDetails
        // to launch billing with.
        if (!sku.isEmpty()) {
            offerDialogBuilder.setPositiveButton(positiveButtonText, new OfferPurchaseClickListener());
            // When the client isn't ready, the dialog is dropped silently; no query and no retry
            // happen.
            if (!billingClient.isReady())
                return;
            // A type other than SUBS or INAPP sends no query, so the dialog never appears.
            if (skuType.equals(BillingClient.ProductType.SUBS)) {
                List<String> skuList = new ArrayList<>();
                skuList.add(sku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(), new SubsSkuDetailsListener(sku, offerDialogBuilder));
            } else if (skuType.equals(BillingClient.ProductType.INAPP)) {
                List<String> skuList = new ArrayList<>();
                skuList.add(sku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), new InappSkuDetailsListener(sku, offerDialogBuilder));
            }
        } else {
            // The redirect variant needs no store data, so the dialog is shown and its visibility
            // logged here directly.
            offerDialogBuilder.setPositiveButton(positiveButtonText, new OfferRedirectClickListener());
            final AlertDialog alertDialog = offerDialogBuilder.create();
            alertDialog.show();

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);

            analytics.logEvent(getString(R.string.event_offer_dialog_visible), null);
        }
    }

    /**
     * Without stored details the click only logs. With them it sets purchaseFlowLaunched first, so
     * PurchasesUpdatedHandler still handles the result while the billing screen has paused this
     * activity.
     */
    private class OfferPurchaseClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set purchase source to offer dialog
            purchaseSource = getString(R.string.upgrade_source_offer_direct_purchase);

            // Use stored SKU details for immediate purchase
            if (pendingSkuDetails != null) {
                BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
                billingFlowParams.setSkuDetails(pendingSkuDetails);
                BillingFlowParams billingParams = billingFlowParams.build();

                // Launch the billing flow
                purchaseFlowLaunched = true;
                // The result is not returned here but arrives in PurchasesUpdatedHandler.
                billingClient.launchBillingFlow(MainActivity.this, billingParams);
            }

            analytics.logEvent(getString(R.string.event_offer_dialog_button_clicked), null);
        }
    }

    private class OfferRedirectClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_offer_dialog_redirect), MainActivity.this);
            analytics.logEvent(getString(R.string.event_offer_dialog_button_clicked), null);
        }
    }


    /**
     * Keeps the builder so the dialog is created only once the store has confirmed the sku; the
     * matching details go to pendingSkuDetails, which OfferPurchaseClickListener reads.
     */
    private class SubsSkuDetailsListener implements SkuDetailsResponseListener {
        final String sku;
        final AlertDialog.Builder dialogBuilder;
        SubsSkuDetailsListener(String sku, AlertDialog.Builder dialogBuilder) {
            this.sku = sku;
            this.dialogBuilder = dialogBuilder;
        }
        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                         List<SkuDetails> skuDetailsList) {
            // An empty or missing list leaves the dialog unshown and pendingSkuDetails unchanged.
            if (skuDetailsList == null || skuDetailsList.size() < 1)
                return;
            // Filter SkuDetails by sku
            for (SkuDetails skuDetails : skuDetailsList) {
                // Only the entry whose sku equals the requested one shows the dialog.
                if (skuDetails.getSku().equals(sku)) {
                    // Store SKU details for later use
                    pendingSkuDetails = skuDetails;

                    final AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);

                    analytics.logEvent(getString(R.string.event_offer_dialog_visible), null);
                }
            }
        }
    }

    /**
     * Same as the subscription listener, except that the dialog is not shown once the activity is
     * destroyed or finishing.
     */
    private class InappSkuDetailsListener implements SkuDetailsResponseListener {
        final String sku;
        final AlertDialog.Builder dialogBuilder;

        InappSkuDetailsListener(String sku, AlertDialog.Builder dialogBuilder) {
            this.sku = sku;
            this.dialogBuilder = dialogBuilder;
        }

        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                         List<SkuDetails> skuDetailsList) {
            if (skuDetailsList == null || skuDetailsList.size() < 1)
                return;
            // Filter SkuDetails by sku
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getSku().equals(sku)) {
                    // Store SKU details for later use
                    pendingSkuDetails = skuDetails;

                    final AlertDialog alertDialog = dialogBuilder.create();

                    // The callback can arrive after the user has left; pendingSkuDetails is still
                    // stored, but nothing is shown or logged.
                    if (isDestroyed() || isFinishing())
                        return;
                    alertDialog.show();

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);

                    analytics.logEvent(getString(R.string.event_offer_dialog_visible), null);
                }
            }
        }
    }



    /**
     * Reads whether to show the dialog, its texts and the force flag from remote config;
     * buildUpdateDialog does nothing when show_update_dialog is false.
     */
    public void showUpdateDialog() {
        boolean showDialog = remoteConfig.getBoolean("show_update_dialog");
        String updateTitle = remoteConfig.getString("update_dialog_title");
        String updateMessage = remoteConfig.getString("update_dialog_message");
        String positiveButtonText = remoteConfig.getString("update_dialog_positive_button_text");
        String negativeButtonText = remoteConfig.getString("update_dialog_negative_button_text");
        boolean forceUpdate = remoteConfig.getBoolean("force_update");
        buildUpdateDialog(showDialog, updateTitle, updateMessage, positiveButtonText, negativeButtonText, forceUpdate);
    }

    /**
     * Forced updates make the dialog non-cancelable, the negative button exits the app, and the
     * positive button's listener is replaced after show. Optional updates are cancelable; positive
     * opens the store page and negative dismisses.
     */
    private void buildUpdateDialog(boolean showDialog, String updateTitle, String updateMessage,
                                   String positiveButtonText, String negativeButtonText, boolean forceUpdate) {
        if (showDialog) {
            MaterialAlertDialogBuilder updateDialogBuilder = new MaterialAlertDialogBuilder(this.context);
            updateDialogBuilder.setTitle(updateTitle);
            // An empty message is set to null so the dialog shows only its title.
            if (updateMessage.isEmpty())
                updateDialogBuilder.setMessage(null);
            else
                updateDialogBuilder.setMessage(updateMessage.replace("\\n", "\n"));
            // The positive listener is null here because the real one is attached to the button
            // after show.
            if (forceUpdate) {
                updateDialogBuilder.setCancelable(false)
                        .setPositiveButton(positiveButtonText, null)
                        .setNegativeButton(negativeButtonText, new UpdateExitClickListener());
            } else {
                updateDialogBuilder.setCancelable(true)
                        .setPositiveButton(positiveButtonText, new UpdatePositiveClickListener())
                        .setNegativeButton(negativeButtonText, new UpdateDismissClickListener());
            }
            final AlertDialog alertDialog = updateDialogBuilder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
            // A View listener set on the button replaces the dialog's own click handling, so the
            // tap opens the store without the dismiss that AlertDialog adds after DialogInterface
            // listeners.
            if (forceUpdate) {
                // Override positive button click listener to disable dialog dismiss
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new UpdateViewClickListener());
            }
        }
    }

    private class UpdatePositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppFeedbackHelper.openPlayStore(MainActivity.this.context, MainActivity.this.context.getPackageName());
            analytics.logEvent(getString(R.string.event_update_dialog_button_positive), null);
        }
    }
    /**
     * Exits the whole process after finishing, so the app can't be used without updating.
     */
    private class UpdateExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            analytics.logEvent(getString(R.string.event_update_dialog_button_negative), null);
            finish();
            // Ends the process at once, so nothing after finish, such as onDestroy cleanup, is
            // sure to run.
            System.exit(0);
        }
    }
    /**
     * Logs the same negative event as the forced exit button, but only closes the dialog.
     */
    private class UpdateDismissClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            analytics.logEvent(getString(R.string.event_update_dialog_button_negative), null);
        }
    }
    /**
     * Uses the app's own package name, so it opens this app's store page; the dialog stays open.
     */
    private class UpdateViewClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(android.view.View view) {
            // Open Google Play Store
            AppFeedbackHelper.openPlayStore(MainActivity.this.context, MainActivity.this.context.getPackageName());
            analytics.logEvent(getString(R.string.event_update_dialog_button_positive), null);
        }
    }



    /**
     * Tried in order: pop the fragment back stack, otherwise go back to home from any other tab,
     * then on home expand a collapsed app bar, and only then require a second press within 5000
     * ms. Example: a press at t=0 shows the toast, one at t=3000 exits, while one at t=6000 shows
     * the toast again.
     */
    @Override
    public void onBackPressed() {
        // Fragments pushed onto the back stack are closed before any tab logic runs, and the
        // back-press flags are left as they are.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // Switching to home goes through the bar selection, so showTab and currentTab update via
        // the listener.
        if (currentTab != 0) {
            backPressedOnce = false;
            bottomNavigation.setSelectedItemId(R.id.navigation_home);
        } else {
            // A negative top means the home app bar is scrolled partly or fully out of view.
            HomeFragment homeFragment = (HomeFragment) fragments[0];
            // If AppBarLayout is not expanded, expand it before exiting
            if (homeFragment != null && homeFragment.appBarLayout.getTop() < 0) {
                homeFragment.downloadsRecyclerView.scrollToPosition(0);
                homeFragment.appBarLayout.setExpanded(true, true);
                backPressedOnce = false;
            } else if (backPressedOnce && System.currentTimeMillis() - lastBackPressTime < 5000) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, getString(R.string.message_tap_back_again_to_exit), Toast.LENGTH_SHORT).show();
                backPressedOnce = true;
            }
            // Updated after every press on the home tab, including the one that expands the app
            // bar.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Passes the link text to handleOfferDeepLink, which ignores links without a p parameter.
     */
    private class DynamicLinkSuccessListener implements OnSuccessListener<PendingDynamicLinkData> {    @Override
    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
        if (pendingDynamicLinkData != null) {
            String directLink = pendingDynamicLinkData.getLink().toString();
            if (directLink != null) {
                handleOfferDeepLink(directLink);
            }
        }
    }
    }

    /**
     * Failures are only recorded; no message is shown.
     */
    private class DynamicLinkFailureListener implements OnFailureListener {    public DynamicLinkFailureListener(MainActivity activity) { }    @Override
    public void onFailure(@NonNull Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
    }

    private class ProfileDeepLinkListener implements OnSuccessListener<PendingDynamicLinkData> {    @Override
    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
        if (pendingDynamicLinkData != null) {
            String directLink = pendingDynamicLinkData.getLink().toString();
            if (directLink != null) {
                try {
                    URL url = new URL(directLink);
                    String queries = url.getQuery();
                    // A link without a query does nothing.
                    if (queries != null) {
                        queries = URLDecoder.decode(queries, "UTF-8");
                        String path = "";
                        String username = "";
                        String fullname = "";
                        // Parse parameters
                        if (queries.contains("path=")) {
                            // Decoding happens before splitting, so an encoded "&" inside a value
                            // also ends that value.
                            path = queries.split("path=")[1];
                            if (path.contains("&")) {
                                path = path.split("&")[0];
                            }
                        }
                        if (queries.contains("username=")) {
                            username = queries.split("username=")[1];
                            if (username.contains("&")) {
                                username = username.split("&")[0];
                            }
                        }
                        if (queries.contains("fullname=")) {
                            fullname = queries.split("fullname=")[1];
                            if (fullname.contains("&")) {
                                fullname = fullname.split("&")[0];
                            }
                        }
                        // Username and fullname only change the toast text; they never change the
                        // URL that gets downloaded.
                        if (!path.isEmpty()) {
                            String instagramUrl = "https://www.instagram.com"+path;
                            // A null result means the built URL was not accepted, and nothing is
                            // shown or downloaded.
                            String validUrl = InstagramUtils.extractInstagramUrl(instagramUrl, MainActivity.this.context, false);
                            if (validUrl != null) {
                                String message;
                                if (username.isEmpty()) {
                                    message = MainActivity.this.context.getString(R.string.message_dynamic_link_preparing_to_download);
                                } else {
                                    String sharedByUsername;
                                    // A fullname without a username is ignored, since this branch
                                    // is reached only when a username exists.
                                    if (!fullname.isEmpty()) {
                                        sharedByUsername = fullname + " (@" + username + ")";
                                    } else {
                                        sharedByUsername = username;
                                    }
                                    message = MainActivity.this.context.getString(R.string.message_dynamic_link_preparing_to_download_shared_by_username, sharedByUsername);
                                }
                                Toast.makeText(MainActivity.this.context, message, Toast.LENGTH_LONG).show();
                                String source = context.getString(R.string.download_source_dynamic_links);
                                // Downloads are started with the dynamic-links source string.
                                new PostDownloader(validUrl, MainActivity.this, source, true).start();
                            }
                        }
                    }
                } catch (UnsupportedEncodingException | MalformedURLException ignored) { }
            }
        }
    }
    }

    // Delayed billing reconnect
    private class BillingReconnectRunnable implements Runnable {
        /**
         * Reconnects with the same listener while attempts are below 5 and clears
         * reconnectScheduled only in that case, so at 5 or more the flag stays set and
         * scheduleBillingReconnect posts nothing more.
         */
        public void run() {
            if (reconnectAttempts < 5) {
                billingClient.startConnection(billingStateListener);
                reconnectScheduled = false;
            }
        }
    }

    /**
     * Posts at most one delayed reconnect at a time: 3000 ms after a service disconnect, 300 ms
     * after a SERVICE_DISCONNECTED purchase result.
     */
    public void scheduleBillingReconnect(boolean isServiceDisconnected) {
        if (billingStateListener == null) return;
        // A second request while one is pending is dropped, not queued.
        if (reconnectScheduled) return;
        reconnectScheduled = true;
        // The delay is posted on the decor view, so the reconnect runs on the main thread.
        long delay = isServiceDisconnected ? 3000 : 300;
        getWindow().getDecorView().postDelayed(new BillingReconnectRunnable(), delay);
    }

    /**
     * Swallows fetch failures, so no dialogs are shown and no retry is scheduled until the next
     * fetchRemoteConfig call.
     */
    private class FetchFailureListener implements OnFailureListener {
        FetchFailureListener(MainActivity activity) { }
        @Override
        public void onFailure(@NonNull Exception ignored) { }
    }

    /**
     * On a successful fetch, the update dialog is offered first, then the info dialog, then the
     * offer dialog, so several can appear on top of each other. Analytics settings are applied
     * from the config last.
     */
    private class RemoteConfigFetchListener implements OnCompleteListener<Boolean> {
        final String infoIdAtFetch;
        final String offerIdAtFetch;
        RemoteConfigFetchListener(String infoIdAtFetch, String offerIdAtFetch) {
            this.infoIdAtFetch = infoIdAtFetch;
            this.offerIdAtFetch = offerIdAtFetch;
        }
        @Override
        public void onComplete(@NonNull Task<Boolean> task) {
            // A failed task shows nothing here; the failure also reaches FetchFailureListener.
            if (task.isSuccessful()) {
                boolean updated = task.getResult();
                showUpdateDialog();
                // The info dialog is shown only while show_info_dialog is on.
                if (remoteConfig.getBoolean("show_info_dialog")) {
                    boolean isOneShot = remoteConfig.getBoolean("info_dialog_one_shot");
                    // A config that is not one-shot sets the preference again on every fetch, so
                    // the dialog shows after each successful fetch.
                    if (!isOneShot) {
                        AppPreferencesManager.setShowInfoDialog(MainActivity.this.context, true);
                    }
                    // A one-shot dialog shows while the preference is still set or when info_id
                    // changed during this fetch. Example: the id goes from "a" to "b", so it shows
                    // once and the preference is cleared; the next fetch sees "b" both times and
                    // it stays hidden.
                    boolean shouldShow = AppPreferencesManager.isShowInfoDialog(MainActivity.this.context)
                            || !infoIdAtFetch.equals(remoteConfig.getString("info_id"));
                    if (shouldShow) {
                        showInfoDialog();
                        // Clearing the preference after a one-shot show means only a new info_id
                        // will show it again.
                        if (isOneShot) {
                            AppPreferencesManager.setShowInfoDialog(MainActivity.this.context, false);
                        }
                    }
                }
                // The offer shows only on a fetch that changes offer_dialog_id, so an unchanged id
                // after a later fetch shows nothing.
                if (remoteConfig.getBoolean("show_offer_dialog") && !offerIdAtFetch.equals(remoteConfig.getString("offer_dialog_id"))) {
                    showOfferDialog();
                }
                // Runs only after a successful fetch, once the dialog checks are done.
                AnalyticsHelper.applyRemoteConfig(MainActivity.this.context, remoteConfig);
            }
        }
    }

}
