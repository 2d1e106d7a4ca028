/*
 * Checks downloads started by sharing text from another app to ShareActivity. The activity finds
 * the post link inside the shared text, finishes, and starts DownloadingActivity marked with the
 * share source. When storage permissions are missing, it stays open to ask for them and starts the
 * download only after the grant.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.ShareActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ShareDownloadTest {
    @Rule public SiteHost host = new SiteHost();

    @Test
    public void linkSharedFromAnotherAppDownloads() throws Exception {
        SiteServer.putUser(host.site, "carol", 71, "Carol", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqShare1", "carol", "shared", 1700000000L, "1.jpg", SiteServer.jpeg(8, 8, 0xabcdef));
        // The shared text has words before the link and a query string after it, and the app must
        // still find CqShare1 in it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Check out this post https://www.instagram.com/p/CqShare1/?utm_source=ig_web_copy_link")
                .setPackage(host.app.getPackageName());
        // The user picks the app's download entry among those that declare SEND text/plain.
        assertTrue(host.app.getPackageManager().queryIntentActivities(send, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(ShareActivity.class.getName())));
        // The component is set by hand, since Robolectric does not show a chooser for the user to
        // pick from.
        send.setClassName(host.app, ShareActivity.class.getName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // ShareActivity finishes right after it starts the download.
        assertTrue(share.isFinishing());

        DownloadingActivity downloading = host.startNext(DownloadingActivity.class);
        // The download source marks this download as coming from a share.
        assertEquals(host.app.getString(R.string.download_source_share), downloading.downloadSource);
        SiteHost.runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        assertEquals("carol", ((TextView) downloading.congratsFragment.getView().findViewById(R.id.tvUsername)).getText().toString());
    }

    @Test
    public void linkSharedBeforeTheStoragePermissionDownloadsOnceItIsGranted() {
        shadowOf(host.app).denyPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES");
        // CqShare2 is never put on the site; the test stops at the started intent and downloads
        // nothing.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/CqShare2/").setClassName(host.app, ShareActivity.class.getName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // The request's answer goes to the activity that asked, so it must still be there.
        assertFalse(share.isFinishing());
        ShadowActivity.PermissionsRequest asked = shadowOf(share).getLastRequestedPermission();
        // The permission request appears as a started activity with the request action, and taking
        // it off the queue lets the later check find DownloadingActivity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host.app).getNextStartedActivity().getAction());

        shadowOf(host.app).grantPermissions(asked.requestedPermissions);
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only after the grant does ShareActivity finish and pass the link unchanged in the url
        // extra.
        assertTrue(share.isFinishing());
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DownloadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.instagram.com/p/CqShare2/", started.getStringExtra("url"));
    }
}
