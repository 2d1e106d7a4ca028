package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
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
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The in-app browser. The WebView loads nothing here: each test does the page's part (the client callbacks). */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.setUp();
    }

    @Test
    public void opensFromHomeShowsThePageAndRunsItsMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((EditText) main.findViewById(R.id.etInput)).setText("look https://www.instagram.com/someone/");
        main.findViewById(R.id.btnVisit).performClick();
        Intent visit = next(BrowserActivity.class);
        assertEquals("https://www.instagram.com/someone/", visit.getStringExtra("url"));
        main.findViewById(R.id.layoutInBrowserDownload).performClick();
        Intent row = next(BrowserActivity.class);
        assertEquals(app.getString(R.string.instagram_home_canonical_url), row.getStringExtra("url"));

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, visit).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        assertEquals("https://www.instagram.com/someone/", shadowOf(web).getLastLoadedUrl());
        TextView title = browser.findViewById(R.id.tvPageTitle);
        TextView url = browser.findViewById(R.id.tvPageUrl);
        assertEquals("https://www.instagram.com/someone/", url.getText().toString());

        // The page's part: loading starts, progresses, completes.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        client.onPageStarted(web, "https://www.instagram.com/someone/", null);
        assertEquals(app.getString(R.string.webpage_title_loading), title.getText().toString());
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.progressIndicator).getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, browser.findViewById(R.id.progressIndicator).getVisibility());
        assertEquals(web.getTitle(), title.getText().toString());

        // The user follows a link on the page: the app lets the WebView load it, which goes into its history.
        shadowOf(web).pushEntryToHistory("https://www.instagram.com/someone/");
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.instagram.com/explore/")));
        shadowOf(web).pushEntryToHistory("https://www.instagram.com/explore/");
        menu(browser, R.id.action_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu(browser, R.id.action_go_back);
        assertEquals("https://www.instagram.com/someone/", web.getUrl());
        menu(browser, R.id.action_go_forward);
        assertEquals("https://www.instagram.com/explore/", web.getUrl());
        menu(browser, R.id.action_go_back);
        menu(browser, R.id.action_copy_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.instagram.com/someone/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(browser, R.id.action_share_link);
        assertEquals("https://www.instagram.com/someone/",
                next(null).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        menu(browser, R.id.action_share_this_app);
        assertEquals(instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager.getShareAppUrl(app),
                next(null).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        menu(browser, R.id.action_send_this_app);
        assertEquals(instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager.getSendAppUrl(app),
                next(null).getStringExtra(Intent.EXTRA_TEXT));
        menu(browser, R.id.action_open_gallery);
        next(GalleryActivity.class);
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
        howTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        menu(browser, R.id.action_send_feedback);
        idleFor(1000);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.etSendFeedback)).setText("pages load slowly");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("pages load slowly", FirebaseFirestore.getInstance()
                .getDocumentsForTest(app.getString(R.string.collection_name_feedback_browser)).get(0)
                .get(app.getString(R.string.field_name_content)));

        browser.findViewById(R.id.ivClose).performClick();
        assertTrue(browser.isFinishing());
    }

    /** The request a WebView hands its client when the page navigates. */
    static WebResourceRequest request(String url) {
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
        shadowOf(browser).clickMenuItem(id);
        idle();
    }

    /** The next activity the app started; of the given class when one is given. */
    private Intent next(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (cls != null) assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
