/*
 * Drives BrowserActivity under Robolectric by playing the page's and the host's parts by hand: the
 * tests call the WebView client callbacks, invoke the JavaScript bridge from a separate thread,
 * set DownloadManager statuses and send the completion broadcast. The helpers share one pattern:
 * open builds the activity, menu clicks an item and drains the looper, and next pops the next
 * started activity and checks its class. Tests that download from a page start SiteServer on a
 * per-test temporary folder. tearDown stops that server and clears cookies, so a login made in one
 * test does not carry into the next.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.DownloadManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.firestore.FirebaseFirestore;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.GalleryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service.DownloadService;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadCompleteFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.PreferenceFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.SiteHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import standin.SiteServer;

/** The in-app browser. The WebView loads nothing here: each test does the page's part (the client callbacks). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.HostDownloadManager.class)
public class BrowserTest {
    /**
     * The host's download manager: Robolectric's keeps the requests but its cursor lacks the media type column that
     * DownloadManager.getMimeTypeForDownloadedFile reads; Android's answers the type the request was given.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        /**
         * Answers with the type stored on the request kept under this id, or null for an unknown
         * id. A request with no type gives the text "null", because String.valueOf receives an
         * object.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            DownloadManager.Request request = getRequest(id);
            return request == null ? null : String.valueOf(shadowOf(request).getMimeType());
        }
    }

    /**
     * Set fresh by setUp before every test; the helpers next and open read it.
     */
    private Application app;

    /**
     * JUnit creates a new folder tree for each test and deletes it afterwards, so site contents
     * never leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        app = TestHost.setUp();
    }

    @After
    public void tearDown() {
        // Stopping the server is safe to call even in tests that never started it, since every
        // test runs this teardown.
        SiteServer.stop();
        // The null callback means nothing waits for the removal to finish.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void opensFromHomeShowsThePageAndRunsItsMenu() {
        // setup() runs create, start and resume, so the home screen's views exist for
        // findViewById.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((EditText) main.findViewById(R.id.etInput)).setText("look https://www.instagram.com/someone/");
        main.findViewById(R.id.btnVisit).performClick();
        // next removes intents from the queue in launch order. Each click must be followed by
        // exactly one next call, or later asserts would read the wrong intent.
        Intent visit = next(BrowserActivity.class);
        assertEquals("https://www.instagram.com/someone/", visit.getStringExtra("url"));
        main.findViewById(R.id.layoutInBrowserDownload).performClick();
        Intent row = next(BrowserActivity.class);
        // This row ignores the typed text and always opens the canonical home page.
        assertEquals(app.getString(R.string.instagram_home_canonical_url), row.getStringExtra("url"));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        // Selecting the settings tab only attaches PreferenceFragment after the looper runs, which
        // is why the search below follows an idle.
        idle();
        PreferenceFragment settings = (PreferenceFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PreferenceFragment).findFirst().get();
        settings.findPreference(app.getString(R.string.key_in_browser_download)).performClick();
        assertEquals(app.getString(R.string.source_in_browser_download_settings), next(BrowserActivity.class).getStringExtra("source"));
        // The home widget arrow and the settings entry send the same source extra, so the two
        // launches cannot be told apart by it.
        main.findViewById(R.id.ivWidgetBrowserArrow).performClick();
        assertEquals(app.getString(R.string.source_in_browser_download_settings), next(BrowserActivity.class).getStringExtra("source"));

        // The browser is built from the very intent the Visit button produced, so it starts as the
        // click would have started it.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, visit).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        assertEquals("https://www.instagram.com/someone/", shadowOf(web).getLastLoadedUrl());
        TextView title = browser.findViewById(R.id.tvPageTitle);
        TextView url = browser.findViewById(R.id.tvPageUrl);
        // The URL label is filled from the intent before any page callback has run.
        assertEquals("https://www.instagram.com/someone/", url.getText().toString());

        // The page's part: loading starts, progresses, completes.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // onPageStarted replaces the title with the loading text until progress completes.
        client.onPageStarted(web, "https://www.instagram.com/someone/", null);
        assertEquals(app.getString(R.string.webpage_title_loading), title.getText().toString());
        // Progress below 100 shows the indicator and 100 hides it. The title then takes whatever
        // WebView.getTitle returns.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.progressIndicator).getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, browser.findViewById(R.id.progressIndicator).getVisibility());
        assertEquals(web.getTitle(), title.getText().toString());

        // The user follows a link on the page: the app lets the WebView load it, which goes into its history.
        shadowOf(web).pushEntryToHistory("https://www.instagram.com/someone/");
        // Returning false tells the WebView to load the link itself rather than the app handling
        // it.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.instagram.com/explore/")));
        shadowOf(web).pushEntryToHistory("https://www.instagram.com/explore/");
        menu(browser, R.id.action_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Back and forward move the shadow's history index, and getUrl follows it: back gives the
        // first page and forward gives the explore page.
        menu(browser, R.id.action_go_back);
        assertEquals("https://www.instagram.com/someone/", web.getUrl());
        menu(browser, R.id.action_go_forward);
        assertEquals("https://www.instagram.com/explore/", web.getUrl());
        // Going back again leaves the first page current, so copy and share act on it.
        menu(browser, R.id.action_go_back);
        menu(browser, R.id.action_copy_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.instagram.com/someone/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(browser, R.id.action_share_link);
        // Share wraps its send intent in a chooser; EXTRA_INTENT holds the inner intent that
        // carries the link text.
        assertEquals("https://www.instagram.com/someone/",
                next(null).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        menu(browser, R.id.action_share_this_app);
        assertEquals(AppPreferencesManager.getShareAppUrl(app),
                next(null).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        menu(browser, R.id.action_send_this_app);
        // Unlike the two share items, send-this-app starts its intent directly, so the text sits
        // on the started intent itself.
        assertEquals(AppPreferencesManager.getSendAppUrl(app),
                next(null).getStringExtra(Intent.EXTRA_TEXT));
        menu(browser, R.id.action_open_gallery);
        next(GalleryActivity.class);
        // Each upgrade entry opens UpgradeActivity with its own source string, which lets the
        // three be told apart.
        menu(browser, R.id.action_upgrade);
        assertEquals(app.getString(R.string.upgrade_source_browser_menu_upgrade), next(UpgradeActivity.class).getStringExtra("source"));
        menu(browser, R.id.action_remove_ads);
        assertEquals(app.getString(R.string.upgrade_source_browser_menu_removed_ads), next(UpgradeActivity.class).getStringExtra("source"));
        menu(browser, R.id.action_upgrade_icon);
        assertEquals(app.getString(R.string.upgrade_source_browser_toolbar_upgrade_icon), next(UpgradeActivity.class).getStringExtra("source"));

        menu(browser, R.id.action_how_to_download);
        AlertDialog howTo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_how_to_download),
                ((TextView) howTo.findViewById(android.R.id.message)).getText().toString());
        // The dialog is closed before the next menu item, so getLatestDialog below cannot return
        // it again.
        howTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        menu(browser, R.id.action_send_feedback);
        // The clock is advanced a second before the dialog is looked up, so a delayed show has run
        // by then.
        idleFor(1000);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.etSendFeedback)).setText("pages load slowly");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The feedback collection may hold earlier documents, so only the last one, the newest, is
        // compared with the typed text.
        List<Map<String, Object>> sent = FirebaseFirestore.getInstance()
                .getDocumentsForTest(app.getString(R.string.collection_name_feedback_browser));
        assertEquals("pages load slowly", sent.get(sent.size() - 1).get(app.getString(R.string.field_name_content)));

        browser.findViewById(R.id.ivClose).performClick();
        // The close icon finishes the activity, as isFinishing confirms.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void longPressDownloadEndsOnTheDownloadCompleteScreen() throws Exception {
        String post = "https://www.instagram.com/p/ABC123/";
        BrowserActivity browser = open(post);
        // The injected script's answer to a long press on the post's second photo: index, owner, post, media.
        script(browser, "2, https://www.instagram.com/someone/, " + post + ", https://scontent.cdninstagram.com/v/photo2.jpg?x=1");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_download_photo), ((TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One second of clock lets the delayed confirmation work run and post the downloading
        // toast.
        idleFor(1000);
        assertEquals(app.getString(R.string.message_downloading), ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one request reaches the download manager, and its id is the one the activity
        // recorded in downloadIds.
        assertEquals(1, shadowDm.getRequestCount());
        long id = browser.downloadIds.iterator().next();
        DownloadManager.Request request = shadowDm.getRequest(id);
        // The file name joins the owner, the post path and the index with tildes, and takes the
        // extension from the media path without its query. Traced: someone, /p/ABC123/, 2 and
        // photo2.jpg?x=1 give someone~p~ABC123~2.jpg.
        assertEquals("someone~p~ABC123~2.jpg", shadowOf(request).getTitle().toString());
        // The type follows from the .jpg extension, and the host shadow above hands it back for
        // the finished file.
        assertEquals("image/jpeg", shadowOf(request).getMimeType().toString());
        assertEquals("https://scontent.cdninstagram.com/v/photo2.jpg?x=1", shadowOf(request).getUri().toString());

        // The host's part: the download manager finishes the file and broadcasts it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Uri done = dm.getUriForDownloadedFile(id);
        // Reading the finished file's content URI now returns three bytes instead of failing.
        shadowOf(app.getContentResolver()).registerInputStream(done, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The broadcast carries the download id, which matches one of the ids the activity is
        // waiting for.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals(app.getString(R.string.notification_download_complete), ShadowToast.getTextOfLatestToast());
        DownloadCompleteFragment complete = (DownloadCompleteFragment) browser.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadCompleteFragment).findFirst().get();
        assertTrue(complete.getDialog().isShowing());
        View screen = complete.getView();

        screen.findViewById(R.id.ivShare).performClick();
        // Share starts a chooser for a result, so the intent is read from the for-result queue,
        // not from the application's queue.
        Intent share = shadowOf(browser).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(done, share.getParcelableExtra(Intent.EXTRA_STREAM));
        screen.findViewById(R.id.ivRepost).performClick();
        // Repost targets a fixed share handler activity of the site's app rather than a chooser.
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", next(null).getComponent().getClassName());
        // The Send to friends item is reached through the popup menu, and its intent carries the
        // same file URI as Share.
        more(screen, R.id.action_send_to_friends);
        Intent send = next(null);
        assertEquals("com.instagram.direct.share.handler.DirectExternalMediaShareActivity", send.getComponent().getClassName());
        assertEquals(done, send.getParcelableExtra(Intent.EXTRA_STREAM));
        more(screen, R.id.action_open_gallery);
        next(GalleryActivity.class);
        // Tapping the preview opens the gallery. After idling, the fragment is no longer added.
        screen.findViewById(R.id.ivPreview).performClick();
        next(GalleryActivity.class);
        idle();
        assertFalse(complete.isAdded());
    }

    @Test
    public void menuDownloadShowsHowToFirstThenDownloadsThePage() throws Exception {
        File site = tmp.newFolder("site");
        // The user and the post are written into the folder the local server serves, so the
        // download reads them there.
        SiteServer.putUser(site, "alice.sun", 4242, "Alice Sun", false, SiteServer.jpeg(32, 32, 0x3366cc));
        SiteServer.putPost(site, "CqBrowse1", "alice.sun", "Seen in the browser", 1700000000L, "1.jpg", SiteServer.jpeg(64, 48, 0xffaa00));
        SiteServer.start(site);
        BrowserActivity browser = open("https://www.instagram.com/p/CqBrowse1/");

        menu(browser, R.id.action_download);
        AlertDialog howTo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_how_to_download),
                ((TextView) howTo.findViewById(android.R.id.message)).getText().toString());
        // Closing the how-to dialog starts nothing, as the null from the activity queue shows.
        howTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The second tap skips the dialog and starts the Downloading screen with the page URL and
        // the browser source.
        menu(browser, R.id.action_download);
        Intent started = next(DownloadingActivity.class);
        assertEquals("https://www.instagram.com/p/CqBrowse1/", started.getStringExtra("url"));
        assertEquals(app.getString(R.string.download_source_browser), started.getStringExtra("download_source"));
        // assertCongrats runs the real download against the local server until the owner's name
        // shows.
        assertCongrats(started, "alice.sun");
    }

    @Test
    public void loginModeDownloadsThePendingLinkOnceLoggedIn() throws Exception {
        File site = tmp.newFolder("site");
        SiteServer.putUser(site, "alice.sun", 4242, "Alice Sun", false, SiteServer.jpeg(32, 32, 0x3366cc));
        SiteServer.putStory(site, "3100000000000000001", "alice.sun", 1700000000L, "s.jpg", SiteServer.jpeg(48, 64, 0x22aa66));
        SiteServer.start(site);
        String story = "https://www.instagram.com/stories/alice.sun/3100000000000000001/";

        // A story needs a login: the download from Home opens the browser in login mode with the link pending.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etInput)).setText(story);
        // A story link from Home does not start a download; it opens the browser in login mode
        // instead.
        main.findViewById(R.id.btnDownload).performClick();
        idle();
        Intent login = next(BrowserActivity.class);
        assertTrue(login.getBooleanExtra("login_mode", false));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, login).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        // In login mode the login page loads, not the pending story link.
        assertEquals(app.getString(R.string.instagram_login_url), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The page's part: a navigation before logging in changes nothing ...
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.instagram.com/accounts/password/reset/")));
        assertFalse(browser.isFinishing());
        // ... the site sets its session cookies and goes to its home page: the pending link downloads, the browser closes.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=4343");
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=4343%3Aabc");
        // With the session present, the navigation to the home page shows the success toast,
        // closes the browser and starts the pending download.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.instagram.com/")));
        assertEquals(app.getString(R.string.message_successfully_logged_in_instagram), ShadowToast.getTextOfLatestToast());
        assertTrue(browser.isFinishing());
        Intent started = next(DownloadingActivity.class);
        assertEquals(story, started.getStringExtra("url"));
        assertCongrats(started, "alice.sun");
    }

    @Test
    public void aNewIntentWithoutAUrlKeepsThePageAndDownloadsItsLinkAfterLogin() {
        // The first intent opens the login page in login mode.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .putExtra("url", app.getString(R.string.instagram_login_url)).putExtra("login_mode", true)).setup();
        // The new intent has no url. It only brings a pending post link and its source.
        controller.newIntent(new Intent(app, BrowserActivity.class).putExtra("shouldDownload", true)
                .putExtra("postUrl", "https://www.instagram.com/p/CqNew1/").putExtra("download_source", app.getString(R.string.download_source_main_button)));
        WebView web = controller.get().findViewById(R.id.webView);
        // The page is not reloaded by the new intent, since it carries no url.
        assertEquals(app.getString(R.string.instagram_login_url), shadowOf(web).getLastLoadedUrl());

        SiteHost.logIn();
        // After SiteHost.logIn, the home page navigation starts the download of the link from the
        // new intent, tagged with that intent's source.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.instagram.com/"));
        Intent started = next(DownloadingActivity.class);
        assertEquals("https://www.instagram.com/p/CqNew1/", started.getStringExtra("url"));
        assertEquals(app.getString(R.string.download_source_main_button), started.getStringExtra("download_source"));
    }

    @Test
    public void thePagesFileChooserIsAlwaysAnswered() {
        BrowserActivity browser = open(app.getString(R.string.instagram_home_canonical_url));
        WebView web = browser.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Each answer is recorded: the first file's URI, or "none" when the page receives null.
        ValueCallback<Uri[]> page = files -> answers.add(files == null ? "none" : files[0].toString());
        // receiveResult finds the pending request by comparing intents. This one must match the
        // picker the app started in action, type and category.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);

        chrome.onShowFileChooser(web, page, null);
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A picker that answers OK without a file.
        chrome.onShowFileChooser(web, page, null);
        // A picker that returns OK without data still answers the page, with null.
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, null);
        // Without the storage permission the app asks for it and opens no chooser.
        shadowOf(app).denyPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES");
        // With both permissions denied, the page is answered at once with null and no picker
        // opens. The three recorded answers show each call answered exactly once.
        chrome.onShowFileChooser(web, page, null);
        assertEquals(Arrays.asList("content://media/external/images/media/7", "none", "none"), answers);
    }

    /** Follows the Downloading screen the app started until its Congrats screen shows the owner. */
    private static void assertCongrats(Intent started, String username) throws InterruptedException {
        // The download runs off the main thread, so the loop alternates advancing the looper with
        // short sleeps and gives up after 20 seconds.
        DownloadingActivity downloading = Robolectric.buildActivity(DownloadingActivity.class, started).setup().get();
        long end = System.currentTimeMillis() + 20000;
        // The fragment can exist before its view, so both must be non-null before the name can be
        // read.
        while (downloading.congratsFragment == null || downloading.congratsFragment.getView() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the Congrats screen");
            idleFor(100);
            Thread.sleep(20);
        }
        TextView user = downloading.congratsFragment.getView().findViewById(R.id.tvUsername);
        assertEquals(username, user.getText().toString());
    }

    @Test
    public void quickRepostFromTheMenuNeedsThePurchase() throws Exception {
        String post = "https://www.instagram.com/p/ABC123/";
        BrowserActivity browser = open(post);
        menu(browser, R.id.action_quick_repost);
        // Without a purchase, the item opens the upgrade screen with the browser source and starts
        // no service.
        assertEquals(app.getString(R.string.source_browser), next(UpgradeActivity.class).getStringExtra("source"));
        assertNull(shadowOf(app).getNextStartedService());

        // Billing knows of a lifetime purchase (the test's own call to the stand-in): the repost starts.
        BillingClient.addPurchaseForTest(BillingClient.ProductType.INAPP, new Purchase("{\"productId\":\""
                + app.getString(R.string.sku_premium_lifetime) + "\",\"purchaseToken\":\"t1\",\"purchaseTime\":1,"
                + "\"acknowledged\":true,\"purchaseState\":1}"));
        // Once billing reports the purchase, the same tap marks premium, opens no screen and
        // starts DownloadService with the post URL and the quick-repost source.
        menu(browser, R.id.action_quick_repost);
        assertTrue(AppPreferencesManager.isPs(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent repost = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), repost.getComponent().getClassName());
        assertEquals(post, repost.getStringExtra("url"));
        assertEquals(app.getString(R.string.download_source_quick_repost), repost.getStringExtra("source"));
    }

    @Test
    public void interstitialAdsNeverLoadAndTheirPathsStillRun() throws Exception {
        String post = "https://www.instagram.com/p/ABC123/";
        BrowserActivity browser = open(post);
        // The ad object is created even though no ad ever loads.
        assertNotNull(browser.interstitialAd);
        // A download from the page asks for the ad after it: none has loaded, so none shows and none is counted.
        script(browser, "1, https://www.instagram.com/someone/, " + post + ", https://scontent.cdninstagram.com/v/photo1.jpg");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three seconds of clock pass the download and the point where an ad would be asked for.
        idleFor(3000);
        // Setting the visible value runs the path taken when the app comes back into view.
        AppLiveData.getVisible().setValue(true);
        idle();
        // The ad preferences stay empty, so no showing was counted. The activity is still running.
        assertTrue(app.getSharedPreferences("interstitial_ad", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(browser.isFinishing());
    }

    /** Opens the browser on a page as a user's tap in the app would. */
    private BrowserActivity open(String url) {
        // Every page opened this way carries the home in-browser download source, as a tap on the
        // home screen would.
        return Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .putExtra("url", url).putExtra("source", app.getString(R.string.source_in_browser_download_home))).setup().get();
    }

    /** What the injected script does: it calls the app's JavaScript interface from the WebView's own thread. */
    private static void script(BrowserActivity browser, String value) throws Exception {
        WebView web = browser.findViewById(R.id.webView);
        // The bridge is found by the name the page script uses. It is invoked by reflection
        // because its class is not visible from here.
        Object bridge = shadowOf(web).getJavascriptInterface("jsInterface");
        Method method = bridge.getClass().getMethod("onReceivedValue", String.class);
        method.setAccessible(true);
        // The page calls the bridge on a thread other than the main one, so the app must post its
        // work. join waits for the call, then idle runs what it posted.
        Thread thread = new Thread(() -> {
            try {
                method.invoke(bridge, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        thread.join();
        idle();
    }

    /** Taps the overflow icon of the Download complete screen, then the item of its popup menu. */
    private static void more(View screen, int itemId) {
        screen.findViewById(R.id.ivMore).performClick();
        idle();
        // The last ListView found wins, because the popup window is the newest root. When none is
        // found, list stays null and the loop below fails.
        ListView list = null;
        for (View root : windowRoots()) {
            ListView found = find(root, ListView.class);
            if (found != null) list = found;
        }
        // The popup's adapter items are MenuItem objects. The child at position i is the clicked
        // row, which holds while the short list fits without scrolling.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when the popup holds no item with this id.
        throw new AssertionError("no menu item " + itemId);
    }

    /** The root views of the windows on screen (activities, dialogs, popups), as the window manager holds them. */
    @SuppressWarnings("unchecked")
    private static List<View> windowRoots() {
        try {
            // WindowManagerGlobal is a hidden platform class, so its mViews list of root views is
            // read by reflection.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // The list is copied so that windows opening during the search do not change it while
            // it is walked.
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first search that returns the first matching view, checking a view before its
        // children, or null when none matches.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The request a WebView hands its client when the page navigates. */
    static WebResourceRequest request(String url) {
        // The request looks like a user tap on the main frame with a GET and no headers; only the
        // URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static void menu(BrowserActivity browser, int id) {
        // The shadow clicks the item through the activity's menu handler, and idle then runs the
        // work the click posted.
        shadowOf(browser).clickMenuItem(id);
        idle();
    }

    /** The next activity the app started; of the given class when one is given. */
    private Intent next(Class<?> cls) {
        // getNextStartedActivity removes the intent it returns and gives null on an empty queue.
        // With a class given, an empty queue fails on getComponent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (cls != null) assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms milliseconds, running tasks posted with delays up
        // to that point.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
