/*
 * Drives the Home screen's download flow end to end under Robolectric. Each test fills the site
 * served by SiteServer through the SiteHost rule, types a link into MainActivity, taps Download
 * and takes the activity it starts with host.startNext. SiteHost.runUntil then advances the main
 * looper until DownloadingActivity shows its congrats fragment. After that the tests read the
 * fragment's views, the MediaStore Downloads rows, the post row in AppDatabase and the selected
 * account in AppLiveData. The rule's before() creates a new site folder for every test, so posts
 * put in one test are not served in another.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppDatabase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class HomeDownloadTest {
    /**
     * JUnit requires a rule field to be public; its before() starts SiteServer on a new temporary
     * folder and sets up the app, so host.app and host.site are only usable inside a test method.
     */
    @Rule public SiteHost host = new SiteHost();

    @Test
    public void carouselPostDownloadsFromHome() throws Exception {
        // Two images of different sizes give different bytes, so the saved photo and the saved
        // avatar can each be matched exactly.
        byte[] picture = SiteServer.jpeg(32, 32, 0x3366cc);
        byte[] photo = SiteServer.jpeg(64, 48, 0xffaa00);
        // The video is never decoded: the test only checks that the served bytes land in the store
        // unchanged.
        byte[] video = "not decoded: any bytes served as video/mp4".getBytes();
        SiteServer.putUser(host.site, "alice.sun", 4242, "Alice Sun", false, picture);
        // A two-item post; its file names 1.jpg and 2.mp4 reappear at the end of the saved display
        // names asserted below.
        SiteServer.putPost(host.site, "CqCarou1", "alice.sun", "Morning light #sun", 1700000000L, "1.jpg", photo, "2.mp4", video);
        // The user has not granted storage yet.
        shadowOf(host.app).denyPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etInput)).setText("https://www.instagram.com/p/CqCarou1/?igsh=abc");
        // With storage denied, the click must ask for permissions instead of starting a download,
        // so a request has to be recorded by the shadow.
        main.findViewById(R.id.btnDownload).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        // Both the shadow's grant state and the activity's callback are updated, so the app sees
        // the permissions as held whichever one it consults.
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // The results array holds two grants, one for each of the two media permissions denied
        // above.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The download begins only after the grant arrives, and the next started activity must
        // then be DownloadingActivity.
        DownloadingActivity downloading = host.startNext(DownloadingActivity.class);
        // Checked before any looper time passes, while the waiting message is still shown.
        assertEquals(main.getString(R.string.message_waiting_for_download), ((TextView) downloading.findViewById(R.id.tvDownloadingText)).getText().toString());
        // Polls for up to 20 seconds of wall time, idling the main looper 100 ms per round, until
        // the congrats fragment exists and has a view.
        SiteHost.runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        assertEquals("100%", ((TextView) downloading.findViewById(R.id.tvProgressPercent)).getText().toString());

        View congrats = downloading.congratsFragment.getView();
        assertEquals("alice.sun", ((TextView) congrats.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("Morning light #sun", ((TextView) congrats.findViewById(R.id.tvCaption)).getText().toString());
        // The first carousel item is the JPEG, so the photo view is the one shown.
        assertEquals(View.VISIBLE, congrats.findViewById(R.id.ivPhotoView).getVisibility());

        // Saved in the media store, bytes as served.
        Map<String, byte[]> saved = new HashMap<>();
        // Reads back every row of MediaStore Downloads and keys its bytes by display name and MIME
        // type joined with a space.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE}, null, null, null)) {
            while (c.moveToNext()) {
                try (InputStream in = host.app.getContentResolver().openInputStream(
                        android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                    saved.put(c.getString(1) + " " + c.getString(2), in.readAllBytes());
                }
            }
        }
        // Exactly the two carousel items are saved here; the avatar is not stored among the
        // Downloads rows.
        assertEquals(2, saved.size());
        // Display names take the form username~type~shortcode~file, with p for a /p/ link; the
        // second test shows reel for a /reel/ link.
        assertArrayEquals(photo, saved.get("alice.sun~p~CqCarou1~1.jpg image/jpeg"));
        assertArrayEquals(video, saved.get("alice.sun~p~CqCarou1~2.mp4 video/mp4"));

        // The DAO call runs on AppDatabase.databaseExecutor, and get() blocks the test until the
        // row has been read.
        Post row = CompletableFuture.supplyAsync(() -> AppDatabase.getInstance(host.app).postDao().getPostByShortcode("CqCarou1"),
                AppDatabase.databaseExecutor).get();
        assertEquals("alice.sun", row.username);
        assertEquals("Morning light #sun", row.caption);
        assertEquals("10", row.media_type);

        // The avatar file is named by the username alone, inside the profile pictures folder.
        File avatar = new File(MediaFileUtils.getProfilePicsDir(host.app), "alice.sun");
        // The selected account is filled in asynchronously, so the test waits for it before
        // reading the avatar file.
        SiteHost.runUntil("profile picture", () -> AppLiveData.getSelectedAccount().getValue() != null);
        assertArrayEquals(picture, Files.readAllBytes(avatar.toPath()));
        Account owner = AppLiveData.getSelectedAccount().getValue();
        assertEquals("alice.sun", owner.username);
        assertEquals("Alice Sun", owner.fullname);
        assertEquals("4242", owner.igid);
        assertEquals(1, owner.exists);
    }

    @Test
    public void singlePhotoAndVideoPostsShowTheirMedia() throws Exception {
        // Bob has a photo post with a null caption and a video post captioned clip.
        SiteServer.putUser(host.site, "bob", 51, "Bob", false, SiteServer.jpeg(16, 16, 0x00ff00));
        SiteServer.putPost(host.site, "CqPhoto1", "bob", null, 1700000001L, "1.jpg", SiteServer.jpeg(20, 20, 0xff0000));
        SiteServer.putPost(host.site, "CqVideo1", "bob", "clip", 1700000002L, "1.mp4", "video bytes".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The same MainActivity is reused for both links; download() takes the next started
        // activity each time.
        View photo = download(main, "https://www.instagram.com/p/CqPhoto1/");
        assertEquals(View.VISIBLE, photo.findViewById(R.id.ivPhotoView).getVisibility());
        // A null caption hides the caption view instead of showing an empty line.
        assertEquals(View.GONE, photo.findViewById(R.id.tvCaption).getVisibility());
        // A link with no scheme, no www and a reel path must still be accepted.
        View video = download(main, "instagram.com/reel/CqVideo1");
        assertEquals(View.VISIBLE, video.findViewById(R.id.playerView).getVisibility());
        assertEquals("clip", ((TextView) video.findViewById(R.id.tvCaption)).getText().toString());
        // Sorted by display name, so the photo row comes before the reel row.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Downloads.DISPLAY_NAME}, null, null, MediaStore.Downloads.DISPLAY_NAME)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("bob~p~CqPhoto1~1.jpg", c.getString(0));
            c.moveToNext();
            assertEquals("bob~reel~CqVideo1~1.mp4", c.getString(0));
        }
    }

    /**
     * Types the link, taps Download and waits for the congrats view; it expects the click to start
     * DownloadingActivity directly, with no permission request in between.
     */
    private View download(MainActivity main, String link) {
        ((EditText) main.findViewById(R.id.etInput)).setText(link);
        main.findViewById(R.id.btnDownload).performClick();
        DownloadingActivity downloading = host.startNext(DownloadingActivity.class);
        SiteHost.runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
        return downloading.congratsFragment.getView();
    }

    @Test
    public void textWithoutPostLinkStartsNothingAndClearAndVisitWork() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText input = main.findViewById(R.id.etInput);
        // A profile link inside free text has no post or reel path, so Download must only show a
        // toast and start nothing.
        input.setText("look at this https://www.instagram.com/alice.sun/");
        main.findViewById(R.id.btnDownload).performClick();
        assertEquals(main.getString(R.string.message_not_contain_a_valid_instagram_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Visit opens the in-app browser on the URL still in the input, outside login mode; the
        // default of true makes the check fail if the extra is missing.
        main.findViewById(R.id.btnVisit).performClick();
        BrowserActivity browser = host.startNext(BrowserActivity.class);
        assertEquals("https://www.instagram.com/alice.sun/", browser.getIntent().getStringExtra("url"));
        assertFalse(browser.getIntent().getBooleanExtra("login_mode", true));

        // Clear is visible because the input holds text; clicking it empties the input and hides
        // the button.
        View clear = main.findViewById(R.id.ivClear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }
}
