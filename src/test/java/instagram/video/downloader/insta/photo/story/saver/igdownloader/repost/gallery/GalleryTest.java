package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.GalleryFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.GalleryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The gallery: the device's photos and videos from the media store, as the Gallery tab and GalleryActivity show them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.setUp();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** Saves a file the way a camera or downloader app does; date and duration stand for what the media scanner fills in. */
    private Uri save(Uri collection, String name, String mime, String folder, long modifiedSeconds, long durationMs) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSeconds);
        if (durationMs > 0) values.put(MediaStore.MediaColumns.DURATION, durationMs);
        Uri uri = app.getContentResolver().insert(collection, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            if (mime.startsWith("image/")) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(new byte[64]);
            }
        }
        return uri;
    }

    private static RecyclerView listed(GalleryFragment fragment, int count) {
        TestHost.waitFor(count + " items listed", () -> fragment.recyclerView.getAdapter().getItemCount() == count
                && fragment.progressBar.getVisibility() == View.GONE && fragment.recyclerView.getChildCount() == count);
        return fragment.recyclerView;
    }

    @Test
    public void galleryTabAndGalleryActivityListPhotosAndVideos() throws Exception {
        save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cat.png", "image/png", "Pictures/", 1_700_000_000L, 0);
        save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", "Movies/", 1_700_000_100L, 65_000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.navigation_gallery).performClick();
        TestHost.waitFor("gallery tab", () -> main.getSupportFragmentManager().findFragmentByTag("3") != null);
        RecyclerView tab = listed((GalleryFragment) main.getSupportFragmentManager().findFragmentByTag("3"), 2);
        // Newest first: the video, with its duration; then the photo, with its thumbnail.
        assertEquals("1:05", ((TextView) tab.getChildAt(0).findViewById(R.id.tvDuration)).getText().toString());
        assertEquals(View.VISIBLE, tab.getChildAt(0).findViewById(R.id.videoDecoratedLayer).getVisibility());
        assertEquals(View.GONE, tab.getChildAt(1).findViewById(R.id.videoDecoratedLayer).getVisibility());
        ImageView thumb = tab.getChildAt(1).findViewById(R.id.ivImage);
        TestHost.waitFor("photo thumbnail", () -> thumb.getDrawable() != null);

        // Settings' Gallery entry opens GalleryActivity, which lists the same media.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class).putExtra("source", app.getString(R.string.source_settings))).setup().visible().get();
        GalleryFragment fragment = (GalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment);
        listed(fragment, 2);
    }
}
