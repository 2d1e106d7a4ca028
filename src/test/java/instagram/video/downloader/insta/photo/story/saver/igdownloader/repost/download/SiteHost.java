package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import standin.SiteServer;

/** The host's part for the download tests: the site stand-in on a fresh folder, time passing, the site's login cookies. */
public class SiteHost extends ExternalResource {
    private final TemporaryFolder tmp = new TemporaryFolder();
    public Application app;
    public File site;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        app = TestHost.setUp();
        site = tmp.newFolder("site");
        SiteServer.start(site);
    }

    @Override
    protected void after() {
        SiteServer.stop();
        CookieManager.getInstance().removeAllCookies(null);
        tmp.delete();
    }

    /** Runs the main looper, letting its clock pass as a user waits, until the condition holds. */
    public static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The cookies the site sets on a login in the browser. */
    public static void logIn() {
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=777");
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=777%3Aabc%3A1");
    }

    /** Checks the next activity the app started and starts it as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T startNext(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
