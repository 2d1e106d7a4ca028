/*
 * Drives the main screen's link box and Download button with an Instagram story link and a
 * highlight link under Robolectric. Logged out, each tap must open BrowserActivity in login mode
 * on the login URL with the download still pending, and must show the log-in toast. After
 * SiteHost.logIn, with the user and both stories written into the rule's site folder, each tap
 * must reach the Congrats screen and leave one file per link in the Downloads collection.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class StoryDownloadTest {
    /**
     * Each test gets its app, its site folder and the activity started by the last tap through
     * this rule.
     */
    @Rule public SiteHost host = new SiteHost();
    private static final String STORY = "https://www.instagram.com/stories/ivy.k/3001234567890/?utm_source=ig_story_item_share";
    /**
     * The expected file name at the end of the second test joins this link's share code and its
     * story_media_id with an underscore, so both parts of the query matter.
     */
    private static final String HIGHLIGHT = "https://www.instagram.com/s/aGlnaGxpZ2h0OjE3OTA?story_media_id=3001234567891_96&utm_medium=share_sheet";

    /**
     * Fills the link box and presses Download, the same two steps a user takes, for every link.
     */
    private void tapDownload(MainActivity main, String link) {
        ((EditText) main.findViewById(R.id.etInput)).setText(link);
        main.findViewById(R.id.btnDownload).performClick();
    }

    @Test
    public void loggedOutStoryAndHighlightLinksOpenTheLoginBrowser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both links run against the same MainActivity, one after the other.
        for (String link : new String[] {STORY, HIGHLIGHT}) {
            tapDownload(main, link);
            BrowserActivity browser = host.startNext(BrowserActivity.class);
            assertTrue(browser.loginMode);
            assertTrue(browser.shouldDownload);
            assertEquals(main.getString(R.string.instagram_login_url), browser.getIntent().getStringExtra("url"));
            SiteHost.runUntil("login toast", () -> main.getString(R.string.message_should_log_in_to_download).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void withTheLoginCookiesStoryAndHighlightDownload() throws Exception {
        // User id 96 is the number that the highlight link's story_media_id ends with.
        SiteServer.putUser(host.site, "ivy.k", 96, "Ivy K", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putStory(host.site, "3001234567890", "ivy.k", 1700000100L, "1.jpg", SiteServer.jpeg(9, 16, 0xaa5500));
        // The highlight link's media id 3001234567891 is this video, so the highlight file ends in
        // 1.mp4 while the story file ends in 1.jpg.
        SiteServer.putStory(host.site, "3001234567891", "ivy.k", 1700000200L, "1.mp4", "story video".getBytes());
        // Logging in before MainActivity is built makes the taps go to DownloadingActivity instead
        // of the login browser.
        SiteHost.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String link : new String[] {STORY, HIGHLIGHT}) {
            tapDownload(main, link);
            DownloadingActivity downloading = host.startNext(DownloadingActivity.class);
            SiteHost.runUntil("congrats", () -> downloading.congratsFragment != null && downloading.congratsFragment.getView() != null);
            View congrats = downloading.congratsFragment.getView();
            assertEquals("ivy.k", ((TextView) congrats.findViewById(R.id.tvUsername)).getText().toString());
        }
        List<String> names = new ArrayList<>();
        // Sorting by display name fixes the order, and highlight sorts before story.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Downloads.DISPLAY_NAME}, null, null, MediaStore.Downloads.DISPLAY_NAME)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        // Names follow user~kind~id~file, and the highlight id is the share code and
        // story_media_id joined by an underscore.
        assertEquals(List.of("ivy.k~highlight~aGlnaGxpZ2h0OjE3OTA_3001234567891_96~1.mp4", "ivy.k~story~3001234567890~1.jpg"), names);
    }
}
