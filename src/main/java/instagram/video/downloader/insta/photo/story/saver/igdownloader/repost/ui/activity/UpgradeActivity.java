/*
 * Runs the premium upgrade screen. It connects a Play Billing client, queries the weekly and
 * yearly subscriptions and the lifetime in-app product, and once all three answer lists them in a
 * RecyclerView whose selected row is bought through the upgrade button. Purchase updates come back
 * through PurchasesUpdatedHandler, which acknowledges completed purchases; the acknowledge
 * callback logs analytics, writes a Firestore record and closes the screen. On the first app open
 * it also stamps the first-open time, fetches Remote Config and covers the screen with a mask,
 * forwarding to MainActivity if the plans have not arrived after three seconds. A restore dialog
 * stores a typed email in Firestore.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.TimeUtils;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AdSizeHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AnalyticsHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PurchaseChecker;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.DateTimeUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget.DelayedProgressBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpgradeActivity extends BaseActivity {
    public FirebaseAnalytics analytics;
    public BillingClient billingClient;
    public BillingClientStateListener billingStateListener;
    private FirebaseInAppMessagingClickListener inAppClickListener;
    /**
     * Plan that the upgrade button will buy. PlanAdapter.selectPlan sets it from a row tap or the
     * stored default, and the intent-driven SKU listeners set it before launching their own flow;
     * null means no row is chosen and the button does nothing.
     */
    public SkuDetails selectedSku;
    public Button upgradeButton;
    /**
     * Always this activity; the inner listener classes use it for toasts, string lookups and
     * intents.
     */
    public Context context = this;
    /**
     * Analytics source label, empty unless the launching intent carries a "source" extra. On the
     * first app open onCreate overwrites it with the first-open label, and it also decides the
     * quick-repost branches of back and close handling.
     */
    public String source = "";

    /**
     * Only the first-open layout has this mask, so it stays null on every other launch and callers
     * check for that.
     */
    public View firstOpenMask;
    public NestedScrollView scrollView;
    public ProgressBar progressBar;

    private DelayedProgressBar delayedProgressBar;
    private PlanAdapter purchaseAdapter;
    private RecyclerView purchaseItemsList;

    /**
     * Snapshot of selectedSku taken when the upgrade button starts a flow. The purchase callbacks
     * pass it to recordPurchaseToFirestore, which writes nothing while it is still null.
     */
    public SkuDetails purchasedSku;
    /**
     * Two slots, reset to null in onCreate: index 0 receives the subscription results keyed by SKU
     * id and index 1 the in-app results. A non-null slot means that query has answered, which is
     * how each listener knows whether it is the second to finish.
     */
    public List<Map<String,SkuDetails>> skuDetailsByType = new ArrayList<>();
    /**
     * True only for the launch that finds no stored first-open time; it switches layout,
     * transitions, analytics and the exits to MainActivity.
     */
    boolean isFirstOpen = false;
    boolean hasSourceExtra = false;
    /**
     * Set when the activity was started by a MAIN intent with categories, as from a launcher; used
     * only in onCreate.
     */
    boolean isMainLaunch = false;
    /**
     * Set once all three plans reach the list. The delayed first-open runnables read it to hide
     * the mask instead of showing the spinner or leaving the screen.
     */
    boolean plansLoaded = false;
    public boolean hasPendingRestore = false;
    public int retryCount = 0;

    /**
     * Turns a billing period of the form P, one digit, unit into a day count. Only the single
     * character after the P is read, so "P3D" gives "3", "P1W" gives "7" and "P1M" gives "30"; any
     * other unit gives an empty string. The adapter calls it only for periods exactly three
     * characters long.
     */
    public String parseTrialDays(String value) {
        if (value.endsWith("D")) {
            return value.substring(1, 2);
        }
        if (value.endsWith("W")) {
            return String.valueOf(Integer.valueOf(value.substring(1, 2)) * 7);
        }
        return value.endsWith("M") ? String.valueOf(Integer.valueOf(value.substring(1, 2)) * 30) : "";
    }

    /**
     * Percent saved by paying value instead of base repeated n times, truncated toward zero.
     * Example: base 1,990,000, value 29,990,000, n 52.1786; base times n is about 103,835,000, the
     * ratio is about 0.2888, times 100 truncates to 28, so "72%" is returned.
     */
    public String computeSavingsPercent(long base, long value, double n) {
        return String.valueOf(100 - (int) (((float) value / ((float) base * n)) * 100)) + "%";
    }

    /**
     * Splits a plan price over n periods and formats it in the device locale using the plan's own
     * currency. Example: 29,990,000 micros over 52.1786 is about 574,760 micros, which becomes
     * 0.57 and in a US locale with USD prints "$0.57".
     */
    public String formatPerPeriodPrice(SkuDetails skuDetails, double n) {
        double price = (double) skuDetails.getPriceAmountMicros() / n;
        Currency currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        return format.format(price / 1000000);
    }

    /**
     * Routes one purchase by state. Only a purchased, unacknowledged purchase reaches the
     * acknowledge call, and the thank-you, logging and finish happen in its callback. An already
     * acknowledged purchase causes nothing here.
     */
    private void handlePurchaseState(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // Play Billing refunds purchases that are never acknowledged, so the token from
                // this purchase is sent back before anything counts it as complete.
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(
                        params,
                        new AcknowledgeListener(purchase)
                );
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            showPurchasePendingMessage(purchase);
            analytics.logEvent(getString(R.string.event_purchase_pending), null);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
            analytics.logEvent(getString(R.string.event_purchase_unspecified_state), null);
        }
    }

    /**
     * Shows a generic long toast; the purchase argument is not read.
     */
    private void showPurchasePendingMessage(Purchase purchase) {
        Toast.makeText(context, getString(R.string.message_purchase_pending), Toast.LENGTH_LONG).show();
    }

    /**
     * Called by PurchasesUpdatedHandler for every purchase in an OK update.
     */
    public void processPurchase(Purchase purchase) {
        handlePurchaseState(purchase);
    }

    /**
     * Fades the first-open mask out over 500 ms; FadeOutListener sets it to GONE when the
     * animation ends. A missing or already hidden mask is left alone.
     */
    public void hideFirstOpenMask() {
        if (firstOpenMask != null && firstOpenMask.getVisibility() == View.VISIBLE) {
            firstOpenMask.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(new FadeOutListener())
                    .start();
        }
    }

    /**
     * Called by whichever SKU query answers second, with the shared array laid out as weekly,
     * yearly, lifetime. The first null slot is logged with its one-based index and nothing else
     * happens, so the button stays disabled and the spinner stays visible. With all three present
     * the mask is dropped, the plans are shown and any purchase requested by the intent starts.
     */
    public void onAllSkuDetailsLoaded(SkuDetails[] array) {
        if (array[0] == null) {
            Bundle param = new Bundle();
            param.putString(getString(R.string.event_key_index), "1");
            analytics.logEvent(getString(R.string.event_sku_details_null), param);
        } else if (array[1] == null) {
            Bundle param = new Bundle();
            param.putString(getString(R.string.event_key_index), "2");
            analytics.logEvent(getString(R.string.event_sku_details_null), param);
        } else if (array[2] == null) {
            Bundle param = new Bundle();
            param.putString(getString(R.string.event_key_index), "3");
            analytics.logEvent(getString(R.string.event_sku_details_null), param);
        } else {
            plansLoaded = true;
            // The availability event is logged only on the first open; the timeout runnable logs
            // the same event with "false" when plans do not arrive in time.
            if (isFirstOpen) {
                Bundle params = new Bundle();
                params.putString(getString(R.string.event_key_type), "true");
                analytics.logEvent(getString(R.string.key_first_open_upgrade_available), params);
            }
            if (isFirstOpen && firstOpenMask != null) {
                hideFirstOpenMask();
            }
            // Arrays.asList wraps the array without copying, keeping the fixed order weekly,
            // yearly, lifetime that the adapter's position-based binding depends on.
            purchaseAdapter.setPlans(Arrays.asList(array));
            upgradeButton.setEnabled(true);
            delayedProgressBar.setVisibility(View.INVISIBLE);
            analytics.logEvent(getString(R.string.event_premium_plans_visible), null);
            // Runs only after plans are shown, so an intent-driven purchase starts on a populated
            // screen while the billing client has already answered both queries.
            launchPurchaseFromIntent();
        }
    }

    /**
     * Writes an audit document for a purchase attempt; nothing is written when skuDetails is null.
     * Both branches share the user, SKU, locale, price, download counts, time, first-open time and
     * version fields.
     */
    public void recordPurchaseToFirestore(SkuDetails skuDetails, Purchase purchase, int responseCode) {
        if (skuDetails != null) {
            try {
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                HashMap<String, Object> doc = new HashMap<>();
                FirebaseAuth auth = FirebaseAuth.getInstance();
                // Without a signed-in Firebase user the uid falls back to "__" plus the current
                // epoch milliseconds, so anonymous records get a time-based id.
                String uid = "__" + String.valueOf(System.currentTimeMillis());
                if (auth.getCurrentUser() != null) {
                    uid = auth.getCurrentUser().getUid();
                }
                doc.put(getString(R.string.field_name_uid), uid);
                doc.put(getString(R.string.event_key_sku), skuDetails.getSku());
                doc.put(getString(R.string.field_name_locale), Locale.getDefault().toString());
                doc.put(getString(R.string.field_name_currency_code), skuDetails.getPriceCurrencyCode());
                doc.put(getString(R.string.field_name_price), skuDetails.getPrice());
                doc.put(getString(R.string.event_key_complete_count), AppPreferencesManager.getDownloadCompleteCount(this));
                doc.put(getString(R.string.event_key_failed_count), AppPreferencesManager.getDownloadFailedCount(this));
                doc.put(context.getString(R.string.field_name_time), DateTimeUtils.getCurrentTimeString());
                long firstOpenTime = AppPreferencesManager.getFirstOpen(this);
                doc.put(getString(R.string.event_key_first_open), DateTimeUtils.formatTimestamp(firstOpenTime));
                doc.put(getString(R.string.field_name_version), "3 (3)");
                // A completed purchase goes to the purchases collection with its JSON and the time
                // between first open and purchase, computed as purchase time minus the stored
                // first-open milliseconds.
                if (purchase != null) {
                    doc.put(getString(R.string.field_name_json), purchase.getOriginalJson());
                    StringBuilder intervalStringBuilder = new StringBuilder();
                    // formatDuration writes that millisecond difference as compact duration text
                    // into the builder.
                    TimeUtils.formatDuration(purchase.getPurchaseTime() - firstOpenTime, intervalStringBuilder);
                    doc.put(getString(R.string.field_name_interval), intervalStringBuilder.toString());
                    doc.put(context.getString(R.string.event_key_type), getString(R.string.purchase_type_completed));
                    firestore.collection(getString(R.string.collection_name_purchases))
                            .add(doc)
                            .addOnSuccessListener(new PurchaseSuccessListener(this))
                            .addOnFailureListener(new PurchaseFailureListener(this));
                } else {
                    // Failed attempts have no purchase, so the interval is measured up to now and
                    // the billing response code is stored as text in a separate collection.
                    StringBuilder intervalStringBuilder = new StringBuilder();
                    TimeUtils.formatDuration(System.currentTimeMillis() - firstOpenTime, intervalStringBuilder);
                    doc.put(getString(R.string.field_name_interval), intervalStringBuilder.toString());
                    doc.put(context.getString(R.string.event_billing_param_response_code), PurchaseChecker.mapResponseCodeToString(responseCode, this));
                    firestore.collection(getString(R.string.collection_name_purchases_other))
                            .add(doc)
                            .addOnSuccessListener(new OtherPurchaseSuccessListener(this))
                            .addOnFailureListener(new OtherPurchaseFailureListener(this));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Starts a purchase named by the launching intent, using its "sku" extra and a "type" extra of
     * INAPP or SUBS. The SKU is queried first, and the flow launches from the response listener
     * once the details match. If the client is not ready, or the type is anything else, nothing
     * happens.
     */
    private void launchPurchaseFromIntent() {
        if (getIntent() != null && getIntent().hasExtra("sku")) {
            String sku = getIntent().getStringExtra("sku");
            String type = getIntent().getStringExtra("type");
            if (billingClient.isReady()) {
                List<String> skuList = new ArrayList<>();
                skuList.add(sku);
                if (type.equals(BillingClient.SkuType.INAPP)) {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    billingClient.querySkuDetailsAsync(
                            params,
                            new InAppSkuResponseListener(sku)
                    );
                } else if (type.equals(BillingClient.SkuType.SUBS)) {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.SUBS)
                            .build();
                    billingClient.querySkuDetailsAsync(
                            params,
                            new SubsSkuResponseListener(sku)
                    );
                }
            }
        }
    }

    /**
     * The close transition is applied after super.finish(): first open uses the media animations,
     * a caller with a source extra uses the upgrade animations, and other launches keep the
     * default.
     */
    @Override
    public void finish() {
        super.finish();
        if (isFirstOpen) {
            overridePendingTransition(R.anim.media_close_enter, R.anim.media_close_exit);
        } else if (hasSourceExtra) {
            overridePendingTransition(R.anim.upgrade_close_enter, R.anim.upgrade_close_exit);
        }
    }

    /**
     * Back handling in order: pop a fragment if one is stacked, log the exit on first open, then
     * choose where to go.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        if (isFirstOpen) {
            Bundle params = new Bundle();
            params.putString(getString(R.string.event_key_type), getString(R.string.type_back_pressed));
            analytics.logEvent(getString(R.string.event_first_open_upgrade_exit), params);
        }
        // From quick repost, CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the
        // front, reusing it rather than stacking a new one, before this screen closes.
        if (source.equals(getString(R.string.upgrade_source_quick_repost_activity))) {
            startActivity(
                    new Intent(context, MainActivity.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
            );
            finish();
            return;
        }
        // On the first open MainActivity is started explicitly before finishing.
        if (isFirstOpen) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Order matters: the intent extras and first-open state are read before any layout is chosen,
     * and the billing client is built only after the views it updates exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
            hasSourceExtra = true;
        }
        // A launcher-style start needs action MAIN and a categories set; the null checks keep
        // intents without them from counting.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getCategories() != null && getIntent().getAction().equals("android.intent.action.MAIN")) {
            isMainLaunch = true;
        }
        // A stored first-open time of 0 means it was never stamped. Stamping it at once means
        // every later creation reads a non-zero value and skips this branch.
        isFirstOpen = AppPreferencesManager.getFirstOpen(this) == 0L;
        if (isFirstOpen) {
            AppPreferencesManager.setFirstOpen(this, System.currentTimeMillis());
            source = getString(R.string.source_first_open);
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            // Remote Config may refetch at most every 7,200 seconds, two hours; defaults come from
            // the bundled XML until a fetch activates.
            config.setConfigSettingsAsync(
                    new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(3600 * 2)
                            .build()
            );
            config.setDefaultsAsync(R.xml.remote_config_defaults);
            // The completion listener is registered with the activity, so the Tasks API drops it
            // when the activity stops instead of calling into a stopped screen.
            config.fetchAndActivate()
                    .addOnCompleteListener(this, new RemoteConfigFetchListener(config))
                    .addOnFailureListener(new RemoteConfigFailureListener(this));
            // Posting to the decor view defers the banner ad load until after onCreate returns.
            getWindow().getDecorView().post(new ApplicationInitRunnable());
        } else if (isMainLaunch) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        analytics = FirebaseAnalytics.getInstance(context);
        if (isFirstOpen) {
            overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
            // The first-open layout carries the mask and its own progress bar; the mask starts
            // visible and its spinner hidden.
            setContentView(R.layout.activity_upgrade_launcher);
            firstOpenMask = findViewById(R.id.firstOpenMask);
            progressBar = findViewById(R.id.firstOpenMaskProgressBar);
            firstOpenMask.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // Timeline for a slow plan load: at 1 s the mask's spinner appears, and at 3 s the
            // screen gives up and opens MainActivity. If plans arrived first, both runnables only
            // hide the mask.
            firstOpenMask.postDelayed(new FirstOpenMaskRunnable(), 1000);
            firstOpenMask.postDelayed(new FirstOpenTimeoutRunnable(), 3000);
        } else {
            if (!hasSourceExtra) {
                overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
            } else {
                overridePendingTransition(R.anim.upgrade_open_enter, R.anim.upgrade_open_exit);
            }
            setContentView(R.layout.activity_upgrade);
        }
        View rootView = findViewById(R.id.root);
        // The root view fits system windows only above API 23.
        rootView.setFitsSystemWindows(Build.VERSION.SDK_INT > 23);
        rootView.setClipToOutline(true);
        Bundle params = new Bundle();
        params.putString(getString(R.string.event_key_source), source);
        analytics.logEvent(getString(R.string.event_upgrade_activity), params);
        upgradeButton = findViewById(R.id.btnUpgrade);
        // Stays disabled until onAllSkuDetailsLoaded has all three plans.
        upgradeButton.setEnabled(false);
        delayedProgressBar = findViewById(R.id.progressBar);
        delayedProgressBar.setVisibility(View.VISIBLE);
        purchaseItemsList = findViewById(R.id.rvPurchaseItems);
        AppPreferencesManager.isShowLp(this);
        purchaseItemsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        purchaseAdapter = new PlanAdapter(new ArrayList<>());
        purchaseItemsList.setAdapter(purchaseAdapter);
        PurchasesUpdatedHandler purchaseListener = new PurchasesUpdatedHandler();
        List<String> subsSkuIds = new ArrayList();
        List<String> inappSkuIds = new ArrayList<String>();
        subsSkuIds.add(getString(R.string.sku_premium_weekly));
        subsSkuIds.add(getString(R.string.sku_premium_yearly));
        inappSkuIds.add(getString(R.string.sku_premium_lifetime));
        // Both slots start null so the first answering SKU listener waits for the other.
        skuDetailsByType.clear();
        skuDetailsByType.add(null);
        skuDetailsByType.add(null);
        // One subscription query covers both the weekly and the yearly SKU; the in-app query below
        // covers the lifetime SKU.
        SkuDetailsParams weeklyParams = SkuDetailsParams.newBuilder()
                .setSkusList(subsSkuIds)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        SkuDetailsParams lifetimeParams = SkuDetailsParams.newBuilder()
                .setSkusList(inappSkuIds)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // Pending purchases are enabled so PENDING states reach handlePurchaseState, which shows
        // its toast for them.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        // The listener is kept in a field and given both query parameter sets; the SKU queries
        // start from its setup callback.
        billingClient.startConnection(billingStateListener = new BillingSetupListener(weeklyParams, lifetimeParams));
        upgradeButton.setOnClickListener(new UpgradeClickListener());
        System.currentTimeMillis();
        findViewById(R.id.ivClose).setOnClickListener(new CloseClickListener());
        findViewById(R.id.tvRestorePurchases).setOnClickListener(new RestorePurchasesClickListener());
        scrollView = findViewById(R.id.scrollView);
        // Posted so the scroll reset runs after the views set up here have been handled.
        scrollView.post(new ScrollToTopRunnable());
        // Registered here and removed in onDestroy with the same reference.
        FirebaseInAppMessaging.getInstance()
                .addClickListener(inAppClickListener = new instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UpgradeClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // endConnection also ends a client that is still connecting or was disconnected.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // Removes the in-app messaging listener added in onCreate.
        FirebaseInAppMessaging.getInstance().removeClickListener(inAppClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receives false on billing disconnects reported by setup, feature checks and purchase
     * updates; the body is empty, so those events change nothing else.
     */
    public void onBillingConnectionChanged(boolean connected) {
    }

    /**
     * Handles the acknowledge result for one purchase. Only an OK response counts as a completed
     * purchase: thanks, analytics, Firestore record, premium flag, and closing the screen. Any
     * other response is logged and the screen stays open.
     */
    class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
        final Purchase purchase;

        AcknowledgeListener(Purchase purchase) {
            this.purchase = purchase;
        }

        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // Billing callbacks may arrive off the main thread, and toasts, LiveData.setValue and
            // activity navigation must run on it.
            runOnUiThread(new Runnable() {
                public void run() {
                    Bundle param = new Bundle();
                    param.putString(getString(R.string.event_billing_param_response_code), PurchaseChecker.mapResponseCodeToString(billingResult.getResponseCode(), context));
                    analytics.logEvent(getString(R.string.event_acknowledge_purchase), param);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Toast.makeText(context, getString(R.string.message_thanks_for_your_support), Toast.LENGTH_LONG).show();
                        Bundle params = new Bundle();
                        params.putString(getString(R.string.event_key_sku), (String) purchase.getProducts().get(0));
                        params.putString(getString(R.string.event_key_source), source);
                        params.putString(getString(R.string.event_key_position), getString(R.string.event_upgrade_activity));
                        int completeCount = AppPreferencesManager.getDownloadCompleteCount(context);
                        // Download counts above 100 are sent as ">100" to keep the parameter
                        // values few.
                        params.putString(getString(R.string.event_key_complete_count), completeCount > 100 ? ">100" : String.valueOf(completeCount));
                        long currentTime = System.currentTimeMillis();
                        long firstOpenTime = AppPreferencesManager.getFirstOpen(context);
                        // Example: 5,400,000 ms since first open gives 90 minutes sent as ">60", 1
                        // hour sent as "1", and 0 days. A negative gap, such as after a clock
                        // change, drops all three keys.
                        long timeElapsed = currentTime - firstOpenTime;
                        long minutes = timeElapsed / 60000;
                        long hours = timeElapsed / 3600000;
                        long days = timeElapsed / 86400000;
                        if (minutes >= 0) {
                            String minutesStr = minutes > 60 ? ">60" : String.valueOf(minutes);
                            params.putString(getString(R.string.event_key_purchase_interval_minutes), minutesStr);
                        }
                        if (hours >= 0) {
                            String hoursStr = hours > 72 ? ">72" : String.valueOf(hours);
                            params.putString(getString(R.string.event_key_purchase_interval_hours), hoursStr);
                        }
                        if (days >= 0) {
                            String daysStr = String.valueOf(days);
                            params.putString(getString(R.string.event_key_purchase_interval_days), daysStr);
                        }
                        analytics.logEvent(getString(R.string.event_purchase_complete), params);
                        // Uses purchasedSku, so flows started from the intent extras, which never
                        // set it, write no record.
                        recordPurchaseToFirestore(purchasedSku, purchase, BillingClient.BillingResponseCode.OK);
                        // Marks the premium state visible to the rest of the app through the
                        // shared LiveData.
                        AppLiveData.getVisible().setValue(Boolean.TRUE);
                        if (isFirstOpen) {
                            Bundle firstOpenParams = new Bundle();
                            firstOpenParams.putString(getString(R.string.event_key_type), getString(R.string.type_purchase_complete));
                            analytics.logEvent(getString(R.string.event_first_open_upgrade_exit), firstOpenParams);
                            // A failed start of MainActivity is swallowed so the finish below
                            // still runs.
                            try{
                                context.startActivity(
                                        new Intent(context, MainActivity.class)
                                                .putExtra("first_open_upgrade", true)
                                );
                            } catch (Exception ignore) {

                            }
                        }
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Hides the mask only after the fade ends; a cancelled animation leaves it visible at whatever
     * alpha it reached.
     */
    class FadeOutListener implements Animator.AnimatorListener {
        FadeOutListener() {
        }

        public void onAnimationEnd(Animator animation) {
            firstOpenMask.setVisibility(View.GONE);
        }

        public void onAnimationCancel(Animator animation) {
        }

        public void onAnimationRepeat(Animator animation) {
        }

        public void onAnimationStart(Animator animation) {
        }
    }

    /**
     * Shows the plans at fixed positions: 0 weekly, 1 yearly, 2 lifetime. Bound holders are cached
     * by position, so selection can restyle every row directly instead of rebinding.
     */
    class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {
        /**
         * Weekly price in micros, the base the yearly savings percent is measured against.
         */
        private long basePriceMicros;
        private List<SkuDetails> plans;
        /**
         * Holders cached by position. selectPlan writes to slots 0 and 1 without null checks, so
         * it needs both rows bound; slot 2 may be empty.
         */
        private PlanAdapter.PlanViewHolder[] planHolders = new PlanAdapter.PlanViewHolder[3];

        public PlanAdapter(List<SkuDetails> plans) {
            this.plans = plans;
        }

        public int getItemCount() {
            return plans.size();
        }

        /**
         * Chooses the text by position and by product type. Subscriptions with a free trial period
         * of exactly three characters, such as "P3D", show the trial days; others show the plain
         * wording.
         */
        public void onBindViewHolder(PlanAdapter.PlanViewHolder holder, int position) {
            SkuDetails plan = plans.get(position);
            if (position == 0) {
                planHolders[0] = holder;
                if (plan.getType().equals(BillingClient.SkuType.INAPP)) {
                    holder.titleText.setText(getString(R.string.premium_plan_title_inapp_1_week));
                    holder.descriptionText.setText(plan.getPrice());
                } else if (plan.getFreeTrialPeriod() == null || plan.getFreeTrialPeriod().length() != 3) {
                    holder.titleText.setText(getString(R.string.premium_plan_subs_line_1_weekly_without_free_trial, new Object[]{plan.getPrice()}));
                    holder.descriptionText.setText(getString(R.string.premium_plan_subs_line_2_weekly, new Object[]{plan.getPrice()}));
                } else {
                    holder.titleText.setText(getString(R.string.premium_plan_subs_line_1_weekly_with_free_trial, new Object[]{plan.getPrice(), parseTrialDays(plan.getFreeTrialPeriod())}));
                    holder.descriptionText.setText(getString(R.string.premium_plan_subs_line_2_weekly, new Object[]{plan.getPrice()}));
                }
            } else if (position == 1) {
                planHolders[1] = holder;
                if (plan.getType().equals(BillingClient.SkuType.INAPP)) {
                    holder.titleText.setText(getString(R.string.premium_plan_title_inapp_1_year));
                    // An in-app product in the yearly slot shows its price spread over 52.18 weeks
                    // alongside the full price.
                    holder.descriptionText.setText(getString(R.string.premium_plan_desc_inapp_1_month_1_year, new Object[]{formatPerPeriodPrice(plan, 52.17857142857143), plan.getPrice()}));
                } else {
                    // weeks per year
                    double weeksPerYear = 52.17857142857143;
                    // Example: weekly 1,990,000 and yearly 29,990,000 micros give "72%".
                    String savingsText = computeSavingsPercent(basePriceMicros, plan.getPriceAmountMicros(), weeksPerYear);
                    if (plan.getFreeTrialPeriod() == null || plan.getFreeTrialPeriod().length() != 3) {
                        holder.titleText.setText(getString(R.string.premium_plan_subs_line_1_yearly_without_free_trial));
                        holder.descriptionText.setText(getString(R.string.premium_plan_subs_line_2_yearly, new Object[]{formatPerPeriodPrice(plan, weeksPerYear), savingsText}));
                    } else {
                        holder.titleText.setText(getString(R.string.premium_plan_subs_line_1_yearly_with_free_trial, new Object[]{plan.getPrice(), parseTrialDays(plan.getFreeTrialPeriod())}));
                        holder.descriptionText.setText(getString(R.string.premium_plan_subs_line_2_yearly, new Object[]{formatPerPeriodPrice(plan, weeksPerYear), savingsText}));
                    }
                }
            } else if (position == 2) {
                planHolders[2] = holder;
                holder.titleText.setText(getString(R.string.premium_plan_lifetime_line_1, new Object[]{plan.getPrice()}));
                holder.descriptionText.setText(getString(R.string.premium_plan_lifetime_line_2));
                // The stored default plan is applied when the last row binds, because the rows it
                // restyles are bound by then. "w", "y" and "l" pick weekly, yearly and lifetime;
                // any other value selects nothing, so the button does nothing until a row is
                // tapped.
                String planPref = AppPreferencesManager.getDefaultPremiumPlan(UpgradeActivity.this);
                if (planPref.equals("w")) {
                    selectPlan(0);
                } else if (planPref.equals("y")) {
                    selectPlan(1);
                } else if (planPref.equals("l")) {
                    selectPlan(2);
                }
            }
        }

        public PlanAdapter.PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlanAdapter.PlanViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_purchase, parent, false)
            );
        }

        /**
         * Makes one row the selected plan, setting selectedSku and marking that row's view, radio
         * button and check icon while clearing the others. Each branch touches holders 0 and 1
         * unconditionally and holder 2 only if bound.
         */
        public void selectPlan(int position) {
            // Position 2 is accepted only when the list actually has a third plan.
            if (position != 2 || plans.size() > 2) {
                selectedSku = plans.get(position);
                if (position == 0) {
                    planHolders[0].itemView.setSelected(true);
                    planHolders[1].itemView.setSelected(false);
                    planHolders[0].radioButton.setChecked(true);
                    planHolders[1].radioButton.setChecked(false);
                    planHolders[0].checkIcon.setSelected(true);
                    planHolders[1].checkIcon.setSelected(false);
                    if (planHolders[2] != null) {
                        planHolders[2].itemView.setSelected(false);
                        planHolders[2].radioButton.setChecked(false);
                        planHolders[2].checkIcon.setSelected(false);
                    }
                } else if (position == 1) {
                    planHolders[0].itemView.setSelected(false);
                    planHolders[1].itemView.setSelected(true);
                    planHolders[0].radioButton.setChecked(false);
                    planHolders[1].radioButton.setChecked(true);
                    planHolders[0].checkIcon.setSelected(false);
                    planHolders[1].checkIcon.setSelected(true);
                    if (planHolders[2] != null) {
                        planHolders[2].itemView.setSelected(false);
                        planHolders[2].radioButton.setChecked(false);
                        planHolders[2].checkIcon.setSelected(false);
                    }
                } else if (position == 2) {
                    planHolders[0].itemView.setSelected(false);
                    planHolders[1].itemView.setSelected(false);
                    planHolders[0].radioButton.setChecked(false);
                    planHolders[1].radioButton.setChecked(false);
                    planHolders[0].checkIcon.setSelected(false);
                    planHolders[1].checkIcon.setSelected(false);
                    if (planHolders[2] != null) {
                        planHolders[2].itemView.setSelected(true);
                        planHolders[2].radioButton.setChecked(true);
                        planHolders[2].checkIcon.setSelected(true);
                    }
                }
            }
        }

        /**
         * Drops the lifetime slot when it is null so the list shows two rows. The base price is
         * read from the weekly entry in either case, and notifyDataSetChanged rebinds every row.
         */
        public void setPlans(List<SkuDetails> plans) {
            if (plans.get(2) == null) {
                this.plans = plans.subList(0, 2);
            } else {
                this.plans = plans;
            }
            basePriceMicros = plans.get(0).getPriceAmountMicros();
            notifyDataSetChanged();
        }

        /**
         * Holds the two text lines, radio button and check icon of one plan row; a tap anywhere on
         * the row selects it.
         */
        class PlanViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView titleText;
            TextView descriptionText;
            RadioButton radioButton;
            ImageView checkIcon;

            public PlanViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                titleText = itemView.findViewById(R.id.tvLine1);
                descriptionText = itemView.findViewById(R.id.tvLine2);
                radioButton = itemView.findViewById(R.id.radioButton);
                checkIcon = itemView.findViewById(R.id.premium_check);
                itemView.setOnClickListener(new ItemClickListener(PlanAdapter.this));
            }

            /**
             * Selects the plan at the holder's current adapter position; the adapter argument is
             * not stored.
             */
            class ItemClickListener implements View.OnClickListener {
                ItemClickListener(PlanAdapter planAdapter) {
                }

                public void onClick(View view) {
                    PlanAdapter.PlanViewHolder.this.getPlanAdapter().selectPlan(getAdapterPosition());
                }
            }

            /**
             * Gives the click listener the adapter that owns this holder.
             */
            final PlanAdapter getPlanAdapter() {
                return PlanAdapter.this;
            }
        }
    }

    /**
     * Callbacks for the completed-purchase write; success and failure both do nothing.
     */
    class PurchaseSuccessListener implements OnSuccessListener<DocumentReference> {
        PurchaseSuccessListener(UpgradeActivity upgradeActivity) {
        }

        public void onSuccess(DocumentReference documentReference) {
        }
    }

    class PurchaseFailureListener implements OnFailureListener {
        PurchaseFailureListener(UpgradeActivity upgradeActivity) {
        }

        public void onFailure(Exception exc) {
        }
    }

    /**
     * Callbacks for the failed-attempt write; both outcomes are ignored.
     */
    class OtherPurchaseSuccessListener implements OnSuccessListener<DocumentReference> {
        OtherPurchaseSuccessListener(UpgradeActivity upgradeActivity) {
        }

        public void onSuccess(DocumentReference documentReference) {
        }
    }

    class OtherPurchaseFailureListener implements OnFailureListener {
        OtherPurchaseFailureListener(UpgradeActivity upgradeActivity) {
        }

        public void onFailure(Exception exc) {
        }
    }

    /**
     * Starts a flow for a single in-app SKU named in the intent, once its details come back.
     */
    class InAppSkuResponseListener implements SkuDetailsResponseListener {
        final String sku;

        InAppSkuResponseListener(String str) {
            sku = str;
        }

        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            // The flow starts only when the first returned SKU is the one requested; an unknown
            // SKU comes back as an empty list and starts nothing. This sets selectedSku but not
            // purchasedSku.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty() && list.get(0).getSku().equals(sku)) {
                selectedSku = list.get(0);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(selectedSku)
                        .build();
                billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
            }
        }
    }

    /**
     * Does the same for a subscription SKU named in the intent, with the same match check and the
     * same effect on selectedSku.
     */
    class SubsSkuResponseListener implements SkuDetailsResponseListener {
        final String sku;

        SubsSkuResponseListener(String str) {
            sku = str;
        }

        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty() && list.get(0).getSku().equals(sku)) {
                selectedSku = (SkuDetails) list.get(0);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(selectedSku)
                        .build();
                billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
            }
        }
    }

    /**
     * Applies the fetched values only when fetch-and-activate succeeds; otherwise the bundled
     * defaults remain in effect.
     */
    class RemoteConfigFetchListener implements OnCompleteListener<Boolean> {
        final FirebaseRemoteConfig remoteConfig;

        RemoteConfigFetchListener(FirebaseRemoteConfig firebaseRemoteConfig) {
            remoteConfig = firebaseRemoteConfig;
        }

        public void onComplete(Task<Boolean> task) {
            if (task.isSuccessful()) {
                AnalyticsHelper.applyRemoteConfig(context, remoteConfig);
            }
        }
    }

    /**
     * Fetch failures are not acted on.
     */
    class RemoteConfigFailureListener implements OnFailureListener {
        RemoteConfigFailureListener(UpgradeActivity upgradeActivity) {
        }

        public void onFailure(Exception exc) {
        }
    }

    /**
     * Loads the application's banner ad sized for this activity unless AppPreferencesManager.isPs
     * reports true.
     */
    class ApplicationInitRunnable implements Runnable {
        ApplicationInitRunnable() {
        }

        public void run() {
            if (!AppPreferencesManager.isPs(context)) {
                ((BaseApplication) getApplication()).loadBannerAd(AdSizeHelper.getAdSize(UpgradeActivity.this));
            }
        }
    }

    /**
     * One second into the first open: if plans arrived, hide the mask; otherwise keep it up and
     * show its spinner.
     */
    class FirstOpenMaskRunnable implements Runnable {
        FirstOpenMaskRunnable() {
        }

        public void run() {
            if (plansLoaded) {
                hideFirstOpenMask();
                return;
            }
            firstOpenMask.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Three seconds into the first open: if plans arrived, hide the mask; otherwise log that
     * upgrade was unavailable and move on to MainActivity.
     */
    class FirstOpenTimeoutRunnable implements Runnable {
        FirstOpenTimeoutRunnable() {
        }

        public void run() {
            if (plansLoaded) {
                hideFirstOpenMask();
                return;
            }
            // Exceptions here are swallowed, so a failed start leaves the user on the masked
            // screen.
            try {
                if (analytics != null) {
                    Bundle param = new Bundle();
                    param.putString(getString(R.string.event_key_type), "false");
                    analytics.logEvent(getString(R.string.key_first_open_upgrade_available), param);
                    Bundle exitParam = new Bundle();
                    exitParam.putString(getString(R.string.event_key_type), getString(R.string.type_upgrade_unavailable));
                    analytics.logEvent(getString(R.string.event_first_open_upgrade_exit), exitParam);
                }
                startActivity(new Intent(UpgradeActivity.this, MainActivity.class));
                finish();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Receives every purchase result from the billing client. Service errors get a toast, an OK
     * result hands each purchase to processPurchase, any result other than OK or user-cancelled is
     * recorded as a failed attempt, and every result is logged with its response code.
     */
    class PurchasesUpdatedHandler implements PurchasesUpdatedListener {
        PurchasesUpdatedHandler() {
        }

        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Bundle param = new Bundle();
                    param.putString(getString(R.string.event_billing_param_response_code), PurchaseChecker.mapResponseCodeToString(billingResult.getResponseCode(), context));
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                        Toast.makeText(context, getString(R.string.message_response_code_service_timeout), Toast.LENGTH_LONG).show();
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        Toast.makeText(context, getString(R.string.message_response_code_service_unavailable), Toast.LENGTH_LONG).show();
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        Toast.makeText(context, getString(R.string.message_response_code_service_disconnected), Toast.LENGTH_LONG).show();
                        onBillingConnectionChanged(false);
                    } else if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {

                        for (Purchase purchase : list) {
                            UpgradeActivity.this.processPurchase(purchase);
                        }
                    }
                    // A user cancelling is not written to Firestore; all other non-OK codes are,
                    // though only when purchasedSku is set.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                        recordPurchaseToFirestore(purchasedSku, null, billingResult.getResponseCode());
                    }
                    param.putString(getString(R.string.event_key_direct), getString(R.string.event_value_false));
                    analytics.logEvent(getString(R.string.event_billing), param);
                }
            });
        }
    }

    /**
     * On a successful connection, checks subscription support, then queries both product sets into
     * one shared three-slot array. A failed setup does nothing, so the button stays disabled.
     */
    class BillingSetupListener implements BillingClientStateListener {
        final SkuDetailsParams weeklyParams;
        final SkuDetailsParams lifetimeParams;

        BillingSetupListener(SkuDetailsParams weeklyParams, SkuDetailsParams lifetimeParams) {
            this.weeklyParams = weeklyParams;
            this.lifetimeParams = lifetimeParams;
        }

        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // An unsupported or failed subscription check is logged and may toast, but the
                // queries below still run.
                BillingResult subsFeatureCheck = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                int responseCode = subsFeatureCheck.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        // The setup callback may run off the main thread, so the toast is posted
                        // to it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, getString(R.string.message_subs_feature_not_supported), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        onBillingConnectionChanged(false);
                    }
                    Bundle param = new Bundle();
                    param.putString(getString(R.string.event_billing_param_response_code), PurchaseChecker.mapResponseCodeToString(responseCode, context));
                    analytics.logEvent(getString(R.string.event_subs_feature_response_code), param);
                }
                // Shared by both listeners: the weekly listener fills slots 0 and 1, the lifetime
                // listener slot 2.
                SkuDetails[] skuDetails = new SkuDetails[3];
                if (billingClient.isReady()) {
                    // On the first open, a result of 1 from PurchaseChecker.checkPurchases is
                    // logged as already purchased and the user goes straight to MainActivity
                    // without seeing plans.
                    if (isFirstOpen && PurchaseChecker.checkPurchases(billingClient, UpgradeActivity.this) == 1) {
                        Bundle param = new Bundle();
                        param.putString(getString(R.string.event_key_type), getString(R.string.type_already_purchased));
                        analytics.logEvent(getString(R.string.event_first_open_upgrade_exit), param);
                        startActivity(new Intent(UpgradeActivity.this, MainActivity.class));
                        finish();
                        return;
                    }
                    billingClient.querySkuDetailsAsync(weeklyParams, new WeeklySkuDetailsListener(skuDetails));
                    billingClient.querySkuDetailsAsync(lifetimeParams, new LifetimeSkuDetailsListener(skuDetails));
                }
            }
        }

        /**
         * A dropped connection only calls the empty hook; no reconnect is attempted.
         */
        public void onBillingServiceDisconnected() {
            onBillingConnectionChanged(false);
        }

        /**
         * Collects the subscription results. The callback is moved to the main thread, so it and
         * the lifetime listener never touch the shared array or list at the same time.
         */
        class WeeklySkuDetailsListener implements SkuDetailsResponseListener {
            final SkuDetails[] skuArray;

            WeeklySkuDetailsListener(SkuDetails[] array) {
                skuArray = array;
            }

            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // A null list is logged and leaves slot 0 null, so
                            // onAllSkuDetailsLoaded is never reached.
                            if (list == null) {
                                analytics.logEvent(getString(R.string.event_sku_details_null), null);
                                return;
                            }

                            // An empty list also leaves the slot null; both paths keep the plans
                            // hidden.
                            if (list.size() >= 1) {
                                HashMap<String, SkuDetails> map = new HashMap();
                                // Every returned SKU goes into the map, but only the weekly and
                                // yearly ids fill array slots, so an unknown id cannot displace
                                // them.
                                for (SkuDetails details : list) {
                                    map.put(details.getSku(), details);
                                    if (details.getSku().equals(getString(R.string.sku_premium_weekly))) {
                                        skuArray[0] = details;
                                    } else if (details.getSku().equals(getString(R.string.sku_premium_yearly))) {
                                        skuArray[1] = details;
                                    }
                                }
                                // Filling slot 0 and then checking slot 1 makes whichever listener
                                // finishes second trigger onAllSkuDetailsLoaded exactly once.
                                skuDetailsByType.set(0, map);
                                if (skuDetailsByType.get(1) != null) {
                                    onAllSkuDetailsLoaded(skuArray);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Collects the in-app results into slot 2 and slot 1 of skuDetailsByType; its checks
         * mirror the weekly listener.
         */
        class LifetimeSkuDetailsListener implements SkuDetailsResponseListener {
            final SkuDetails[] skuArray;

            LifetimeSkuDetailsListener(SkuDetails[] array) {
                skuArray = array;
            }

            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list == null) {
                                analytics.logEvent(getString(R.string.event_sku_details_null), null);
                                return;
                            }

                            // A null or empty list leaves slot 1 null, so the plans are never
                            // shown.
                            if (list.size() >= 1) {
                                HashMap<String, SkuDetails> map = new HashMap<>();
                                for (SkuDetails details : list) {
                                    map.put(details.getSku(), details);
                                    if (details.getSku().equals(getString(R.string.sku_premium_lifetime))) {
                                        skuArray[2] = details;
                                    }
                                }
                                // Fills slot 1, then triggers the load only if the subscription
                                // slot has already answered.
                                skuDetailsByType.set(1, map);
                                if (skuDetailsByType.get(0) != null) {
                                    onAllSkuDetailsLoaded(skuArray);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the billing flow for the selected plan; before any plan is selected the tap does
     * nothing.
     */
    class UpgradeClickListener implements View.OnClickListener {
        UpgradeClickListener() {
        }

        public void onClick(View view) {
            if (selectedSku == null) {
                return;
            }
            Bundle param = new Bundle();
            param.putString(getString(R.string.event_key_sku), selectedSku.getSku());
            analytics.logEvent(getString(R.string.event_click_upgrade), param);
            // Copies the choice so the purchase callbacks can record which SKU was bought even if
            // the selection changes later.
            purchasedSku = selectedSku;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(purchasedSku)
                    .build();
            billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
        }
    }

    /**
     * Close button: logs the exit on first open, returns to MainActivity when needed, and always
     * finishes.
     */
    class CloseClickListener implements View.OnClickListener {
        CloseClickListener() {
        }

        public void onClick(View view) {
            if (isFirstOpen) {
                Bundle params = new Bundle();
                params.putString(getString(R.string.event_key_type), getString(R.string.type_close_button));
                analytics.logEvent(getString(R.string.event_first_open_upgrade_exit), params);
            }
            // From quick repost, the existing MainActivity is brought forward with CLEAR_TOP and
            // SINGLE_TOP.
            if (source.equals(getString(R.string.upgrade_source_quick_repost_activity))) {
                startActivity(
                        new Intent(context, MainActivity.class)
                                .addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                );
            } else {
                // Otherwise MainActivity is started only on the first open; other launches just
                // close and reveal whatever started this screen.
                if (isFirstOpen) {
                    startActivity(new Intent(context, MainActivity.class));
                }
            }
            finish();
        }
    }

    /**
     * Opens a dialog asking for an email address to restore purchases with.
     */
    class RestorePurchasesClickListener implements View.OnClickListener {
        RestorePurchasesClickListener() {
        }

        public void onClick(View view) {
            View dialogView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_restore_purchases, null
                    );
            AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.title_restore_purchases))
                    .setMessage(null)
                    .setPositiveButton(getString(R.string.dialog_button_confirm), new RestoreConfirmListener(
                            (EditText) dialogView.findViewById(R.id.editText),
                            dialogView
                    ))
                    .setNegativeButton(getString(R.string.button_text_cancel), new RestoreCancelListener(
                            this))
                    .create();

            // The custom view holding the email field is attached after create() and before
            // show().
            dialog.setView(dialogView);
            dialog.show();
            // Dialog buttons exist only after show(), so their caps style is changed here.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
        }

        /**
         * Handles the confirm button: validates the typed email, shows feedback toasts, and stores
         * the entry in Firestore with a time and user id.
         */
        class RestoreConfirmListener implements DialogInterface.OnClickListener {
            final EditText emailInput;
            final View dialogView;

            RestoreConfirmListener(EditText editText, View view) {
                emailInput = editText;
                dialogView = view;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = emailInput.getText().toString().trim();
                // Blank input returns at once, writing nothing and showing no toast; the dialog
                // still closes.
                if (email.isEmpty()) {
                    return;
                }

                // An invalid email only toasts here; the write below still runs for it.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(UpgradeActivity.this, getString(R.string.message_input_not_a_valid_email), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(UpgradeActivity.this, getString(R.string.message_processing), Toast.LENGTH_LONG).show();
                    try {
                        // The follow-up toast appears after a random delay of 4,000 ms up to just
                        // under 6,000 ms; a random value of 0.5 gives 5,000 ms.
                        dialogView.postDelayed(new ContactSupportRunnable(), (long) ((Math.random() * 2000) + 4000));
                    } catch (Exception e) {

                    }
                }

                // Reached for every non-empty entry, whether or not it passed the email check;
                // exceptions while building or submitting are swallowed.
                try {
                    HashMap<String, Object> doc = new HashMap<>();
                    doc.put(getString(R.string.field_name_content), email);
                    doc.put(getString(R.string.field_name_time), DateTimeUtils.getCurrentTimeString());
                    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    FirebaseAnalytics.getInstance(UpgradeActivity.this);
                    String uid = "__" + System.currentTimeMillis();
                    if (auth.getCurrentUser() != null) {
                        uid = auth.getCurrentUser().getUid();
                    }
                    doc.put("uid", uid);
                    firestore.collection(getString(R.string.collection_name_restore_purchases))
                            .add(doc)
                            .addOnSuccessListener(new RestoreSuccessListener(this))
                            .addOnFailureListener(new RestoreFailureListener());
                } catch (Exception e) {
                    // ignore
                }
            }

            /**
             * Shows the contact-support toast once the random delay ends.
             */
            class ContactSupportRunnable implements Runnable {
                ContactSupportRunnable() {
                }

                public void run() {
                    if (context != null) {
                        Toast.makeText(context, context.getString(R.string.message_contact_support_team), Toast.LENGTH_LONG).show();
                    }
                }
            }

            /**
             * A failed write shows the feedback-failed toast.
             */
            class RestoreFailureListener implements OnFailureListener {
                RestoreFailureListener() {
                }

                public void onFailure(Exception ignore) {
                    Toast.makeText(context, context.getString(R.string.message_feedback_failed), Toast.LENGTH_LONG).show();
                }
            }

            /**
             * A successful write shows nothing further.
             */
            class RestoreSuccessListener implements OnSuccessListener<DocumentReference> {
                RestoreSuccessListener(RestoreConfirmListener restorePurchasesClickListener) {
                }

                public void onSuccess(DocumentReference documentReference) {
                }
            }
        }

        /**
         * Cancel has no extra work; the dialog closes on its own.
         */
        class RestoreCancelListener implements DialogInterface.OnClickListener {
            RestoreCancelListener(RestorePurchasesClickListener restorePurchasesClickListener) {
            }

            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }

    /**
     * Resets the scroll view to the top when the posted task runs.
     */
    class ScrollToTopRunnable implements Runnable {
        ScrollToTopRunnable() {
        }

        public void run() {
            scrollView.scrollTo(0, 0);
        }
    }
}
