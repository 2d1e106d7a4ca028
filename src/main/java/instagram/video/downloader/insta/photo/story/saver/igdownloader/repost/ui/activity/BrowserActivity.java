/*
 * Runs an in-app web browser for Instagram pages and turns media the pages report into downloads.
 * Each finished page or new title on an Instagram host gets an encoded script, picked for story or
 * post pages, passed to loadUrl. The page reports values through the "jsInterface" bridge;
 * UrlResultHandler parses them on the UI thread, shows a confirm dialog and either enqueues the
 * file with DownloadManager or hands a page URL to PostDownloader. Enqueued ids go into
 * downloadIds so DownloadReceiver reacts only to this screen's downloads. Pop-up windows are
 * stacked as extra WebViews in webViewParent, and getActiveWebView picks the top one for menu
 * actions and back handling. Intent extras can put the screen in login mode, where a new login
 * starts a pending post download and closes the browser.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.InstaUrl;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadCompleteFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ClipboardUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UpgradeClickListener;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.DateTimeUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PurchaseChecker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The inner classes are non-static and read and write these fields directly, so the fields act as
 * shared state between WebView callbacks, dialogs, receivers and menu handlers.
 */
public class BrowserActivity extends BaseActivity {

    /**
     * The main WebView, always the first child of webViewParent; pop-up WebViews are added above
     * it.
     */
    public WebView webView;
    private Toolbar toolbar;
    public LinearProgressIndicator progressIndicator;
    public View borderView;
    private ImageView closeButton;
    public TextView pageTitle;
    public TextView urlView;
    public MenuItem upgradeIconItem;
    private MenuItem upgradeItem, removeAdsItem;
    private MenuItem downloadItem, quickRepostItem;
    /**
     * Alias for the activity so inner classes can pass a Context without writing
     * BrowserActivity.this.
     */
    public Context context = this;
    /**
     * Login state read once in onCreate; the login check in shouldOverrideUrlLoading compares
     * against it so only a change from logged out to logged in counts.
     */
    public boolean loggedIn = false;
    /**
     * Set together with postUrl and downloadSource from intent extras when the browser is opened
     * to log in before a download; the pending download runs once after login and then both are
     * cleared.
     */
    public boolean shouldDownload = false;
    public FirebaseAnalytics analytics;
    /**
     * Starts as an empty string and is compared with string resources to pick the enter animation
     * in onCreate and the exit animation in finish.
     */
    private String source = "";
    public String postUrl;
    public String downloadSource;
    public boolean loginMode = false;
    /**
     * Makes the 429 fallback to the home page run at most once per activity instance, so a home
     * page that also answers 429 cannot cause a reload loop.
     */
    public boolean tooManyRequestsHandled = false;
    /**
     * The URL last asked for by an intent, after normalizeUrl; the 429 handler compares against it
     * to tell whether the failing request was the one the screen was opened for.
     */
    public String currentUrl;
    /**
     * Ids returned by DownloadManager.enqueue; DownloadReceiver ignores completion broadcasts
     * whose id is not in this set, including those of other apps and the -1 default.
     */
    public Set<Long> downloadIds = new HashSet<>();
    /**
     * Callback from a page's file input, kept until onActivityResult answers it and then set to
     * null so the same callback is not answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Arms the two-tap exit; any back press that is used for navigation resets it so the next
     * unused press only warns again.
     */
    private boolean backPressedOnce = false;
    public InterstitialAd interstitialAd;
    /**
     * Text-selection action mode, tracked so a back press closes it before navigating.
     */
    private ActionMode actionMode;
    /**
     * The top pop-up WebView; only used while webViewParent has two or more children, so a stale
     * reference after the last pop-up closes is ignored.
     */
    public WebView popupWebView;
    public ViewGroup webViewParent;
    /**
     * Registered in onCreate and unregistered in onDestroy; the pair must stay balanced or
     * unregisterReceiver throws.
     */
    private BroadcastReceiver broadcastReceiver = new DownloadReceiver();
    /**
     * Kept so the very same listener instance can be removed from in-app messaging in onDestroy.
     */
    private UpgradeClickListener inAppClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The transition is chosen before setContentView and after reading the source extra,
        // because overridePendingTransition must be called while the activity is starting.
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        // Screens that slide in from the side get the right_in pair, listed home/settings entry
        // points keep the previous screen still, and any other or missing source gets the media
        // open animation.
        if (getIntent() != null && getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
            if (source.equals(getString(R.string.source_media_player))
                    || source.equals(getString(R.string.source_account_downloads))) {
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else if (source.equals(getString(R.string.source_download_options))
                    || source.equals(getString(R.string.source_visit_button_home))
                    || source.equals(getString(R.string.source_in_browser_download_settings))
                    || source.equals(getString(R.string.source_in_browser_download_home))
                    || source.equals(getString(R.string.source_last_visited_home))) {
                overridePendingTransition(R.anim.right_in, R.anim.none);
            } else {
                overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
            }
        } else {
            overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
        }

        setContentView(R.layout.activity_browser);

        webViewParent = findViewById(R.id.webViewParent);
        webView = findViewById(R.id.webView);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressIndicator = findViewById(R.id.progressIndicator);
        borderView = findViewById(R.id.vBorder);
        closeButton = findViewById(R.id.ivClose);
        pageTitle = findViewById(R.id.tvPageTitle);
        urlView = findViewById(R.id.tvPageUrl);

        closeButton.setOnClickListener(new CloseClickListener());

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Settings must be in place before the first loadUrl so the first request already carries
        // the rewritten user agent and JavaScript is enabled.
        initWebViewSettings(webView.getSettings());

        // Pages in this WebView can call the bridge under the name "jsInterface"; the same name is
        // registered on each pop-up in onCreateWindow, so both must stay equal.
        webView.addJavascriptInterface(new JsBridge(), "jsInterface");

        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());

        // Captured before any page loads so later checks in login mode can detect a fresh login.
        loggedIn = InstagramUtils.isLoggedIn(this);

