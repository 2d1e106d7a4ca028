/*
 * Tests the failed page of DownloadingActivity for private, missing and late posts, and for a
 * carousel with one file missing on SiteServer. failedPage starts the screen as the main button
 * does and runs the looper until state 3 shows the failure message. It returns the root view,
 * which text reads from. The message and button depend on whether SiteHost.logIn was called:
 * logged out, the button opens the login browser; logged in, it retries. The carousel case
 * installs a recording uncaught-exception handler to show that a success arriving after a failure
 * causes no crash.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFailedTest {
    @Rule public SiteHost host = new SiteHost();

    /** The Downloading screen as Home starts it for a link; returns the failed page once shown. */
    private View failedPage(DownloadingActivity[] holder, String link) {
        Intent intent = new Intent(host.app, DownloadingActivity.class).putExtra("url", link)
                .putExtra("download_source", host.app.getString(R.string.download_source_main_button));
        DownloadingActivity downloading = Robolectric.buildActivity(DownloadingActivity.class, intent).setup().get();
        holder[0] = downloading;
        SiteHost.runUntil("failed page", () -> downloading.state == 3 && downloading.findViewById(R.id.tvDownloadFailedMessage) != null);
        // The root view of the retry button, so lookups reach the whole page.
        return downloading.findViewById(R.id.btnRetryOrLogin).getRootView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void missingAndPrivatePostsFailAndLogInOpensTheLoginBrowser() throws Exception {
        // The true flag puts the post under a private user, so it is not available without login.
        SiteServer.putUser(host.site, "hidden", 61, "Hidden", true, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqPriv01", "hidden", "secret", 1700000000L, "1.jpg", SiteServer.jpeg(8, 8, 0xffffff));
        String notAvailable = host.app.getString(R.string.message_page_not_available_not_logged_in);
        DownloadingActivity[] downloading = new DownloadingActivity[1];

        View privatePage = failedPage(downloading, "https://www.instagram.com/p/CqPriv01/");
        // The embed parser's own report is the only one: no second failed page once the wait before a download ends.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(1, downloading[0].getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DownloadFailedFragment).count());
        assertEquals(notAvailable, text(privatePage, R.id.tvDownloadFailedMessage));
        // The failed page stays failed once the wait ends: one Back leaves.
        downloading[0].onBackPressed();
        assertTrue(downloading[0].isFinishing());

        // A post never added to the site fails with the same logged-out message and a Log in
        // button.
        View missingPage = failedPage(downloading, "https://www.instagram.com/p/CqGone01/");
        assertEquals(notAvailable, text(missingPage, R.id.tvDownloadFailedMessage));
        assertEquals(host.app.getString(R.string.button_text_log_in), text(missingPage, R.id.btnRetryOrLogin));
        // Log in opens BrowserActivity in login mode at the login URL, keeps the post link for
        // afterwards, and closes the Downloading screen.
        missingPage.findViewById(R.id.btnRetryOrLogin).performClick();
        BrowserActivity browser = host.startNext(BrowserActivity.class);
        assertTrue(browser.loginMode);
        assertEquals(host.app.getString(R.string.instagram_login_url), browser.getIntent().getStringExtra("url"));
        assertEquals("https://www.instagram.com/p/CqGone01/", browser.postUrl);
        assertTrue(downloading[0].isFinishing());
    }

    @Test
    public void carouselWithAFileTheMediaHostLacksFailsWithoutCrashing() throws Exception {
        SiteServer.putUser(host.site, "kim", 63, "Kim", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqHalf01", "kim", "half", 1700000000L,
                "1.jpg", SiteServer.jpeg(8, 8, 0x111111), "2.jpg", SiteServer.jpeg(200, 200, 0x222222));
        // Deleting the first file makes its media request fail while the second file is still
        // served.
        new java.io.File(host.site, "posts/CqHalf01/1.jpg").delete();
        // A thread-safe list gathers exceptions from any thread, and the previous handler is put
        // back in finally.
        java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // The missing file's 404 comes back while the other file is still on its way.
            SiteServer.holdMediaForTest();
            DownloadingActivity[] downloading = new DownloadingActivity[1];
            Intent intent = new Intent(host.app, DownloadingActivity.class).putExtra("url", "https://www.instagram.com/p/CqHalf01/")
                    .putExtra("download_source", host.app.getString(R.string.download_source_main_button));
            downloading[0] = Robolectric.buildActivity(DownloadingActivity.class, intent).setup().get();
            // Waits until item 0 has status 2, which the test treats as failed.
            SiteHost.runUntil("first file failed", () -> downloading[0].postDownloader != null
                    && !downloading[0].postDownloader.downloadItems.isEmpty() && downloading[0].postDownloader.downloadItems.get(0).status == 2);
            // The other file arrives before the main thread hears of the failure.
            SiteServer.releaseMediaForTest();
            long end = System.currentTimeMillis() + 10000;
            while (downloading[0].postDownloader.downloadItems.get(1).status == -1 && System.currentTimeMillis() < end) Thread.sleep(20);
            Thread.sleep(300);
            SiteHost.runUntil("failed page", () -> downloading[0].state == 3 && downloading[0].findViewById(R.id.tvDownloadFailedMessage) != null);
            // Twenty more looper rounds with real sleeps let work posted from both results run
            // before the crash check.
            for (int i = 0; i < 20; i++) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // An empty list means nothing was thrown on any thread.
            assertEquals(java.util.List.of(), uncaught);
            assertEquals(host.app.getString(R.string.message_page_not_available_not_logged_in),
                    text(downloading[0].findViewById(R.id.btnRetryOrLogin).getRootView(), R.id.tvDownloadFailedMessage));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aNotFoundReplyWithoutALengthShowsTheFailedPage() {
        // The user is logged in and replies are sent chunked, so a not-found reply with no length
        // must still reach the failed page with the logged-in message.
        SiteHost.logIn();
        SiteServer.chunkedRepliesForTest();
        View page = failedPage(new DownloadingActivity[1], "https://www.instagram.com/p/CqGone02/");
        assertEquals(host.app.getString(R.string.message_page_not_available_logged_in), text(page, R.id.tvDownloadFailedMessage));
    }

    @Test
    public void tryAgainDownloadsOnceTheSiteHoldsThePost() throws Exception {
        SiteHost.logIn();
        DownloadingActivity[] downloading = new DownloadingActivity[1];
        View page = failedPage(downloading, "https://www.instagram.com/p/CqLate01/");
        assertEquals(host.app.getString(R.string.message_page_not_available_logged_in), text(page, R.id.tvDownloadFailedMessage));
        assertEquals(host.app.getString(R.string.button_text_try_again), text(page, R.id.btnRetryOrLogin));

        // The post is added only after the failure, so only the retry can find it.
        SiteServer.putUser(host.site, "late", 62, "Late", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqLate01", "late", "here now", 1700000000L, "1.jpg", SiteServer.jpeg(8, 8, 0x123456));
        // Try again finishes this screen and starts a new Downloading activity, which now reaches
        // congrats with the post's caption.
        page.findViewById(R.id.btnRetryOrLogin).performClick();
        assertTrue(downloading[0].isFinishing());
        DownloadingActivity again = host.startNext(DownloadingActivity.class);
        SiteHost.runUntil("congrats", () -> again.congratsFragment != null && again.congratsFragment.getView() != null);
        assertEquals("here now", text(again.congratsFragment.getView(), R.id.tvCaption));
    }
}
