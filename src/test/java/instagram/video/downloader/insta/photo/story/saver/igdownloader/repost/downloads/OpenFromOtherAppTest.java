/*
 * Checks that a gallery's Open with on a saved photo reaches MediaPlayerActivity. The VIEW intent
 * must resolve to the player, and the player must show just that photo with its owner's name. Back
 * must then finish the player and start MainActivity.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.save;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenFromOtherAppTest {

    @Test
    public void viewIntentOpensTheFileInThePlayerAndBackGoesHome() throws Exception {
        Application app = TestHost.setUp();
        // The uri of the returned MediaFile supplies the row id used to build the image collection
        // uri.
        MediaFile opened = save(app, "bob", "p", "Opened2", 1, false, 1_700_000_000L);
        // A gallery app opens the photo (its image collection uri) with "Open with".
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(opened.uri));
        // The read grant flag is set the way a gallery hands over a content uri.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Resolving through the package manager checks the manifest's intent filter instead of
        // starting the class directly.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MediaPlayerActivity.class.getName(), target.activityInfo.name);

        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, view).setup().get();
        // The player records that it came in through the intent filter.
        assertEquals("intent_filter", player.source);
        until("the opened photo", () -> player.findViewHolderAt(0) != null);
        assertEquals(1, player.adapter.getItemCount());
        // The player keeps the uri it was given, the image collection one, and not the uri that
        // save returned.
        assertEquals(uri, player.getCurrentPost().uri);
        RecyclerView.ViewHolder page = player.findViewHolderAt(0);
        until("the photo shown", () -> ((ImageView) page.itemView.findViewById(R.id.photoView)).getDrawable() != null);
        assertEquals("bob", ((android.widget.TextView) page.itemView.findViewById(R.id.tvUsername)).getText().toString());

        // Back from a player opened by another app must finish it and start the main screen.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
