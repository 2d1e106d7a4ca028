package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class HomeDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File site;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        site = tmp.newFolder("site");
        SiteServer.start(site);
    }

    @After
    public void tearDown() {
        SiteServer.stop();
    }

    /** Runs the main looper, letting its clock pass as a user waits, until the condition holds. */
    static void runUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void photoPostDownloadsFromHome() throws Exception {
        SiteServer.putUser(site, "alice.sun", 4242, "Alice Sun", false, SiteServer.jpeg(32, 32, 0x3366cc));
        SiteServer.putPost(site, "CqPhoto1", "alice.sun", "Morning light #sun", 1700000000L, "1.jpg", SiteServer.jpeg(64, 48, 0xffaa00));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etInput)).setText("https://www.instagram.com/p/CqPhoto1/?igsh=x");
        main.findViewById(R.id.btnDownload).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadingActivity.class.getName(), started.getComponent().getClassName());

        DownloadingActivity downloading = Robolectric.buildActivity(DownloadingActivity.class, started).setup().get();
        runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        TextView user = downloading.congratsFragment.getView().findViewById(R.id.tvUsername);
        assertEquals("alice.sun", user.getText().toString());
        TextView caption = downloading.congratsFragment.getView().findViewById(R.id.tvCaption);
        assertTrue(caption.getText().toString().contains("Morning light"));
    }
}
