package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.MiniMediaProvider;

/** The host's part in tests and the launcher: media store, granted permissions, waiting on the app's threads. */
public final class TestHost {
    private TestHost() { }

    /** What Android and a user give the app before it runs: a media store and the permissions it asks for. */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MiniMediaProvider.class, "media");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES");
        BillingClient.clearForTest();
        return app;
    }

    /** Runs the main looper until the condition holds (the app's other threads run on their own), or fails. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
