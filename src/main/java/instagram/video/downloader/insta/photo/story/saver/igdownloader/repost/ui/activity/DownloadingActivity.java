/*
 * Shows the progress of downloading a post from the URL passed in the launching intent. It drives
 * a PostDownloader and reacts to the messages the downloader sends to the Handler built in
 * onCreate. onCreate starts the downloader after 100 ms and schedules delayedCheck, which waits
 * 1700 ms for non-premium users and 0 ms for premium ones. The download begins only when both that
 * delay has passed and a post is ready; state then moves from 1 to 2 and ends at 4 (success
 * screen) or 3 (failure screen). Non-premium users also get an interstitial and a banner ad, while
 * a billing client re-checks purchases and can cut the delay short. Back presses and the cancel
 * icon choose how to cancel according to state.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.DownloadError;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.CongratsFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadFailedFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AdSizeHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.DownloadTask;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UpgradeClickListener;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkClient;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PurchaseChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class DownloadingActivity extends BaseActivity {
    /**
     * Holds the activity itself so the anonymous listeners below can pass a Context without
     * writing DownloadingActivity.this.
     */
    public Context context = this;
    private ImageView upgradeIcon, removeAdsIcon;
    /**
     * Filled from the "download_source" extra in onCreate. When it equals the browser source
     * string, the interstitial is not loaded and a back press on the success screen does not
     * reopen MainActivity.
     */
    public String downloadSource = "";
    private ProgressBar progressBar;
    public ValueAnimator progressAnimator;
    private boolean wasDownloadStartedOnPause;
    public String url;
    public PostDownloader postDownloader;
    /**
     * These flags coordinate the start of the download. delayPassed is set by delayedCheck, and
     * downloadReady and downloadStarted are set by startDownload. hasPendingPost and pendingPost
     * are set by message 14. cancelled keeps a stored post from being started.
     */
    public boolean isPremium, hasPendingPost, downloadReady, cancelled, paused,
        delayPassed, downloadStarted;
    // 1 = preparing, 2 = downloading, 3 = download failed, 4 = download finished
    public int state = 1;
    public Handler handler;
    /**
     * Timestamp used to throttle the track-colour fade so that it changes at most once every 60
     * ms.
     */
    public long lastProgressUpdate;
    public CongratsFragment congratsFragment = null;
    public InterstitialAd interstitialAd;
    /**
     * True between onAdOpened and onAdClosed of the interstitial.
     */
    public boolean adShowing;
    public TextView downloadingText, progressPercent;
    public CircularProgressIndicator progressIndicator;
    public FirebaseAnalytics analytics;
    /**
     * Kept as a field so the billing callback can remove the scheduled run and post it again at
     * once.
     */
    public Runnable delayedCheck;
    public Post pendingPost;
    /**
     * Set when the upgrade screen is launched and cleared in onActivityResult. While it is true, a
     * freshly loaded interstitial is not shown.
     */
    public boolean upgradeInProgress;
    public BillingClient billingClient;
    /**
     * Divisor for the overall percentage, replaced by message 10. It starts at 1, so progress
     * arriving before message 10 is divided by one.
     */
    public int totalItems = 1;
    /**
     * Maps each download id to its latest percentage. The same keys are used as notification ids
     * when the downloads are cancelled.
     */
    public Map<Integer, Integer> progressMap = new HashMap<>();
    private UpgradeClickListener upgradeClickListener;

    /**
     * Cancels the current download process based on the state.
     */
    public void cancelDownload() {
        // In state 1 nothing is downloading yet, so only network calls are cancelled. In state 2
        // the download tasks are cancelled. In states 3 and 4 this does nothing.
        if (state == 1)
            cancelOkHttpCalls();
        else if (state == 2)
            cancelAllDownloads();
    }

    /**
     * Cancels the running downloads and their progress notifications.
     */
    private void cancelAllDownloads() {
        // Without a downloader, nothing is cancelled and the method only finishes the activity.
        if (postDownloader != null) {
            // Cancels the downloader's own call and then each item's call, so that no part of the
            // post keeps transferring.
            if (postDownloader.call != null)
                postDownloader.call.cancel();
            for (DownloadTask task : postDownloader.downloadItems) {
                if (task.call != null)
                    task.call.cancel();
            }
            AppFeedbackHelper.isAndroid10OrLater();
            Toast.makeText(context, getString(R.string.message_download_canceled), Toast.LENGTH_LONG).show();
            analytics.logEvent(getString(R.string.event_download_cancelled), null);
            // Setting cancelled makes a later message 14 only store the post; startDownload then
            // refuses to start it.
            cancelled = true;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(DownloadingActivity.this);
            // Removes one notification per download id that has reported progress.
            for (Integer notificationId : progressMap.keySet()) {
                notificationManager.cancel(notificationId);
            }
        }
        finish();
    }

    /**
     * Used in state 2 to require a second back press within 5 seconds before the download is
     * cancelled.
     */
    private boolean backPressedOnce = false;
    private long lastBackPress = 0;

    /**
     * Cancels all ongoing OkHttp calls by accessing the shared OkHttpClient instance.
     */
    private void cancelOkHttpCalls() {
        Toast.makeText(context, getString(R.string.message_download_canceled)
            , Toast.LENGTH_LONG).show();
        analytics.logEvent(getString(R.string.event_download_cancelled), null);
        cancelled = true;
        // Access the shared OkHttpClient instance
        OkHttpClient client = NetworkClient.getClient();
        if (client != null) {
            // Cancel all queued calls
            Dispatcher dispatcher = client.dispatcher();
            for (Call call : dispatcher.queuedCalls()) {
                call.cancel();
            }
            // Cancel all running calls
            for (Call call : dispatcher.runningCalls()) {
                call.cancel();
            }
        }
        // The downloader's own call is cancelled directly as well.
        if (postDownloader != null && postDownloader.call != null)
            postDownloader.call.cancel();
        finish();
    }

    /**
     * Loads an interstitial ad if conditions are met.
     */
    public void loadInterstitialAd() {
        // The ad is created on the first call and reused afterwards. A call while the ad is
        // already loaded or loading does nothing.
        if (interstitialAd == null)
            createInterstitialAd();
        if (interstitialAd.isLoaded() || interstitialAd.isLoading())
            return;
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Creates an interstitial ad and sets its ad listener.
     */
    private void createInterstitialAd() {
        // Captured so onAdLoaded can log how long the load took.
        long startLoadingTime = System.currentTimeMillis();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.downloading_interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adShowing = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The "interstitial_ad" preferences hold a "first" flag and the time the ad was
                // last shown.
                SharedPreferences sharedPreferences = getSharedPreferences("interstitial_ad", 0);
                String quantity = sharedPreferences.getString("first", "first");
                // Shows the ad if it has never been shown, or was last shown more than 60 s ago.
                // The download must also not have finished or failed, and the user must not be
                // premium or on the upgrade screen. A missing timestamp defaults to now, so the 60
                // s test fails and only the first-time flag applies. Example: last shown at t,
                // loaded at t+45 s, so it is skipped; loaded at t+61 s, so it is shown.
                if ((quantity.equals("first") || (System.currentTimeMillis() - 60_000) > sharedPreferences.getLong("interstitial_ad_shown", System.currentTimeMillis())) && state != 4 && state != 3 && !isPremium && !upgradeInProgress) {
                    // The time and the flag are stored before show is called, so the next load
                    // measures its 60 s from this moment.
                    sharedPreferences.edit().putLong("interstitial_ad_shown", System.currentTimeMillis()).apply();
                    sharedPreferences.edit().putString("first", "second").apply();
                    interstitialAd.show();
                }

                // Loads of 5 s or less are logged as rounded seconds under the time key, so 2600
                // ms gives 3. Longer loads are logged as truncated seconds under the seconds key,
                // so 7900 ms gives 7.
                long timeToLoadAd = System.currentTimeMillis() - startLoadingTime;
                if (timeToLoadAd <= 5_000) {
                    Bundle bundle = new Bundle();
                    bundle.putLong(getString(R.string.event_key_time), Math.round(timeToLoadAd / 1000f));
                    analytics.logEvent(getString(R.string.event_key_ad_loaded), bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putLong(getString(R.string.event_key_seconds), timeToLoadAd / 1000);
                    analytics.logEvent(getString(R.string.event_key_ad_loaded), bundle);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adShowing = true;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including those from the cancel paths, plays the close animation that
        // matches the open animation in onCreate.
        overridePendingTransition(R.anim.media_close_enter
            , R.anim.media_close_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1143: request code of the upgrade screen
        if (requestCode == 1143)
            upgradeInProgress = false;
    }

    @Override
    public void onBackPressed() {
        // In state 1, cancelOkHttpCalls already calls finish before the default back handling
        // runs.
        if (state == 1) {
            cancelOkHttpCalls();
            super.onBackPressed();
        } else if (state == 2) {
            // In state 2, the first press only shows a hint. lastBackPress is updated on every
            // press, so presses at 0 s, 6 s and 8 s give a hint, a hint, and then a cancel.
            if (backPressedOnce && ((System.currentTimeMillis() - lastBackPress) < 5_000)) {
                cancelAllDownloads();
                super.onBackPressed();
            } else {
                Toast.makeText(this, getString(R.string.message_tap_back_again_to_cancel_download), Toast.LENGTH_SHORT).show();
                backPressedOnce = true;
            }
            lastBackPress = System.currentTimeMillis();
        } else if (state == 4) {
            analytics.logEvent(getString(R.string.event_congrats_back_pressed), null);
            if (!downloadSource.equals(getString(R.string.download_source_browser)))
                startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 300);
            finish();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_downloading_activity), null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
        // When the activity is recreated, MainActivity is brought forward, but the setup below
        // still runs.
        if (savedInstanceState != null) {
            startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        setContentView(R.layout.activity_downloading);

        downloadingText = findViewById(R.id.tvDownloadingText);
        downloadingText.setText(getString(R.string.message_waiting_for_download));

        progressIndicator = findViewById(R.id.progressIndicator);
        progressBar = findViewById(R.id.progressBar);
        // On API 22 and lower, the plain ProgressBar is shown instead of the circular indicator,
        // which is only updated above API 22.
        if (Build.VERSION.SDK_INT <= 22) {
            progressBar.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.INVISIBLE);
        }

        // Initialize the ValueAnimator for alpha change
        progressAnimator = ValueAnimator.ofInt(0, 255); // Alpha range from 0 to 255
        progressAnimator.setDuration(350); // Animation duration 350 ms

        // Define the alpha animation logic
        final int trackColor = ContextCompat.getColor(context, R.color.grey_200);
        // Fades the track colour's alpha from 0 to 255 over 350 ms. The 60 ms throttle means only
        // a handful of the animator's frames are applied.
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ((System.currentTimeMillis() - lastProgressUpdate) > 60) {
                    int alpha = (int) animation.getAnimatedValue();
                    progressIndicator.setTrackColor(ColorUtils.setAlphaComponent(trackColor, alpha));
                    lastProgressUpdate = System.currentTimeMillis();
                }
            }
        });
        progressPercent = findViewById(R.id.tvProgressPercent);
        findViewById(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });
        // Without a "url" extra the activity finishes, but onCreate still runs to the end with url
        // left null.
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
            downloadSource = getIntent().getStringExtra("download_source");
        } else {
            finish();
        }
        // The launch count is raised only while it is below 3, so it stops at 3.
        int launchCount = AppPreferencesManager.getLaunchCount(context);
        if (launchCount < 3)
            AppPreferencesManager.setLaunchCount(context, Math.max(0, ++launchCount));
        isPremium = AppPreferencesManager.isPs(this);
        // The ad load is posted so that it runs after the current layout pass, and it is skipped
        // for the browser source.
        if (!isPremium) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!downloadSource.equals(getString(R.string.download_source_browser)))
                        loadInterstitialAd();
                }
            });
        }
        upgradeIcon = findViewById(R.id.ivUpgrade);
        removeAdsIcon = findViewById(R.id.ivRemoveAds);
        upgradeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // Request code 1143 is what onActivityResult checks to clear
                    // upgradeInProgress.
                    startActivityForResult(new Intent(context, UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_downloading_activity_upgrade)), 1143);
                    upgradeInProgress = true;
                } else
                    Toast.makeText(context, getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
            }
        });
        removeAdsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    startActivityForResult(new Intent(context, UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_downloading_activity_remove_ads)), 1143);
                    upgradeInProgress = true;
                } else
                    Toast.makeText(context, getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
            }
        });
        // The billing client is built after the first layout pass, and its purchases listener does
        // nothing. After a successful setup, a checkPurchases result of 1 means premium. In that
        // case, if delayedCheck has not run yet, it is moved forward to run now instead of waiting
        // out the rest of its delay.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                BillingClient.Builder builder = BillingClient.newBuilder(DownloadingActivity.this);
                builder.setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                    }
                });
                builder.enablePendingPurchases();
                billingClient = builder.build();
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            isPremium = PurchaseChecker.checkPurchases(billingClient,
                                context) == 1 ? true : false;
                            if (isPremium && delayedCheck != null && !delayPassed) {
                                getWindow().getDecorView()
                                    .removeCallbacks(delayedCheck);
                                getWindow().getDecorView().post(delayedCheck);
                            }
                        } else
                            isPremium = false;
                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            }
        });
        // The downloader starts 100 ms after onCreate and reports back through the handler
        // messages.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                postDownloader = new PostDownloader(url, DownloadingActivity.this, downloadSource, false);
                postDownloader.start();
            }
        }, 100);
        // The download starts only when both the delay has passed and a post is ready, in
        // whichever order they arrive. If the post came first, it waits in pendingPost and starts
        // here. Otherwise message 14 starts it directly once downloadReady is set. downloadStarted
        // stops it from running twice, and a failure shown before it (state 3) keeps it from
        // running at all.
        final Runnable startDownload = new Runnable() {
            @Override
            public void run() {
                if (downloadStarted || paused || state == 3)
                    return;
                downloadReady = true;
                downloadStarted = true;
                state = 2;
                downloadingText.setText(getString(R.string.message_downloading));
                if (hasPendingPost && !cancelled)
                    postDownloader.startDownloads(pendingPost);
            }
        };
        // Non-premium users wait a further 500 ms, so their download starts no earlier than about
        // 2200 ms after onCreate. For premium users startDownload runs immediately.
        delayedCheck = new Runnable() {
            @Override
            public void run() {
                delayPassed = true;
                if (!isPremium)
                    getWindow().getDecorView().postDelayed(startDownload, 500);
                else
                    startDownload.run();
            }
        };
        int delay = !isPremium ? 1700 : 0;
        getWindow().getDecorView().postDelayed(delayedCheck, delay);
        // Messages: 10 = total item count, 11 = item progress, 12 = downloaded,
        // 13 = download failed, 14 = post ready to download
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 12 sets state to 4 first, so a late interstitial load will not show. The
                // success fragment is added 50 ms later over the root view.
                if (msg.what == 12) {
                    state = 4;
                    final Post post = (Post) msg.obj;
                    if (progressAnimator.isRunning())
                        progressAnimator.cancel();
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            congratsFragment = CongratsFragment.newInstance(post, downloadSource);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.media_open_enter, R.anim.media_open_exit, R.anim.media_close_enter, R.anim.media_close_exit);
                            transaction.add(R.id.root, congratsFragment);
                            transaction.commit();
                        }
                    }, 50);
                } else if (msg.what == 13) {
                    // Message 13 with error code CODE_1003 closes the screen without a failure
                    // screen; any other error adds DownloadFailedFragment over the root view.
                    if (progressAnimator.isRunning())
                        progressAnimator.cancel();
                    state = 3;
                    DownloadError downloadError = ((DownloadError) msg.obj);
                    if (downloadError.errorCode != DownloadError.CODE_1003) {
                        DownloadFailedFragment fragment = DownloadFailedFragment.newInstance(downloadError);

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.media_open_enter, R.anim.media_open_exit, R.anim.media_close_enter, R.anim.media_close_exit);
                        transaction.add(R.id.root, fragment);
                        transaction.commit();
                    } else
                        finish();
                } else if (msg.what == 14) {
                    // If startDownload has not run yet, or the user cancelled, the post is stored
                    // for later. Otherwise it starts at once, and the early return leaves
                    // hasPendingPost false.
                    if (!downloadReady || cancelled)
                        pendingPost = (Post) msg.obj;
                    else {
                        postDownloader.startDownloads((Post) msg.obj);
                        return true;
                    }
                    hasPendingPost = true;
                } else if (msg.what == 10) {
                    // Message 10 stores the item count and starts the track fade.
                    totalItems = msg.arg1;
                    progressAnimator.start();
                } else if (msg.what == 11) {
                    int progress_new = msg.arg1;
                    int downloadId = msg.arg2;
                    AppFeedbackHelper.isAndroid10OrLater();
                    // Each id's value is replaced, and the sum is divided by the item count. For
                    // example, three items at 100, 50 and an unreported one give 150 / 3 = 50%.
                    progressMap.put(downloadId, progress_new);
                    // Calculate the overall progress
                    int totalProgress = 0;
                    for (Integer progress : progressMap.values()) {
                        totalProgress += progress;
                    }
                    int overallProgress = totalProgress / totalItems;

                    // Update the progress indicator
                    if (overallProgress >= 2) {
                        progressPercent.setText(overallProgress + "%");
                        if (Build.VERSION.SDK_INT > 22) {
                            try {
                                // Any exception thrown while updating the indicator is ignored, so
                                // a progress update cannot break message handling.
                                progressIndicator.setProgressCompat(overallProgress, true);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                return true;
            }
        });
        // The listener is registered with in-app messaging here and removed again in onDestroy.
        upgradeClickListener = new UpgradeClickListener(this);
        FirebaseInAppMessaging.getInstance().addClickListener(upgradeClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FirebaseInAppMessaging.getInstance().removeClickListener(upgradeClickListener);

        // The billing connection is ended only if the posted setup had already created the client.
        if (billingClient != null)
            billingClient.endConnection();
        congratsFragment = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only url is replaced. The downloader already created in onCreate keeps the earlier URL,
        // and downloadSource is unchanged.
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wasDownloadStartedOnPause = downloadStarted;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Premium status is re-read on every resume, so returning from the upgrade screen hides
        // both icons. The banner is requested 500 ms later only if the user is still not premium.
        isPremium = AppPreferencesManager.isPs(this);
        upgradeIcon.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        removeAdsIcon.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPremium)
                    ((BaseApplication) getApplication()).loadBannerAd(AdSizeHelper.getAdSize(DownloadingActivity.this));
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