        // Log event
        Bundle bundle = new Bundle();
        // The bundle gathers the logged-in flag and the source before a single browser_activity
        // event is logged further down.
        bundle.putString(getString(R.string.event_key_logged_in_on_open_browser),
                (loggedIn ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false)));

        if (getIntent().hasExtra("login_mode")) {
            loginMode = getIntent().getBooleanExtra("login_mode", false);
        }

        // Both extras are needed; with only one of them the pending-download state is left
        // untouched.
        if (getIntent().hasExtra("shouldDownload") && getIntent().hasExtra("postUrl")) {
            shouldDownload = getIntent().getBooleanExtra("shouldDownload", false);
            postUrl = getIntent().getStringExtra("postUrl");
            downloadSource = getIntent().getStringExtra("download_source");

            bundle.putString("source", getString(R.string.source_login_required));
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            source = getString(R.string.source_launcher);
        }

        // A notification launch clears the notification whose id arrives in "nid", falling back to
        // id 0.
        if (source.equals(getString(R.string.source_notification))) {
            NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid", 0));
        }

        bundle.putString("source", source);
        analytics.logEvent(getString(R.string.event_browser_activity), bundle);

        // Without a "url" extra the canonical home URL is used, and currentUrl is set in both
        // cases before it is loaded and shown in the URL bar.
        if (getIntent().hasExtra("url")) {
            currentUrl = normalizeUrl(getIntent().getStringExtra("url"));
        } else {
            currentUrl = getString(R.string.instagram_home_canonical_url);
        }

        webView.loadUrl(currentUrl);
        urlView.setText(currentUrl);

        // Listens for DownloadManager completion broadcasts for the whole life of the activity,
        // not just while it is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(broadcastReceiver, intentFilter);

        // The interstitial is preloaded only when AppPreferencesManager.isPs is false, so it is
        // ready by the time a download finishes.
        if (!AppPreferencesManager.isPs(this)) {
            loadInterstitialAd();
        }

        // Observing with the activity as lifecycle owner stops the observer automatically after
        // destroy; VisibleObserver still checks isDestroyed as a guard.
        AppLiveData.getVisible().observe(this, new VisibleObserver());

        // The assignment inside the call keeps the listener reference for removal in onDestroy.
        FirebaseInAppMessaging.getInstance()
                .addClickListener(inAppClickListener = new UpgradeClickListener(this));
    }

    /**
     * Applies the same settings to the main WebView and to every pop-up, so both send the same
     * rewritten user agent. Pop-ups rely on multiple-window support and JavaScript window opening
     * enabled here; without them onCreateWindow is never called.
     */
    public void initWebViewSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // The user agent is edited so it no longer carries the WebView markers. Example: "(Linux;
        // Android 13; Phone Build/X1; wv) AppleWebKit/537.36 Version/4.0 Mobile" becomes "(Linux;
        // Android 13; Phone Build/X1) ..." after the first replace, then "(Linux; Android 13;
        // Phone) ..." after the Build pattern, then "... AppleWebKit/537.36 Mobile" after the
        // Version pattern.
        String ua = settings.getUserAgentString();

        if (ua.contains("; wv) ")) {
            ua = ua.replace("; wv) ", ") ");
            // The Build segment is only stripped when the "; wv" marker was found, because the
            // pattern depends on the closing parenthesis produced by the first replace.
            if (ua.contains(" Build/")) {
                Pattern buildInfoPattern = Pattern.compile(" Build/.*?\\) ");
                Matcher matcher = buildInfoPattern.matcher(ua);
                // In a replacement string a backslash escapes the next character, so "\\) "
                // inserts a literal ") " in place of the lazy " Build/...) " match.
                ua = matcher.replaceAll("\\) ");
            }
        }

        // Independent of the wv check; the lazy match removes only up to the first space after
        // "Version/", leaving one space between the neighbouring tokens.
        if (ua.contains(" Version/")) {
            Pattern versionInfoPattern = Pattern.compile(" Version/.*? ");
            Matcher matcher = versionInfoPattern.matcher(ua);
            ua = matcher.replaceAll(" ");
        }

        settings.setUserAgentString(ua);
    }

    /**
     * Close button in the toolbar; it finishes before logging, so the log call runs while the
     * activity is already finishing.
     */
    class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            finish();
            analytics.logEvent(getString(R.string.event_browser_log_in_exit), null);
        }
    }

    /**
     * Mirrors the enter animation chosen in onCreate so the screen leaves the way it came in. A
     * null source gets the media close pair, the side-entry sources slide out to the right, and
     * any other source, including the launcher one, gets the media open pair.
     */
    @Override
    public void finish() {
        super.finish();
        if (source == null) {
            overridePendingTransition(R.anim.media_close_enter, R.anim.media_close_exit);
        } else if (source.equals(getString(R.string.source_media_player))
                || source.equals(getString(R.string.source_account_downloads))) {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else if (source.equals(getString(R.string.source_download_options))
                || source.equals(getString(R.string.source_visit_button_home))
                || source.equals(getString(R.string.source_in_browser_download_settings))
                || source.equals(getString(R.string.source_in_browser_download_home))
                || source.equals(getString(R.string.source_last_visited_home))) {
            overridePendingTransition(R.anim.none, R.anim.right_out);
        } else {
            overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1140:
                if (resultCode == RESULT_OK) {
                    // Without the callback there is nobody to answer, and without data the
                    // fallback below answers the page with no file.
                    if (filePathCallback != null && data != null) {
                        Uri result = data.getData();
                        if (result != null) {
                            filePathCallback.onReceiveValue(new Uri[]{result});
                            filePathCallback = null;
                        } else {
                            ClipData clipData = data.getClipData();
                            if (clipData != null && clipData.getItemCount() != 0) {
                                Uri[] results = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    results[i] = clipData.getItemAt(i).getUri();
                                }
                                filePathCallback.onReceiveValue(results);
                                filePathCallback = null;
                            }
                        }
                    }
                }
                // A cancel or an answer without a file ends the page's chooser with none; after a
                // recreation there is no callback left to answer.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            backPressedOnce = false;
        } else if (webViewParent.getChildCount() >= 2) {
            if (popupWebView != null && popupWebView.canGoBack()) {
                popupWebView.goBack();
            } else {
                // Example with the main view and two pop-ups: the third child is removed and
                // destroyed, two children remain, so popupWebView becomes the second child; with
                // only the main view left the stale popupWebView is ignored by getActiveWebView.
                WebView closedWebView = (WebView) webViewParent.getChildAt(webViewParent.getChildCount() - 1);
                webViewParent.removeViewAt(webViewParent.getChildCount() - 1);
                closedWebView.destroy();
                if (webViewParent.getChildCount() >= 2) {
                    popupWebView = (WebView) webViewParent.getChildAt(webViewParent.getChildCount() - 1);
                }
            }
            backPressedOnce = false;
        } else if (webView.canGoBack()) {
            webView.goBack();
            backPressedOnce = false;
        } else {
            // The first unused press only shows a toast and arms the flag; the second consecutive
            // one leaves the activity and logs the exit.
            if (!backPressedOnce) {
                Toast.makeText(this,
                        getString(R.string.message_tap_back_again_to_exit_browser),
                        Toast.LENGTH_LONG).show();
                backPressedOnce = true;
            } else {
                super.onBackPressed();
                analytics.logEvent(getString(R.string.event_browser_log_in_exit), null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the download receiver registered in onCreate and removes the in-app message
        // listener added there, so neither outlives the activity.
        super.onDestroy();

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        FirebaseInAppMessaging.getInstance().removeClickListener(inAppClickListener);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("url")) {
            currentUrl = normalizeUrl(intent.getStringExtra("url"));

            if (!currentUrl.equals(getActiveWebView().getUrl())
                    && !currentUrl.equals(getString(R.string.instagram_home_canonical_url))) {
                getActiveWebView().loadUrl(currentUrl);
            }
        }

        // New download extras replace any pending download from an earlier intent.
        if (intent.hasExtra("shouldDownload") && intent.hasExtra("postUrl")) {
            shouldDownload = intent.getBooleanExtra("shouldDownload", false);
            postUrl = intent.getStringExtra("postUrl");
            downloadSource = intent.getStringExtra("download_source");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            getActiveWebView().reload();
        } else if (id == R.id.action_copy_link) {
            ClipboardUtils.copyToClipboard(context, getActiveWebView().getUrl());
            Toast.makeText(context,
                    getString(R.string.message_link_copied),
                    Toast.LENGTH_SHORT).show();
        } else if (id == R.id.action_share_link) {
            ShareIntents.shareTextChooser(getActiveWebView().getUrl(), context);
        } else if (id == R.id.action_download) {
            // The first download tap only shows the how-to dialog and records that it was seen;
            // nothing is downloaded until the next tap.
            if (!AppPreferencesManager.isViewedInBrowserDownloadTips(this)) {
                showHowToDownloadDialog(false);
                AppPreferencesManager.setViewedInBrowserDownloadTips(this, true);
            } else {
                startDownload(getActiveWebView().getUrl());
            }
        } else if (id == R.id.action_go_back) {
            getActiveWebView().goBack();
        } else if (id == R.id.action_go_forward) {
            getActiveWebView().goForward();
        } else if (id == R.id.action_how_to_download) {
            showHowToDownloadDialog(false);
        } else if (id == R.id.action_send_feedback) {
            // The feedback dialog opens only with a network connection; otherwise a toast explains
            // why.
            if (NetworkUtils.isNetworkAvailable(context)) {
                AppFeedbackHelper.showFeedbackDialog(this, 5);
            } else {
                Toast.makeText(context,
                        getString(R.string.message_no_network_connection),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.action_remove_ads) {
            AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_browser_menu_removed_ads), this);
        } else if (id == R.id.action_share_this_app) {
            ShareIntents.shareTextChooser(AppPreferencesManager.getShareAppUrl(context), context);

            // Log event
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_source), getString(R.string.source_browser));
            analytics.logEvent(getString(R.string.event_share_app), bundle);
        } else if (id == R.id.action_send_this_app) {
            ShareIntents.shareTextToDirect(AppPreferencesManager.getSendAppUrl(context), this);

            // Log event
            Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_source), getString(R.string.source_browser));
            analytics.logEvent(context.getString(R.string.event_send_app), bundle);
        } else if (id == R.id.action_open_gallery) {
            startActivity(new Intent(this, GalleryActivity.class));
        } else if (id == R.id.action_upgrade) {
            AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_browser_menu_upgrade), this);
        } else if (id == R.id.action_upgrade_icon) {
            AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_browser_toolbar_upgrade_icon), this);
        } else if (id == R.id.action_quick_repost) {
            quickRepost(getActiveWebView().getUrl());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Change state of back and forward menu items
        MenuItem goBackItem, goForwardItem;

        goBackItem = menu.findItem(R.id.action_go_back);
        goForwardItem = menu.findItem(R.id.action_go_forward);

        // Back and forward are enabled from the active view's history each time the menu is
        // prepared.
        goBackItem.setEnabled(getActiveWebView().canGoBack());
        goForwardItem.setEnabled(getActiveWebView().canGoForward());

        downloadItem = menu.findItem(R.id.action_download);
        quickRepostItem = menu.findItem(R.id.action_quick_repost);

        updateMenuItemsVisibility(getActiveWebView().getUrl());

        upgradeItem = menu.findItem(R.id.action_upgrade);
        upgradeIconItem = menu.findItem(R.id.action_upgrade_icon);
        removeAdsItem = menu.findItem(R.id.action_remove_ads);

        updateUpgradeMenuItems();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method is called when permission request is completed by user
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1003 is shared by every permission request in this class. Only the first entry of
        // grantResults is checked, and an empty array from a cancelled request shows nothing; a
        // granted result needs no action here.
        switch (requestCode) {
            case 1003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission was denied
                    PermissionHelper.showPermissionDialog(this,
                            getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                            new PermissionRetryListener());
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // Upgrade items are refreshed on every resume because the purchase state can change while
        // another screen, such as the upgrade screen, is in front.
        super.onResume();

        updateUpgradeMenuItems();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called from DownloadReceiver on the main thread once a tracked file proved readable; it also
     * raises the stored completed-download count by one.
     */
    public void onDownloadComplete(Uri uri, String mimeType) {
        // Show download complete toast
        Toast.makeText(BrowserActivity.this,
                getString(R.string.notification_download_complete), Toast.LENGTH_SHORT).show();

        AppPreferencesManager.setDownloadCompleteCount(context,
                AppPreferencesManager.getDownloadCompleteCount(context) + 1);

        DownloadCompleteFragment fragment = DownloadCompleteFragment.newInstance(uri, mimeType);

        // The fragment is added without a container, only as a tagged fragment. A commit after the
        // activity saved its state throws IllegalStateException, and the catch drops that error so
        // a late broadcast cannot crash the screen.
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(fragment, "");
            fragmentTransaction.commit();
        } catch (Exception e) {}
    }

    /**
     * Reacts only to ids in downloadIds; the rest of the completion broadcasts on the device pass
     * through untouched.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id yields -1, which is never in the set.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadIds.contains(id)) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // A null Uri means DownloadManager has no file for this id, for example after a
                // failed or removed download, and is reported as "uri_null".
                Uri uri = downloadManager.getUriForDownloadedFile(id);
                String mimeType = downloadManager.getMimeTypeForDownloadedFile(id);

                if (uri != null) {
                    try {
                        // Opening and closing a stream probes that the file really exists and is
                        // readable before success is announced; the two failure kinds are logged
                        // with different reason values.
                        getContentResolver().openInputStream(uri).close();

                        onDownloadComplete(uri, mimeType);

                        // Log download complete with type
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.event_key_type), mimeType);
                        analytics.logEvent(getString(R.string.event_download_complete_in_browser), bundle);
                    } catch (FileNotFoundException e) {
                        Toast.makeText(BrowserActivity.this,
                                getString(R.string.message_download_failed_try_again),
                                Toast.LENGTH_SHORT).show();

                        // Log download failed with reason
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.event_key_reason), "file_not_found");
                        analytics.logEvent(getString(R.string.event_download_failed_in_browser), bundle);

                        AppPreferencesManager.setDownloadFailedCount(context, AppPreferencesManager.getDownloadFailedCount(context) + 1);
                    } catch (IOException e) {
                        Toast.makeText(BrowserActivity.this,
                                getString(R.string.message_download_failed_try_again),
                                Toast.LENGTH_SHORT).show();

                        // Log download failed with reason
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.event_key_reason), "io_exception");
                        analytics.logEvent(getString(R.string.event_download_failed_in_browser), bundle);

                        AppPreferencesManager.setDownloadFailedCount(context, AppPreferencesManager.getDownloadFailedCount(context) + 1);
                    }
                } else {
                    Toast.makeText(BrowserActivity.this,
                            getString(R.string.message_download_failed_try_again),
                            Toast.LENGTH_SHORT).show();

                    // Log download failed with reason
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.event_key_reason), "uri_null");
                    analytics.logEvent(getString(R.string.event_download_failed_in_browser), bundle);

                    AppPreferencesManager.setDownloadFailedCount(context, AppPreferencesManager.getDownloadFailedCount(context) + 1);
                }
            }
        }
    }

    private String normalizeUrl(String url) {
        if (Uri.parse(url).getScheme() == null) {
            return "https://" + url;
        } else {
            return url;
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads run the same logic; newer Android versions call the
     * WebResourceRequest one, older ones the String one, so a change must be made in both.
     */
    class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Anything starting with "http" stays in the WebView; other schemes are handed to
            // AppFeedbackHelper.openLink and the load is cancelled by returning true.
            if (url.startsWith("http")) {
                // In login mode every navigation to the site's www address re-checks the login
                // state, since the login flow ends with a redirect there.
                if (loginMode && url.startsWith("https://www.instagram.com/")) {
                    boolean loggedInNow = InstagramUtils.isLoggedIn(context);

                    // Only the change from logged out at start to logged in now counts, so someone
                    // already logged in when the browser opened never triggers this.
                    if (!loggedIn && loggedInNow) {
                        // Log event
                        analytics.logEvent(getString(R.string.event_instagram_logged_in), null);

                        Toast.makeText(context,
                                getString(R.string.message_successfully_logged_in_instagram),
                                Toast.LENGTH_SHORT).show();

                        // The pending download runs once and is cleared before finishing, so a
                        // later navigation cannot start it again.
                        if (shouldDownload && postUrl != null) {
                            new PostDownloader(postUrl, BrowserActivity.this, downloadSource, true).start();

                            // Log event
                            analytics.logEvent(getString(R.string.event_download_after_login), null);

                            shouldDownload = false;
                            postUrl = null;
                        }

                        finish();
                    }
                }
                // Returning false lets the WebView load the http(s) URL itself.
                return false;
            } else {
                AppFeedbackHelper.openLink(context, url);
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("http")) {
                if (loginMode && url.startsWith("https://www.instagram.com/")) {
                    boolean loggedInNow = InstagramUtils.isLoggedIn(context);

                    if (!loggedIn && loggedInNow) {
                        // Log event
                        analytics.logEvent(getString(R.string.event_instagram_logged_in), null);

                        Toast.makeText(context,
                                getString(R.string.message_successfully_logged_in_instagram),
                                Toast.LENGTH_SHORT).show();

                        if (shouldDownload && postUrl != null) {
                            new PostDownloader(postUrl, BrowserActivity.this, downloadSource, true).start();

                            // Log event
                            analytics.logEvent(getString(R.string.event_download_after_login), null);

                            shouldDownload = false;
                            postUrl = null;
                        }

                        finish();
                    }
                }
                return false;
            } else {
                AppFeedbackHelper.openLink(context, url);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);

            urlView.setText(url);
            updateMenuItemsVisibility(url);
            pageTitle.setText(getString(R.string.webpage_title_loading));

            progressIndicator.setVisibility(View.VISIBLE);
            borderView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            progressIndicator.setVisibility(View.GONE);
            borderView.setVisibility(View.VISIBLE);

            urlView.setText(url);

            // Only logs the error page; the page itself is left as loaded.
            if (url.startsWith("https://m.facebook.com/oauth/error/")) {
                // Redirects to error page
                analytics.logEvent(getString(R.string.event_facebook_oauth_error), null);
            }

            updateMenuItemsVisibility(url);
            pageTitle.setText(webView.getTitle());
            if (!InstagramUtils.isInstagramHost(webView.getUrl())) {
                return;
            }

            // Story, user-story and highlight pages get the story script and every other Instagram
            // page the post script. The check runs on the view's current URL, not the url
            // argument, so a redirect is judged by where it ended; Locale.US keeps the
            // lower-casing free of locale-specific rules.
            if (InstagramUtils.isUserStoryUrl(webView.getUrl())
                    || InstagramUtils.isStoryUrl(webView.getUrl())
                    || webView.getUrl().toLowerCase(Locale.US).startsWith("https://www.instagram.com/stories/highlights")) {
                webView.loadUrl(getStoryScript());
            } else {
                webView.loadUrl(getPostScript());
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(webView, request, errorResponse);

            if (errorResponse.getStatusCode() == 429) {
                String url = request.getUrl().toString();

                if (url.equals(getString(R.string.instagram_login_url))
                        && url.equals(currentUrl)
                        && !tooManyRequestsHandled) {
                    getActiveWebView().loadUrl(getString(R.string.instagram_home_canonical_url));

                    // Log event
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.event_key_source),
                            getString(R.string.event_error_to_many_requests_source_login));
                    bundle.putString(context.getString(R.string.event_key_logged_in),
                            (InstagramUtils.isLoggedIn(context) ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false)));
                    analytics.logEvent(getString(R.string.event_error_to_many_requests), bundle);

                    tooManyRequestsHandled = true;
                }
            }
        }
    }

    class JsBridge {

        @JavascriptInterface
        public void onReceivedValue(String value) {
            if (value != null) {
                handleReceivedValue(value);
            }
        }
    }

    /**
     * Posts the work to the UI thread because the bridge method runs on a WebView thread.
     */
    public void handleReceivedValue(String value) {
        runOnUiThread(new UrlResultHandler(value));
    }

    /**
     * Parses one value from the page and asks the user whether to download it. A multi-part value
     * is split on ", " into at most four fields, read as index, post info, post URL and media URL;
     * with the limit of four, "2, a, b, c, d" gives a fourth field of "c, d". A single-field value
     * is taken whole as the media URL.
     */
    class UrlResultHandler implements Runnable {

        final String text;

        UrlResultHandler(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            String activePageUrl = getActiveWebView().getUrl();

            // Values are ignored while the active page is not on an Instagram host or has no URL
            // yet, so a page on another site cannot start downloads.
            if (activePageUrl == null || !InstagramUtils.isInstagramHost(activePageUrl)) {
                return;
            }

            String[] info = text.split(", ", 4);

            String url;

            if (info.length == 1) {
                url = text;
            } else {
                url = info[3];
            }

            Uri uri = Uri.parse(url);

            // A media value not starting with "http" cannot go to DownloadManager, so the user is
            // offered a download of the page instead. On highlight or user-story pages that is the
            // page URL; otherwise it is the post URL from the third field, and an empty one
            // removes the OK button so only Cancel remains.
            if (!url.startsWith("http")) {
                String pageUrl = getActiveWebView().getUrl();

                if (InstagramUtils.isHighlightsUrl(pageUrl) || InstagramUtils.isUserStoryUrl(pageUrl)) {
                    url = pageUrl;
                } else {
                    url = info[2];

                    if (url == null || url.isEmpty()) {
                        url = null;
                    }
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                        .setMessage(getString(R.string.message_download_forbidden))
                        .setNegativeButton(getString(R.string.button_text_cancel), new ForbiddenCancelListener());

                if (url != null) {
                    builder.setPositiveButton(getString(R.string.dialog_button_ok), new PermissionDownloadListener(url));
                }

                AlertDialog dialog = builder.create();

                dialog.show();

                // The dialog's buttons exist only after show(), so the text style is changed
                // afterwards.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
            } else if (uri.getLastPathSegment() != null) {
                String str = uri.getLastPathSegment().toLowerCase();

                final String mimeType;

                // Determine MIME type for known extensions
                if (str.endsWith("jpg") || str.endsWith("jpeg")) {
                    mimeType = "image/jpeg";
                } else if (str.endsWith("webp")) {
                    mimeType = "image/webp";
                } else if (str.endsWith("mp4")) {
                    mimeType = "video/mp4";
                } else if (str.endsWith("gif")) {
                    mimeType = "image/gif";
                } else if (str.endsWith("png") || str.endsWith("bmp") || str.endsWith("ico")) {
                    mimeType = "image/*";
                } else if (str.endsWith("3gp") || str.endsWith("mkv") || str.endsWith("mov")) {
                    mimeType = "video/*";
                } else {
                    mimeType = "*/*";
                }

                AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                        .setTitle(mimeType.startsWith("image") ?
                                getString(R.string.title_download_photo) : getString(R.string.title_download_video))
                        .setPositiveButton(getString(R.string.dialog_button_ok), new DownloadClickListener(url, mimeType, info, uri))
                        .setNegativeButton(getString(R.string.button_text_cancel), new TitleCancelListener())
                        .create();

                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
            }
        }

        /**
         * OK button of the page-download dialog. If the storage permission is missing it only asks
         * for it with code 1003, which onRequestPermissionsResult handles by answering a denial;
         * otherwise PostDownloader fetches the page URL with the browser as download source.
         */
        class PermissionDownloadListener implements DialogInterface.OnClickListener {

            final String url;

            PermissionDownloadListener(String url) {
                this.url = url;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Newer Android versions ask for the media read permissions instead of the storage
                // list, chosen by SDK level.
                if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // No need to show an explanation, request the permission
                    ActivityCompat.requestPermissions(BrowserActivity.this,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                    new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                    PermissionHelper.STORAGE_PERMISSIONS,
                            1003);
                } else {
                    new PostDownloader(url, BrowserActivity.this, getString(R.string.download_source_browser), true).start();
                }
            }
        }

        /**
         * Cancel needs no work because an AlertDialog button dismisses the dialog by itself.
         */
        class TitleCancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }

        /**
         * OK button of the direct-download dialog: checks permission, builds a file name, enqueues
         * the media URL and tracks the id for DownloadReceiver.
         */
        class DownloadClickListener implements DialogInterface.OnClickListener {

            final String url, mimeType;
            final String[] info;
            final Uri uri;

            DownloadClickListener(String url, String mimeType, String[] info, Uri uri) {
                this.url = url;
                this.mimeType = mimeType;
                this.info = info;
                this.uri = uri;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // No need to show an explanation, request the permission
                    ActivityCompat.requestPermissions(BrowserActivity.this,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                    new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                    PermissionHelper.STORAGE_PERMISSIONS,
                            1003);
                } else {
                    // Determine the file name
                    String fn = URLUtil.guessFileName(url, null, mimeType);
                    String extension = fn.substring(fn.lastIndexOf(".") + 1, fn.length());
                    fn = DateTimeUtils.getCurrentTime() + "." + extension;

                    String newFileName = null;
                    String pageUrl = getActiveWebView().getUrl();

                    // Highlight pages name the file user~highlight type~highlight id~1; the user
                    // name comes from the post-info field.
                    if (InstagramUtils.isHighlightsUrl(pageUrl)) {
                        Matcher matcher = InstagramUtils.highlightsPattern.matcher(pageUrl);

                        if (matcher.find()) {
                            String highlightId = matcher.group(1);

                            String username = InstagramUtils.getProfileUsername(info[1]);

                            if (username != null) {
                                newFileName = username + "~" + InstaUrl.TYPE_HIGHLIGHT + "~" + highlightId + "~1." + extension;
                            }
                        }
                    } else if (InstagramUtils.isUserStoryUrl(pageUrl)) {
                        Matcher matcher = InstagramUtils.storyPattern.matcher(pageUrl);

                        if (matcher.find()) {
                            newFileName = matcher.group(1) + "~story~" + matcher.group(2) + "~1." + extension;
                        }
                    } else {
                        // For posts the reported index is used as the last part, for example
                        // "user1~p~XYZ~2.jpg" from index 2 and the two groups postPattern
                        // captures; an index of 0, a missing user name or a URL not matching the
                        // pattern keeps the timestamp name.
                        int index = Integer.parseInt(info[0]);
                        String postInfo = info[1];
                        String postUrl = info[2];

                        String username = InstagramUtils.getProfileUsername(postInfo);

                        if (index != 0 && username != null && postUrl != null) {
                            Matcher matcher = InstagramUtils.postPattern.matcher(postUrl);

                            if (matcher.find()) {
                                newFileName = username + "~" + matcher.group(1) + "~" + matcher.group(2) + "~" + index + "." + extension;
                            }
                        }
                    }

                    if (newFileName != null) {
                        fn = newFileName;
                    }

                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                    // The file goes to a subfolder of the public Downloads directory, and the
                    // returned id must be stored before the download can finish or the completion
                    // broadcast would be ignored.
                    long id = downloadManager.enqueue(new DownloadManager.Request(uri)
                            .setTitle(fn)
                            .setDescription(getString(R.string.message_downloading))
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Downloader for Instagram/" + fn)
                            .setMimeType(mimeType));

                    downloadIds.add(id);

                    Toast.makeText(BrowserActivity.this,
                            getString(R.string.message_downloading),
                            Toast.LENGTH_LONG).show();

                    // The ad is shown half a second later, after the toast has appeared.
                    getWindow().getDecorView().postDelayed(new InterstitialRunnable(), 500);
                }
            }

            /**
             * Checks isPs again when it runs, since the purchase state may have changed during the
             * delay.
             */
            class InterstitialRunnable implements Runnable {

                @Override
                public void run() {
                    if (!AppPreferencesManager.isPs(BrowserActivity.this)) {
                        showInterstitialAd();
                    }
                }
            }
        }

        /**
         * Cancel on the forbidden dialog; the dialog closes on its own.
         */
        class ForbiddenCancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }
    }

    /**
     * Retry button of the permission explanation dialog; it asks again with the same code, so a
     * further denial shows the explanation again.
     */
    class PermissionRetryListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Retry for permission
            ActivityCompat.requestPermissions(BrowserActivity.this,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                            PermissionHelper.STORAGE_PERMISSIONS,
                    1003);
        }
    }

    /**
     * Button of the how-to dialog; tapping it only dismisses the dialog.
     */
    class HowToDownloadListener implements DialogInterface.OnClickListener {

        final boolean remember;

        HowToDownloadListener(BrowserActivity activity, boolean remember) {
            this.remember = remember;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    /**
     * One instance is shared by the main WebView and, through onCreateWindow, by every pop-up, so
     * its callbacks always act on the view passed in or on the shared bar and title views.
     */
    class BrowserChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            BrowserActivity.this.filePathCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            try {
                if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // No need to show an explanation, request the permission
                    ActivityCompat.requestPermissions(BrowserActivity.this,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                    new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                    PermissionHelper.STORAGE_PERMISSIONS,
                            1003);
                    // No chooser opens: the page's input is answered with no file, so it can ask again.
                    filePathCallback.onReceiveValue(null);
                    return true;
                } else {
                    startActivityForResult(intent, 1140);
                    return true;
                }
            } catch (ActivityNotFoundException e) {
                filePathCallback.onReceiveValue(null);
                return true;
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (newProgress >= 1 && newProgress < 100 && progressIndicator.getVisibility() == View.GONE) {
                progressIndicator.setVisibility(View.VISIBLE);
                borderView.setVisibility(View.GONE);
            }

            if (newProgress == 100) {
                progressIndicator.setVisibility(View.GONE);
                borderView.setVisibility(View.VISIBLE);

                pageTitle.setText(view.getTitle());

                urlView.setText(view.getUrl());
                updateMenuItemsVisibility(view.getUrl());
            }

            progressIndicator.setProgressCompat(newProgress, true);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);

            BrowserActivity.this.webView.postDelayed(new TitleRunnable(webView), 100);

            urlView.setText(webView.getUrl());
            updateMenuItemsVisibility(webView.getUrl());

            if (!InstagramUtils.isInstagramHost(webView.getUrl())) {
                return;
            }

            if (InstagramUtils.isUserStoryUrl(webView.getUrl())
                    || InstagramUtils.isStoryUrl(webView.getUrl())
                    || webView.getUrl().toLowerCase(Locale.US).startsWith("https://www.instagram.com/stories/highlights")) {
                webView.loadUrl(getStoryScript());
            } else {
                webView.loadUrl(getPostScript());
            }
        }

        @Override
        public void onCloseWindow(WebView window) {

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (!isDialog && isUserGesture) {
                // The new view gets the same settings, bridge and clients as the main one, so
                // media reported from a pop-up reaches the same handler.
                WebView newWebView = new WebView(context);
                popupWebView = newWebView;
                initWebViewSettings(newWebView.getSettings());
                newWebView.addJavascriptInterface(new JsBridge(), "jsInterface");
                newWebView.setWebChromeClient(this);
                newWebView.setWebViewClient(new BrowserWebViewClient());
                newWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                // Added last, it is drawn on top and is the child that getActiveWebView and
                // onBackPressed treat as current.
                webViewParent.addView(newWebView);

                // The page's window request completes only after the new WebView is put into the
                // transport and the message is sent back.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        /**
         * Reads the title of the view that received it, not always the main WebView.
         */
        class TitleRunnable implements Runnable {

            final WebView webView;

            TitleRunnable(WebView webView) {
                this.webView = webView;
            }

            @Override
            public void run() {
                pageTitle.setText(webView.getTitle());
            }
        }
    }

    /**
     * Decodes the concatenated post string twice with Base64 and returns the text that
     * onPageFinished and onReceivedTitle pass to loadUrl. The parts only form valid Base64 when
     * joined in order, so none of them can be edited alone.
     */
    public String getPostScript() {
        return new String(Base64.decode(Base64.decode(buildPostScript(), Base64.DEFAULT), Base64.DEFAULT));
    }

    /**
     * Same double decoding as getPostScript, applied to the story string pieces.
     */
    public String getStoryScript() {
        return new String(Base64.decode(Base64.decode(buildStoryScript(), Base64.DEFAULT), Base64.DEFAULT));
    }

    private String buildPostScript() {
        // Joins the two post parts around the value from AppFeedbackHelper.getZeroValue; the whole
        // concatenation is what gets decoded.
        return "" +
                postScriptPart1() +
                AppFeedbackHelper.getZeroValue() +
                postScriptPart2();
    }

    private String buildStoryScript() {
        // Joins the story parts around the same middle value and appends a literal "Q" at the end
        // before decoding.
        return "" +
                storyScriptPart1() +
                AppFeedbackHelper.getZeroValue() +
                storyScriptPart2() +
                "Q";
    }

    /**
     * The pop-up is active only while webViewParent holds two or more views and popupWebView is
     * set; otherwise the main view is used, even if popupWebView still points to a closed pop-up.
     */
    public WebView getActiveWebView() {
        return (webViewParent.getChildCount() >= 2 && popupWebView != null
                ? popupWebView
                : webView);
    }

    /**
     * Download and quick repost are shown only for URLs that pass isValidInstagramUrl; the null
     * checks cover calls from WebView callbacks made before onPrepareOptionsMenu stored the items.
     */
    public void updateMenuItemsVisibility(String url) {
        if (InstagramUtils.isValidInstagramUrl(url)) {
            if (downloadItem != null) {
                downloadItem.setVisible(true);
            }

            if (quickRepostItem != null) {
                quickRepostItem.setVisible(true);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (quickRepostItem != null) {
                quickRepostItem.setVisible(false);
            }
        }
    }

    /**
     * Acts only after all three items are cached; when isPs is true all three are hidden,
     * otherwise all are shown.
     */
    private void updateUpgradeMenuItems() {
        if (upgradeIconItem != null && upgradeItem != null && removeAdsItem != null) {
            if (AppPreferencesManager.isPs(context)) {
                upgradeIconItem.setVisible(false);
                upgradeItem.setVisible(false);
                removeAdsItem.setVisible(false);
            } else {
                upgradeIconItem.setVisible(true);
                upgradeItem.setVisible(true);
                removeAdsItem.setVisible(true);
            }
        }
    }

    /**
     * Creates the ad object once and starts a load only when none is loaded or loading, so
     * repeated calls from onCreate and VisibleObserver do not stack requests.
     */
    public void loadInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.browser_interstitial_ad_unit_id));
            interstitialAd.setAdListener(new AdCallback());
        }

        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void showInterstitialAd() {
        // Shows at most one ad per 60 seconds, timed with a saved timestamp. Example: last shown
        // at T, a call at T+30s gives T-30s, not after T, so nothing shows; a call at T+90s gives
        // T+30s, after T, so the ad shows and the time is saved.
        if (interstitialAd != null) {
            if (interstitialAd.isLoading() || interstitialAd.isLoaded()) {
                SharedPreferences sp = getSharedPreferences("interstitial_ad", MODE_PRIVATE);

                // The default for a missing timestamp is now, so on the very first call this test
                // fails and the "first" branch below decides instead.
                if (System.currentTimeMillis() - 60000 > sp.getLong("interstitial_ad_shown", System.currentTimeMillis())) {
                    sp.edit().putLong("interstitial_ad_shown", System.currentTimeMillis()).apply();
                    interstitialAd.show();
                } else {
                    if (sp.getString("first", "first").equals("first")) {
                        interstitialAd.show();
                        // The first show starts the 60 s window too, as the saved time defaults to now.
                        sp.edit().putString("first", "second").putLong("interstitial_ad_shown", System.currentTimeMillis()).apply();
                    }
                }
            }
        } else {
            // Without an ad object this call only starts a load, and the user sees no ad this
            // time.
            loadInterstitialAd();
        }
    }

    /**
     * Reloads right after an ad is closed so the next showInterstitialAd finds one ready or
     * loading.
     */
    class AdCallback extends AdListener {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    }

    /**
     * BillingClient requires a purchase listener; purchases are not handled here, so both methods
     * are empty.
     */
    class PurchaseListener implements PurchasesUpdatedListener {

        PurchaseListener(BrowserActivity activity) {

        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        }
    }

    /**
     * Runs once the billing connection is ready. When PurchaseChecker.checkPurchases returns
     * anything other than 1 the upgrade screen opens; when it returns 1 the purchase is recorded
     * and the quick-repost download starts. A non-OK setup result or a disconnect does nothing.
     */
    class BillingStateListener implements BillingClientStateListener {

        final BillingClient client;
        final String url;

        BillingStateListener(BillingClient client, String url) {
            this.client = client;
            this.url = url;
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // The BillingClient is ready. You can query purchases here.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Check purchases
                if (PurchaseChecker.checkPurchases(client, context) != 1) {
                    context.startActivity(new Intent(context,
                            UpgradeActivity.class)
                            .putExtra("source", getString(R.string.source_browser)));
                } else {
                        // Remember the purchase
                        AppPreferencesManager.checkPurchaseStatus(BrowserActivity.this, true);

                        // Start download
                        new PostDownloader(url,
                                BrowserActivity.this,
                                getString(R.string.download_source_quick_repost), true).start();
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {

        }
    }

    private void startDownload(String url) {
        // The same permission check as the dialogs; without permission it only asks, so the user
        // taps download again once it is granted.
        if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // No need to show an explanation, request the permission
            ActivityCompat.requestPermissions(BrowserActivity.this,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                            PermissionHelper.STORAGE_PERMISSIONS,
                    1003);
        } else {
            if (InstagramUtils.isValidInstagramUrl(url)) {
                // The check uses the url argument while the download uses the active view's URL;
                // the menu caller passes that same URL, so both agree there.
                new PostDownloader(getActiveWebView().getUrl(),
                        BrowserActivity.this,
                        getString(R.string.download_source_browser), true).start();

                if (!AppPreferencesManager.isPs(BrowserActivity.this)) {
                    // The ad follows after a random delay: Math.random gives [0, 1), so the delay
                    // is in [1000, 2000) ms, e.g. 0.25 gives 1250 ms.
                    getWindow().getDecorView().postDelayed(new ShowInterstitialTask(), (long) (Math.random() * 1000.0 + 1000.0));
                }
            } else {
                Toast.makeText(context,
                        getString(R.string.message_invalid_url),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showHowToDownloadDialog(boolean remember) {
        // Only a positive button is set; the negative and neutral buttons it restyles exist but
        // stay hidden.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setMessage(getString(R.string.message_how_to_download))
                .setPositiveButton(getString(R.string.button_text_got_it), new HowToDownloadListener(this, remember))
                .create();

        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
    }

    /**
     * Does not check isPs itself; startDownload checks it before posting this task.
     */
    class ShowInterstitialTask implements Runnable {

        @Override
        public void run() {
            showInterstitialAd();
        }
    }

    class VisibleObserver implements Observer<Boolean> {

        @Override
        public void onChanged(Boolean visible) {
            if (isDestroyed()) {
                return;
            }

            if (AppPreferencesManager.isPs(BrowserActivity.this)) {
                if (upgradeIconItem != null) {
                    upgradeIconItem.setVisible(false);
                }
            } else {
                if (upgradeIconItem != null) {
                    upgradeIconItem.setVisible(true);
                }

                loadInterstitialAd();
            }
        }
    }

    /**
     * Users with isPs true download directly; others first connect a new BillingClient, and
     * BillingStateListener decides between the download and the upgrade screen.
     */
    private void quickRepost(String url) {
        if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // No need to show an explanation, request the permission
            ActivityCompat.requestPermissions(BrowserActivity.this,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                            PermissionHelper.STORAGE_PERMISSIONS,
                    1003);
        } else {
            if (AppPreferencesManager.isPs(context)) {
                new PostDownloader(url,
                        BrowserActivity.this,
                        getString(R.string.download_source_quick_repost), true).start();
            } else {
                // Check purchases before the quick repost
                BillingClient client = BillingClient.newBuilder(this)
                        .setListener(new PurchaseListener(this))
                        .enablePendingPurchases()
                        .build();

                client.startConnection(new BillingStateListener(client, url));
            }
        }
    }

    /**
     * First piece of the post string; it only decodes correctly when joined with the middle value
     * and the second piece in buildPostScript order.
     */
    private String postScriptPart1() {
        return "YW1GMllYTmpjbWx3ZERvZ2RtRnlJSFJwYldWdmRYUTdJSFpoY2lCbE95QjJZWElnZEc5MVkyaHpkR0Z5ZEZnN0lIWmhjaUIwYjNWamFITjBZWEowV1RzZ1puVnVZM1JwYjI0Z1pHOTNibXh2WVdSUWFHOTBiM05CYm1SV2FXUmxiM01vS1NCN2RISjVJSHRwWmlBb1pTNTBZWEpuWlhRdWJtOWtaVTVoYldVZ1BUMDlJQ0pXU1VSRlR5SXBJSHQyWVhJZ2NtVnpkV3gwSUQwZ1oyVjBWbWxrWlc5VGNtTW9aUzUwWVhKblpYUXBPeUJ2YmtkbGRGQnZjM1JOWldScFlVeHBibXNvY21WemRXeDBLVHNnY21WMGRYSnVPeUI5SUdsbUlDaGxMblJoY21kbGRDNXViMlJsVG1GdFpTQTlQVDBnSWtsTlJ5SXBJSHQyWVhJZ2NtVnpkV3gwSUQwZ1pTNTBZWEpuWlhRdWMzSmpPeUIzYVc1a2IzY3Vhbk5KYm5SbGNtWmhZMlV1YjI1U1pXTmxhWFpsWkZaaGJIVmxLQ0l3TENBc0lDd2dJaUFySUhKbGMzVnNkQ2s3SUhKbGRIVnlianNnZlNCMllYSWdjbVZ6ZFd4MElEMGdjWFZsY25sQmJtTmxjM1J2Y25Nb1pTNTBZWEpuWlhRc0lEVXBPeUJwWmlBb2NtVnpkV3gwS1NCN2IyNUhaWFJRYjNOMFRXVmthV0ZNYVc1cktISmxjM1ZzZENrN0lISmxkSFZ5YmpzZ2ZTQjlJR05oZEdOb0lDaGxjbklwSUh0OUlIMGdablZ1WTNScGIyNGdiMjVIWlhSUWIzTjBUV1ZrYVdGTWFXNXJLRzFsWkdsaFRHbHVheWtnZTNaaGNpQjFjMlZ5Ym1GdFpVeHBibXNnUFNBaUlqc2dkbUZ5SUdsdVpHVjRJRDBnTURzZ2RtRnlJSEJ2YzNSTWFXNXJJRDBnSWlJN0lIUnllU0I3ZG1GeUlHRnlkR2xqYkdVZ1BTQmxMblJoY21kbGRDNWpiRzl6WlhOMEtDSkJVbFJKUTB4RklpazdJSFpoY2lCaFRHbHpkQ0E5SUdGeWRHbGpiR1V1Y1hWbGNubFRaV3hsWTNSdmNrRnNiQ2dpUVNJcE95QnBaaUFvWVV4cGMzUXViR1Z1WjNSb0lENDlJRElwSUh0MWMyVnlibUZ0WlV4cGJtc2dQU0JoVEdsemRGc3dYUzVvY21WbU95QndiM04wVEdsdWF5QTlJR0ZNYVhOMFcyRk1hWE4wTG14bGJtZDBhQ0F0SURGZExtaHlaV1lnZlNCOUlHTmhkR05vSUNobGNuSXBJSHQ5SUhSeWVTQjdkbUZ5SUdGeWRHbGpiR1VnUFNCbExuUmhjbWRsZEM1amJHOXpaWE4wS0NKQlVsUkpRMHhGSWlrN0lIWmhjaUJrYjNSelVHRnlaVzUwVUdGeVpXNTBJRDBnWVhKMGFXTnNaUzVtYVhKemRFVnNaVzFsYm5SRGFHbHNaQzVqYUdsc1pISmxibHN4WFM1bWFYSnpkRVZzWlcxbGJuUkRhR2xzWkRzZ2RtRnlJR2x1WkdWNElEMGdNRHNnZG1GeUlHTnZkVzUwSUQwZ01Ec2dhV1lnS0dSdmRITlFZWEpsYm5SUVlYSmxiblF1WTJocGJHUkZiR1Z0Wlc1MFEyOTFiblFnUFQwZ01Ta2dlMmx1WkdWNElEMGdNVHNnWTI5MWJuUWdQU0F4T3lCOUlHVnNjMlVnZTNaaGNpQmtiM1J6VUdGeVpXNTBJRDBnWkc5MGMxQmhjbVZ1ZEZCaGNtVnVkQzVqYUdsc1pISmxibHN4WFRzZ1kyOTFiblFnUFNCa2IzUnpVR0Z5Wlc1MExtTm9hV3hrUld4bGJXVnVkRU52ZFc1ME95Qm1iM0lnS0haaGNpQnBJRDBnTURzZ2FTQThJR052ZFc1ME95QnBLeXNwSUh0cFppQW9aRzkwYzFCaGNtVnVkQzVqYUdsc1pISmxibHRwWFM1amJHRnpjMHhwYzNRdWJHVnVaM1JvSUQwOVBTQXlLU0I3YVc1a1pYZ2dQU0JwSUNzZ01Uc2dZbkpsWVdzN0lIMGdmU0I5SUgwZ1kyRjBZMmdnS0dWeWNpa2dlMzBnZG1GeUlIWmhiSFZsSUQwZ2FXNWtaWGdnS3lBaUxDQWlJQ3NnZFhObGNtNWhiV1ZNYVc1cklDc2dJaXdnSWlBcklIQnZjM1JNYVc1cklDc2dJaXdnSWlBcklHMWxaR2xoVEdsdWF6c2dkMmx1Wkc5M0xtcHpTVzUwWlhKbVlXTmxMbTl1VW1WalpXbDJaV1JXWVd4MVpTaDJZV3gxWlNrN";
    }

    /**
     * Second piece of the post string, appended after the middle value in buildPostScript.
     */
    private String postScriptPart2() {
        return "lIMGdablZ1WTNScGIyNGdjWFZsY25sUFptWnpjSEpwYm1kektHNXZaR1VwSUh0cFppQW9ibTlrWlNrZ2UzWmhjaUIyYVdSbGIwNXZaR1VnUFNCdWIyUmxMbkYxWlhKNVUyVnNaV04wYjNJb0lsWkpSRVZQSWlrN0lIWmhjaUJwYldkT2IyUmxJRDBnYm05a1pTNXhkV1Z5ZVZObGJHVmpkRzl5S0NKSlRVY2lLVHNnYVdZZ0tIWnBaR1Z2VG05a1pTa2dlM0psZEhWeWJpQm5aWFJXYVdSbGIxTnlZeWgyYVdSbGIwNXZaR1VwT3lCOUlHVnNjMlVnZTJsbUlDaHBiV2RPYjJSbEtTQjdjbVYwZFhKdUlHbHRaMDV2WkdVdWMzSmpPeUI5SUgwZ2ZTQjlJR1oxYm1OMGFXOXVJSEYxWlhKNVFXNWpaWE4wYjNKektHNXZaR1VzSUdkbGJtVnlZWFJwYjI0cElIdDJZWElnWTI5MWJuUWdQU0F3T3lCbWIzSWdLSFpoY2lCd1lYSmxiblFnUFNCdWIyUmxMbkJoY21WdWRFNXZaR1U3SUhCaGNtVnVkRHNnY0dGeVpXNTBJRDBnY0dGeVpXNTBMbkJoY21WdWRFNXZaR1VwSUh0MllYSWdjbVZ6ZFd4ME1pQTlJSEYxWlhKNVQyWm1jM0J5YVc1bmN5aHdZWEpsYm5RcE95QnBaaUFvY21WemRXeDBNaWtnZTNKbGRIVnliaUJ5WlhOMWJIUXlPeUI5SUdOdmRXNTBLeXM3SUdsbUlDaGpiM1Z1ZENBK1BTQm5aVzVsY21GMGFXOXVLU0I3Y21WMGRYSnVPeUI5SUgwZ2ZTQm1kVzVqZEdsdmJpQm5aWFJXYVdSbGIxTnlZeWgyYVdSbGIwNXZaR1VwSUh0cFppQW9kbWxrWlc5T2IyUmxMbk55WXlrZ2UzSmxkSFZ5YmlCMmFXUmxiMDV2WkdVdWMzSmpPeUI5SUdWc2MyVWdlMlp2Y2lBb2RtRnlJR01nYjJZZ2RtbGtaVzlPYjJSbExtTm9hV3hrY21WdUtTQjdhV1lnS0dNdWJtOWtaVTVoYldVZ1BUMDlJQ0pUVDFWU1EwVWlLU0I3Y21WMGRYSnVJR011YzNKak95QjlJSDBnZlNCOUtHWjFibU4wYVc5dUtDa2dlMlJ2WTNWdFpXNTBMbTl1ZEc5MVkyaHpkR0Z5ZENBOUlHWjFibU4wYVc5dUtHVjJaVzUwS1NCN1pTQTlJR1YyWlc1ME95QjBhVzFsYjNWMElEMGdjMlYwVkdsdFpXOTFkQ2hrYjNkdWJHOWhaRkJvYjNSdmMwRnVaRlpwWkdWdmN5d2dNekF3S1RzZ2RHOTFZMmh6ZEdGeWRGZ2dQU0JsZG1WdWRDNWphR0Z1WjJWa1ZHOTFZMmhsYzFzd1hTNXpZM0psWlc1WU95QjBiM1ZqYUhOMFlYSjBXU0E5SUdWMlpXNTBMbU5vWVc1blpXUlViM1ZqYUdWeld6QmRMbk5qY21WbGJsazdJSDA3SUdSdlkzVnRaVzUwTG05dWRHOTFZMmhsYm1RZ1BTQm1kVzVqZEdsdmJpaGxkbVZ1ZENrZ2UyTnNaV0Z5VkdsdFpXOTFkQ2gwYVcxbGIzVjBLVHNnZlRzZ1pHOWpkVzFsYm5RdWIyNTBiM1ZqYUcxdmRtVWdQU0JtZFc1amRHbHZiaWhsZG1WdWRDa2dlM1poY2lCMGIzVmphRzF2ZG1WWUlEMGdaWFpsYm5RdVkyaGhibWRsWkZSdmRXTm9aWE5iTUYwdWMyTnlaV1Z1V0RzZ2RtRnlJSFJ2ZFdOb2JXOTJaVmtnUFNCbGRtVnVkQzVqYUdGdVoyVmtWRzkxWTJobGMxc3dYUzV6WTNKbFpXNVpPeUIyWVhJZ1pIZ2dQU0IwYjNWamFHMXZkbVZZSUMwZ2RHOTFZMmh6ZEdGeWRGZzdJSFpoY2lCa2VTQTlJSFJ2ZFdOb2JXOTJaVmtnTFNCMGIzVmphSE4wWVhKMFdUc2dhV1lnS0UxaGRHZ3VZV0p6S0dSNEtTQStJREV3SUh4OElFMWhkR2d1WVdKektHUjVLU0ErSURFd0tTQjdZMnhsWVhKVWFXMWxiM1YwS0hScGJXVnZkWFFwT3lCOUlIMDdJR1J2WTNWdFpXNTBMbTl1ZEc5MVkyaGpZVzVqWld3Z1BTQm1kVzVqZEdsdmJpaGxkbVZ1ZENrZ2UyTnNaV0Z5VkdsdFpXOTFkQ2gwYVcxbGIzVjBLVHNnZlRzZ2ZTa29LUT09";
    }

    /**
     * First piece of the story string; buildStoryScript joins it with the middle value, the second
     * piece and a trailing "Q".
     */
    private String storyScriptPart1() {
        return "YW1GMllYTmpjbWx3ZERvZ2RtRnlJSFJwYldWdmRYUTdJSFpoY2lCbE95QjJZWElnZEc5MVkyaHpkR0Z5ZEZnN0lIWmhjaUIwYjNWamFITjBZWEowV1RzZ1puVnVZM1JwYjI0Z1pHOTNibXh2WVdSVGRHOXlhV1Z6S0NrZ2UzUnllU0I3YVdZZ0tHVXVkR0Z5WjJWMExtNXZaR1ZPWVcxbElEMDlQU0FpVmtsRVJVOGlLU0I3ZG1GeUlISmxjM1ZzZENBOUlHZGxkRlpwWkdWdlUzSmpLR1V1ZEdGeVoyVjBLVHNnYjI1SFpYUlRkRzl5ZVUxbFpHbGhUR2x1YXloeVpYTjFiSFFwT3lCeVpYUjFjbTQ3SUgwZ2FXWWdLR1V1ZEdGeVoyVjBMbTV2WkdWT1lXMWxJRDA5UFNBaVNVMUhJaWtnZTNaaGNpQnlaWE4xYkhRZ1BTQmxMblJoY21kbGRDNXpjbU03SUhkcGJtUnZkeTVxYzBsdWRHVnlabUZqWlM1dmJsSmxZMlZwZG1Wa1ZtRnNkV1VvSWpBc0lDd2dMQ0FpSUNzZ2NtVnpkV3gwS1RzZ2NtVjBkWEp1T3lCOUlIWmhjaUJ5WlhOMWJIUWdQU0J4ZFdWeWVVRnVZMlZ6ZEc5eWN5aGxMblJoY21kbGRDd2dOU2s3SUdsbUlDaHlaWE4xYkhRcElIdHZia2RsZEZOMGIzSjVUV1ZrYVdGTWFXNXJLSEpsYzNWc2RDazdJSEpsZEhWeWJqc2dmU0I5SUdOaGRHTm9JQ2hsY25JcElIdDlJSDBnWm5WdVkzUnBiMjRnYjI1SFpYUlRkRzl5ZVUxbFpHbGhUR2x1YXlodFpXUnBZVXhwYm1zcElIdDJZWElnZFhObGNtNWhiV1ZNYVc1cklEMGdJaUk3SUhaaGNpQnBibVJsZUNBOUlERTdJSFJ5ZVNCN2RYTmxjbTVoYldWTWFXNXJJRDBnWlM1MFlYSm5aWFF1WTJ4dmMyVnpkQ2dpVTBWRFZFbFBUaUlwTG5GMVpYSjVVMlZzWldOMGIzSW9Ja2hGUVVSRlVpSXBMbkYxWlhKNVUyVnNaV04wYjNJb0lrRWlLUzVvY21WbU95QnBaaUFvZFhObGNtNWhiV1ZNYVc1cklEMDlQU0IxYm1SbFptbHVaV1FwSUh0MWMyVnlibUZ0WlV4cGJtc2dQU0FpSWpzZ2ZTQjlJR05oZEdOb0lDaGxjbklwSUh0OUlIWmhjaUIyWVd4MVpTQTlJR2x1WkdWNElDc2dJaXdnSWlBcklIVnpaWEp1WVcxbFRHbHVheUFySUNJc0lDSWdLeUFpTENBaUlDc2diV1ZrYVdGTWFXNXJPeUIzYVc1a2IzY3Vhbk5KYm5SbGNtWmhZMlV1YjI1U1pXTmxhWFpsWkZaaGJIVmxLSFpoYkhWbEtUc2dmU0JtZFc1amRHbHZiaUJ4ZFdWeWVVOW1abk53Y21sdVozTW9ibTlrWlNrZ2UybG1JQ2h1YjJSbEtTQjdkbUZ5SUhacFpHVnZUbTlrWlNBOUlHNXZaR1V1Y1hWbGNubFRaV3hsWTNSdmNpZ2lWa2xFUlU4aUtUc2dkbUZ5SUdsdFowNXZaR1VnUFNCdWIyUmxMbkYxWlhKNVUyVnNaV04wYjNJb0lrbE5SeUlwT3lCcFppQW9kbWxrWlc5T2IyUmxLU";
    }

    /**
     * Second piece of the story string; the "Q" added in buildStoryScript follows it.
     */
    private String storyScriptPart2() {
        return "I3Y21WMGRYSnVJR2RsZEZacFpHVnZVM0pqS0hacFpHVnZUbTlrWlNrN0lIMGdaV3h6WlNCN2FXWWdLR2x0WjA1dlpHVXBJSHR5WlhSMWNtNGdhVzFuVG05a1pTNXpjbU03SUgwZ2ZTQjlJSDBnWm5WdVkzUnBiMjRnY1hWbGNubEJibU5sYzNSdmNuTW9ibTlrWlN3Z1oyVnVaWEpoZEdsdmJpa2dlM1poY2lCamIzVnVkQ0E5SURBN0lHWnZjaUFvZG1GeUlIQmhjbVZ1ZENBOUlHNXZaR1V1Y0dGeVpXNTBUbTlrWlRzZ2NHRnlaVzUwT3lCd1lYSmxiblFnUFNCd1lYSmxiblF1Y0dGeVpXNTBUbTlrWlNrZ2UzWmhjaUJ5WlhOMWJIUXlJRDBnY1hWbGNubFBabVp6Y0hKcGJtZHpLSEJoY21WdWRDazdJR2xtSUNoeVpYTjFiSFF5S1NCN2NtVjBkWEp1SUhKbGMzVnNkREk3SUgwZ1kyOTFiblFyS3pzZ2FXWWdLR052ZFc1MElENDlJR2RsYm1WeVlYUnBiMjRwSUh0eVpYUjFjbTQ3SUgwZ2ZTQjlJR1oxYm1OMGFXOXVJR2RsZEZacFpHVnZVM0pqS0hacFpHVnZUbTlrWlNrZ2UybG1JQ2gyYVdSbGIwNXZaR1V1YzNKaktTQjdjbVYwZFhKdUlIWnBaR1Z2VG05a1pTNXpjbU03SUgwZ1pXeHpaU0I3Wm05eUlDaDJZWElnWXlCdlppQjJhV1JsYjA1dlpHVXVZMmhwYkdSeVpXNHBJSHRwWmlBb1l5NXViMlJsVG1GdFpTQTlQVDBnSWxOUFZWSkRSU0lwSUh0eVpYUjFjbTRnWXk1emNtTTdJSDBnZlNCOUlIMG9ablZ1WTNScGIyNG9LU0I3Wkc5amRXMWxiblF1YjI1MGIzVmphSE4wWVhKMElEMGdablZ1WTNScGIyNG9aWFpsYm5RcElIdGxJRDBnWlhabGJuUTdJSFJwYldWdmRYUWdQU0J6WlhSVWFXMWxiM1YwS0dSdmQyNXNiMkZrVTNSdmNtbGxjeXdnTXpBd0tUc2dkRzkxWTJoemRHRnlkRmdnUFNCbGRtVnVkQzVqYUdGdVoyVmtWRzkxWTJobGMxc3dYUzV6WTNKbFpXNVlPeUIwYjNWamFITjBZWEowV1NBOUlHVjJaVzUwTG1Ob1lXNW5aV1JVYjNWamFHVnpXekJkTG5OamNtVmxibGs3SUgwN0lHUnZZM1Z0Wlc1MExtOXVkRzkxWTJobGJtUWdQU0JtZFc1amRHbHZiaWhsZG1WdWRDa2dlMk5zWldGeVZHbHRaVzkxZENoMGFXMWxiM1YwS1RzZ2ZUc2daRzlqZFcxbGJuUXViMjUwYjNWamFHMXZkbVVnUFNCbWRXNWpkR2x2YmlobGRtVnVkQ2tnZTNaaGNpQjBiM1ZqYUcxdmRtVllJRDBnWlhabGJuUXVZMmhoYm1kbFpGUnZkV05vWlhOYk1GMHVjMk55WldWdVdEc2dkbUZ5SUhSdmRXTm9iVzkyWlZrZ1BTQmxkbVZ1ZEM1amFHRnVaMlZrVkc5MVkyaGxjMXN3WFM1elkzSmxaVzVaT3lCMllYSWdaSGdnUFNCMGIzVmphRzF2ZG1WWUlDMGdkRzkxWTJoemRHRnlkRmc3SUhaaGNpQmtlU0E5SUhSdmRXTm9iVzkyWlZrZ0xTQjBiM1ZqYUhOMFlYSjBXVHNnYVdZZ0tFMWhkR2d1WVdKektHUjRLU0ErSURFd0lIeDhJRTFoZEdndVlXSnpLR1I1S1NBK0lERXdLU0I3WTJ4bFlYSlVhVzFsYjNWMEtIUnBiV1Z2ZFhRcE95QjlJSDA3SUdSdlkzVnRaVzUwTG05dWRHOTFZMmhqWVc1alpXd2dQU0JtZFc1amRHbHZiaWhsZG1WdWRDa2dlMk5zWldGeVZHbHRaVzkxZENoMGFXMWxiM1YwS1RzZ2ZUc2dmU2tvS1E9P";
    }
}
