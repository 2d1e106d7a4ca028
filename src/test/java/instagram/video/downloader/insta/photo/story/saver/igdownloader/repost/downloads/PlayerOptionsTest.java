package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.openFromHome;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.save;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.storePost;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.swipeUp;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadOptionFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.HomeFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.DownloadsAdapter;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerOptionsTest {

    /** Taps More on the current page and returns the options sheet once it shows. */
    static DownloadOptionFragment more(MediaPlayerActivity player) {
        player.findViewHolderAt(player.viewPager.getCurrentItem()).itemView.findViewById(R.id.ivMore).performClick();
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadOptionFragment && f.isAdded()) return (DownloadOptionFragment) f;
        }
        throw new AssertionError("no options sheet");
    }

    static void tap(DownloadOptionFragment sheet, int row) {
        sheet.getView().findViewById(row).performClick();
    }

    static void closed(MediaPlayerActivity player) {
        until("the options sheet closed", () -> player.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DownloadOptionFragment));
    }

    @Test
    public void moreOptionsSpeedAutoplayCopyCaptionAndDelete() throws Exception {
        Application app = TestHost.setUp();
        MediaFile video = save(app, "anna", "reel", "Vid1", 1, true, 1_700_000_002L);
        MediaFile photo = save(app, "anna", "p", "Pic1", 1, false, 1_700_000_001L);
        storePost(app, "anna", "p", "Pic1", "Lake at dawn #lake");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) main.fragments[0];
        until("two downloads on Home", () -> home.downloadsRecyclerView.getAdapter().getItemCount() == 2
                && home.downloadsRecyclerView.findViewHolderForAdapterPosition(0) != null);
        home.downloadsRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        until("the video's player", () -> player.findViewHolderAt(0) != null
                && ((PlayerView) player.findViewHolderAt(0).itemView.findViewById(R.id.playerView)).getPlayer() != null);
        Player exo = ((PlayerView) player.findViewHolderAt(0).itemView.findViewById(R.id.playerView)).getPlayer();

        // Video: slow motion, then fast motion, reach the page's player.
        DownloadOptionFragment sheet = more(player);
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.layoutSlowMotion).getVisibility());
        assertTrue(((SwitchMaterial) sheet.getView().findViewById(R.id.switchAutoplay)).isChecked());
        tap(sheet, R.id.layoutSlowMotion);
        assertEquals(0.5f, exo.getPlaybackParameters().speed, 0.001f);
        closed(player);
        sheet = more(player);
        assertTrue(((SwitchMaterial) sheet.getView().findViewById(R.id.switchSlowMotion)).isChecked());
        tap(sheet, R.id.layoutFastMotion);
        assertEquals(1.5f, exo.getPlaybackParameters().speed, 0.001f);
        assertFalse(((SwitchMaterial) sheet.getView().findViewById(R.id.switchSlowMotion)).isChecked());
        closed(player);

        // Autoplay off: the player and the saved setting follow.
        sheet = more(player);
        tap(sheet, R.id.layoutAutoplay);
        assertFalse(player.autoPlayEnabled);
        assertFalse(AppPreferencesManager.isAutoplay(app));
        closed(player);

        // Photo: no speed rows; Copy caption reads the post from the database.
        swipeUp(player);
        sheet = more(player);
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.layoutSlowMotion).getVisibility());
        DownloadOptionFragment photoSheet = sheet;
        until("the caption loaded", () -> "Lake at dawn #lake".equals(photoSheet.caption));
        tap(sheet, R.id.layoutCopyCaption);
        assertEquals("#Repost\n///@anna: Lake at dawn #lake",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        closed(player);

        // Delete: confirmed, the file leaves the media store, the player's list and Home (whose refresh, timed by
        // the wall clock, only records changes within 1 s of its forced one: a user takes longer to get here).
        Thread.sleep(1100);
        File photoFile = new File(rowPath(app, photo));
        assertTrue(photoFile.exists());
        sheet = more(player);
        tap(sheet, R.id.layoutDelete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("anna~p~Pic1~1.jpg deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(null, rowPath(app, photo));
        assertFalse(photoFile.exists());
        until("the player's list without the photo", () -> player.posts.size() == 1 && player.adapter.getItemCount() == 1
                && player.getCurrentPost().title.equals("anna~reel~Vid1~1.mp4"));
        until("Home without the photo", () -> ((DownloadsAdapter) home.downloadsRecyclerView.getAdapter()).mediaItems.size() == 1);
        assertEquals(video.file.getName(), ((DownloadsAdapter) home.downloadsRecyclerView.getAdapter()).mediaItems.get(0).title);
    }

    @Test
    public void autoplayMovesOnWhenAVideoEnds() throws Exception {
        Application app = TestHost.setUp();
        MediaFile video = save(app, "anna", "reel", "Vid1", 1, true, 1_700_000_002L);
        save(app, "anna", "p", "Pic1", 1, false, 1_700_000_001L);
        // A clip the player reads to its end: 0.3 s of silence (8 kHz 16-bit PCM in a WAV file).
        ByteBuffer wav = ByteBuffer.allocate(44 + 4800).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 4800).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(4800);
        try (OutputStream out = app.getContentResolver().openOutputStream(video.uri, "rwt")) {
            out.write(wav.array());
        }
        MediaPlayerActivity player = openFromHome(2, 0).get();
        until("the photo after the video's end", () -> player.viewPager.getCurrentItem() == 1);
    }

    static String rowPath(Context context, MediaFile file) {
        try (Cursor c = context.getContentResolver().query(file.uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
