/*
 * Checks quick repost, reached either from text shared to QuickRepostActivity or from
 * RetryActivity, which finishes and forwards the url to QuickRepostActivity. Without a stored
 * purchase, QuickRepostActivity starts UpgradeActivity with its source string. With a purchase,
 * SiteServer serves a folder of posts and QuickRepostActivity starts DownloadService.
 * assertReposted() then runs that service and waits for an ACTION_SEND to the site's app carrying
 * a media content uri. setUp() prepares a fresh app for every test, and start() takes each
 * activity through its lifecycle and drains the looper.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service.DownloadService;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.QuickRepostActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.RetryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.SiteServer;

/** Quick repost (a link shared to the app, or Retry on a failed quick repost): gated by the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class QuickRepostTest {
    /**
     * Post link used by the unpaid test, both inside shared text and as a retry url.
     */
    private static final String POST = "https://www.instagram.com/p/CqTestPost1/";
    /**
     * Per-test folder; the paid test writes the user and posts it serves into it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.setUp();
    }

    @Test
    public void unpaidShareAndRetryOpenTheUpgradeScreen() {
        // The shared text holds the link after another word rather than the link alone, and the
        // activity is expected to finish at once.
        Activity shared = start(QuickRepostActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look " + POST));
        assertTrue(shared.isFinishing());
        assertOpensUpgrade();

        // A retry intent carrying the quick repost source: RetryActivity finishes and starts
        // QuickRepostActivity with the same url.
        Activity retry = start(RetryActivity.class, new Intent().putExtra("retry", true).putExtra("nid", 7)
                .putExtra("url", POST).putExtra("source", app.getString(R.string.download_source_quick_repost)));
        assertTrue(retry.isFinishing());
        Intent toQuickRepost = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickRepostActivity.class.getName(), toQuickRepost.getComponent().getClassName());
        assertEquals(POST, toQuickRepost.getStringExtra("url"));
        start(QuickRepostActivity.class, toQuickRepost);
        assertOpensUpgrade();
        // The unpaid path leaves no purchase stored.
        assertFalse(AppPreferencesManager.isPs(app));
    }

    @Test
    public void paidShareAndRetryDownloadThePostAndHandItToTheRepostIntent() throws Exception {
        File site = tmp.newFolder("site");
        // One user and two posts are written to the folder before SiteServer starts on it; each
        // post is reposted once below.
        SiteServer.putUser(site, "bea.moon", 5151, "Bea Moon", false, SiteServer.jpeg(32, 32, 0x3366cc));
        SiteServer.putPost(site, "CqRepost1", "bea.moon", "Night sky", 1700000000L, "1.jpg", SiteServer.jpeg(64, 48, 0x112233));
        SiteServer.putPost(site, "CqRepost2", "bea.moon", "Dawn", 1700000100L, "1.jpg", SiteServer.jpeg(48, 64, 0x445566));
        SiteServer.start(site);
        try {
            // Adds an acknowledged subscription purchase to the billing client before MainActivity
            // runs its purchase check.
            BillingClient.addPurchaseForTest(BillingClient.ProductType.SUBS, new Purchase("{\"productId\":\"premium_weekly\","
                    + "\"purchaseToken\":\"token-weekly\",\"purchaseTime\":1700000000000,\"acknowledged\":true,\"purchaseState\":1}"));
            // The paying user opens the app: its purchase check stores the purchase.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(AppPreferencesManager.isPs(app));
            // Drops what MainActivity started, so the next started activity read later comes from
            // the quick repost.
            shadowOf(app).clearNextStartedActivities();

            start(QuickRepostActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/CqRepost1/"));
            assertReposted();

            start(RetryActivity.class, new Intent().putExtra("retry", true).putExtra("nid", 8)
                    .putExtra("url", "https://www.instagram.com/p/CqRepost2/")
                    .putExtra("source", app.getString(R.string.download_source_quick_repost)));
            // Feeds the intent RetryActivity started straight into QuickRepostActivity, as Android
            // would launch it.
            start(QuickRepostActivity.class, shadowOf(app).getNextStartedActivity());
            assertReposted();
        } finally {
            SiteServer.stop();
        }
    }

    /** The download runs in DownloadService (started as Android would), then the file goes to the repost intent. */
    private void assertReposted() throws InterruptedException {
        // Takes the oldest started service not yet read; it must be DownloadService with the quick
        // repost source.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(app.getString(R.string.download_source_quick_repost), service.getStringExtra("source"));
        // Robolectric does not run a started service on its own, so the test creates it and
        // delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        Intent repost = null;
        // Polls for up to 20 seconds of wall time, advancing the looper 50 ms and sleeping 20 ms
        // per pass, and stops at the first activity started. The sleep lets work off the main
        // looper move on. If nothing arrives, repost stays null and the next line fails the test.
        for (long end = System.currentTimeMillis() + 20000; repost == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            repost = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        assertEquals("com.instagram.android", repost.getComponent().getPackageName());
        assertEquals("image/jpeg", repost.getType());
        Uri stream = repost.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file must be a MediaStore uri; the failure message shows the uri when it
        // isn't.
        assertTrue(String.valueOf(stream), stream != null && stream.toString().startsWith("content://media/"));
    }

    private void assertOpensUpgrade() {
        // Reads the oldest unread started activity, so the checks must follow the order in which
        // activities were started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.upgrade_source_quick_repost_activity), intent.getStringExtra("source"));
    }

    private Activity start(Class<? extends Activity> cls, Intent intent) {
        // Names the class on the intent, so a bare retry intent or a forwarded one resolves to the
        // activity under test.
        intent.setClass(app, cls);
        // Runs create, start and resume without making the window visible, then drains the looper
        // so redirects and finishing happen before the caller checks.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
