package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.QuickRepostActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.RetryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Quick repost (a link shared to the app, or Retry on a failed quick repost): gated by the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class QuickRepostTest {
    private static final String POST = "https://www.instagram.com/p/CqTestPost1/";
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.setUp();
    }

    @Test
    public void unpaidShareAndRetryOpenTheUpgradeScreen() {
        Activity shared = start(QuickRepostActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look " + POST));
        assertTrue(shared.isFinishing());
        assertOpensUpgrade();

        Activity retry = start(RetryActivity.class, new Intent().putExtra("retry", true).putExtra("nid", 7)
                .putExtra("url", POST).putExtra("source", app.getString(R.string.download_source_quick_repost)));
        assertTrue(retry.isFinishing());
        Intent toQuickRepost = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickRepostActivity.class.getName(), toQuickRepost.getComponent().getClassName());
        assertEquals(POST, toQuickRepost.getStringExtra("url"));
        start(QuickRepostActivity.class, toQuickRepost);
        assertOpensUpgrade();
        assertFalse(AppPreferencesManager.isPs(app));
    }

    private void assertOpensUpgrade() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.upgrade_source_quick_repost_activity), intent.getStringExtra("source"));
    }

    private Activity start(Class<? extends Activity> cls, Intent intent) {
        intent.setClass(app, cls);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
