/*
 * Tests the snackbar that offers a copied post link on the main screen, how often a link is
 * offered, and the demo-post row. Each download is followed into DownloadingActivity. copy puts
 * links on the clipboard, Robolectric builds MainActivity and moves it through lifecycle steps,
 * and snackbar finds the offer by walking the view tree. Downloads are confirmed by taking the
 * next started activity from SiteHost and waiting for its congrats page. Demo-post settings come
 * from Firebase Remote Config or AppPreferencesManager, and the config values are cleared again in
 * a finally block.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ClipboardOfferTest {
    @Rule public SiteHost host = new SiteHost();

    /**
     * Sets the primary clip as plain text under the label "copied".
     */
    private void copy(String text) {
        ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    /** The snackbar text view showing this text, or null. */
    private static TextView snackbar(View view, String text) {
        // Matches only a shown snackbar text view whose text equals the given string exactly, so
        // hidden views or other texts don't count.
        if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text
                && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        // Depth-first search over the children; the first match is returned, and null comes back
        // when no view in the subtree matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = snackbar(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user comes back to the app; true when the link is offered. The offer is let to time out afterwards. */
    private static boolean offeredOnReturn(ActivityController<MainActivity> main, String link) {
        // A full pause, stop, restart, start, resume cycle acts as leaving the app and coming
        // back, which is when the offer is checked again.
        main.pause().stop().restart().start().resume();
        // 500 ms lets the offer appear. The check comes before the 5 s idle that lets it time out,
        // so the next return starts with no snackbar shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean offered = snackbar(main.get().getWindow().getDecorView(), link) != null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return offered;
    }

    @Test
    public void copiedLinkIsOfferedAndItsDownloadButtonDownloads() throws Exception {
        SiteServer.putUser(host.site, "dan", 81, "Dan", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqClip01", "dan", "copied", 1700000000L, "1.jpg", SiteServer.jpeg(8, 8, 0x00ffff));
        String link = "https://www.instagram.com/p/CqClip01/";
        copy(link);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SiteHost.runUntil("clipboard offer", () -> snackbar(main.getWindow().getDecorView(), link) != null);
        // The action button sits beside the text view, so it is looked up from the text view's
        // parent.
        View bar = (View) snackbar(main.getWindow().getDecorView(), link).getParent();
        TextView action = bar.findViewById(com.google.android.material.R.id.snackbar_action);
        // Both sides are upper-cased so the check doesn't depend on how the button capitalises its
        // label.
        assertEquals(main.getString(R.string.snackbar_action_download).toUpperCase(), action.getText().toString().toUpperCase());
        action.performClick();

        // startNext yields the activity that the action click started.
        DownloadingActivity downloading = host.startNext(DownloadingActivity.class);
        assertEquals(main.getString(R.string.download_source_snack_bar_button), downloading.downloadSource);
        SiteHost.runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        assertEquals("dan", ((TextView) downloading.congratsFragment.getView().findViewById(R.id.tvUsername)).getText().toString());
    }

    @Test
    public void aLinkIsOfferedAtMostThreeTimesAndForTenMinutes() {
        String first = "https://www.instagram.com/p/CqFirst1/";
        copy(first);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The offer made at start-up is let to time out first; it counts as the first of the
        // three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(offeredOnReturn(main, first));
        assertTrue(offeredOnReturn(main, first));
        // The start-up offer plus the two returns above make three, so the third return shows
        // nothing.
        assertFalse(offeredOnReturn(main, first));

        String second = "https://www.instagram.com/reel/CqSecnd1/";
        copy(second);
        // A newly copied link has its own count and is offered at once.
        assertTrue(offeredOnReturn(main, second));
        // Ten minutes pass. The app reads the wall clock, which the looper's clock doesn't move, so the first offer's
        // stored time is set back as it would stand ten minutes later.
        AppPreferencesManager.setCopyTime(host.app, AppPreferencesManager.getCopyTime(host.app) - 600_000);
        // With the stored copy time set back 600,000 ms, the second link is no longer offered even
        // though it has been shown only once.
        assertFalse(offeredOnReturn(main, second));
    }

    @Test
    public void demoPostRowDownloadsTheDemoPost() throws Exception {
        SiteServer.putUser(host.site, "demo.account", 82, "Demo", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqDemo01", "demo.account", "demo", 1700000000L, "1.jpg", SiteServer.jpeg(8, 8, 0xff00ff));
        // Remote Config values switch on the demo row and point it at the demo post.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setValueForTest("show_demo_downloads", "true");
        config.setValueForTest("demo_post_url", "https://www.instagram.com/p/CqDemo01/");
        try {
            // A first instance is built and its queued work run before the instance under test is
            // built; the row is checked on the second instance.
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.VISIBLE, main.findViewById(R.id.layoutDemoDownloads).getVisibility());
            main.findViewById(R.id.layoutDownloadDemoPost).performClick();
        } finally {
            // Cleared in finally so the values don't carry into later tests when an assertion
            // fails.
            config.setValueForTest("show_demo_downloads", null);
            config.setValueForTest("demo_post_url", null);
        }
        // The click has already started the download, so clearing the config first does not affect
        // what is checked here.
        DownloadingActivity downloading = host.startNext(DownloadingActivity.class);
        assertEquals(host.app.getString(R.string.download_source_demo_post), downloading.downloadSource);
        SiteHost.runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        assertEquals("demo.account", ((TextView) downloading.congratsFragment.getView().findViewById(R.id.tvUsername)).getText().toString());
    }

    @Test
    public void demoPostTappedBeforeStorageIsGrantedDownloadsOnTheGrant() {
        String demo = "https://www.instagram.com/p/CqDemo01/";
        // This case sets the demo row through the stored preferences instead of Remote Config.
        AppPreferencesManager.setShowDemoDownloads(host.app, true);
        AppPreferencesManager.setDemoPostUrl(host.app, demo);
        // With media read permissions denied, the click leads to a permission request rather than
        // a download.
        shadowOf(host.app).denyPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layoutDownloadDemoPost).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // The test delivers the result by hand after granting, and the grant alone must then start
        // DownloadingActivity with the demo link.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent download = shadowOf(host.app).getNextStartedActivity();
        assertNotNull("no download started", download);
        assertEquals(DownloadingActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(demo, download.getStringExtra("url"));
    }
}
