package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.openFromHome;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.save;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.swipeUp;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.HomeFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerFromListTest {

    /** Where the grid's item is on the screen (y of its top), or MAX_VALUE when not laid out. */
    static int screenTop(RecyclerView grid, int position) {
        RecyclerView.ViewHolder item = grid.findViewHolderForAdapterPosition(position);
        if (item == null) return Integer.MAX_VALUE;
        int[] xy = new int[2];
        item.itemView.getLocationOnScreen(xy);
        return xy[1];
    }

    @Test
    public void tapOpensPlayerAtItemSwipeMovesUpReturnsPosition() throws Exception {
        Application app = TestHost.setUp();
        // Autoplay off (the user's setting): opening runs the looper to its end, where a photo's 10 s timer would move on.
        AppPreferencesManager.setAutoplay(app, false);
        long t = 1_700_000_000L;
        // Newest first: position p has date t + 100 - p; position 8 is a video, the rest photos.
        for (int p = 0; p < 15; p++) save(app, "anna", p == 8 ? "reel" : "p", "Code" + p, 1, p == 8, t + 100 - p);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) main.fragments[0];
        RecyclerView grid = home.downloadsRecyclerView;
        until("15 downloads on Home", () -> grid.getAdapter().getItemCount() == 15 && grid.findViewHolderForAdapterPosition(7) != null);
        grid.findViewHolderForAdapterPosition(7).itemView.performClick();

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaPlayerActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, request.intent).setup();
        MediaPlayerActivity player = controller.get();
        assertEquals(15, player.posts.size());
        assertEquals(7, player.viewPager.getCurrentItem());
        assertEquals("anna~p~Code7~1.jpg", player.getCurrentPost().title);

        // The photo is shown in the PhotoView, with its blurred copy behind it.
        until("the photo and its blurred background", () -> {
            RecyclerView.ViewHolder page = player.findViewHolderAt(7);
            return page != null && ((ImageView) page.itemView.findViewById(R.id.photoView)).getDrawable() != null
                    && ((ImageView) page.itemView.findViewById(R.id.ivBgContainer)).getDrawable() instanceof BitmapDrawable;
        });

        // Swipe up to the next item: the video gets a player on its PlayerView, playing.
        swipeUp(player);
        assertEquals("anna~reel~Code8~1.mp4", player.getCurrentPost().title);
        Player exo = ((PlayerView) player.findViewHolderAt(8).itemView.findViewById(R.id.playerView)).getPlayer();
        assertNotNull(exo);
        assertTrue(exo.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ONE, exo.getRepeatMode());
        swipeUp(player);
        swipeUp(player);
        swipeUp(player);
        assertEquals("anna~p~Code11~1.jpg", player.getCurrentPost().title);

        // Up hands back the position; Home, where item 11 is below the visible part of the list, scrolls to it
        // (on the test's small screen its header collapses first).
        int before = screenTop(grid, 11);
        Rect list = new Rect();
        grid.getGlobalVisibleRect(list);
        assertTrue(before >= list.bottom);
        player.findViewById(R.id.ivNavigateUp).performClick();
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(11, result.getIntExtra("position", -1));
        assertEquals("home", result.getStringExtra("source"));
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        until("Home scrolled toward item 11", () -> screenTop(grid, 11) < before && grid.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void newIntentWithAListShowsItAtItsPosition() throws Exception {
        Application app = TestHost.setUp();
        AppPreferencesManager.setAutoplay(app, false);
        for (int p = 0; p < 3; p++) save(app, "anna", "p", "Code" + p, 1, false, 1_700_000_100L - p);
        ActivityController<MediaPlayerActivity> controller = openFromHome(3, 0);
        MediaPlayerActivity player = controller.get();

        // The running player gets a new list (the same items, oldest first) to open at item 2.
        List<MediaItem> reversed = new ArrayList<>(player.posts);
        Collections.reverse(reversed);
        ((BaseApplication) app).playerMediaItems.addAll(reversed);
        controller.newIntent(new Intent(player.getIntent()).putExtra("position", 2));
        until("item 2 of the new list", () -> player.viewPager.getCurrentItem() == 2 && player.findViewHolderAt(2) != null);
        assertEquals("anna~p~Code0~1.jpg", player.getCurrentPost().title);
    }
}
