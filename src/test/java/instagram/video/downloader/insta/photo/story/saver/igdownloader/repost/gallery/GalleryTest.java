/*
 * Robolectric tests that fill a media store with photos and videos through the content resolver
 * and then drive the gallery screens by clicks: the Gallery tab of MainActivity and
 * GalleryActivity. They check what the list, the folder spinner dialog, the options sheet, the
 * permission dialogs and the started intents show. Helpers save files with fixed modification
 * times, find fragments and on-screen views, and wait until the list has settled before reading
 * its rows. JUnit runs setUp before each test. One test registers OtherAppsMediaStore under the
 * "media" authority so that deleting another package's file fails.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.GalleryFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.GalleryOptionFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.GallerySpinnerFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.GalleryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;
import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.MiniMediaProvider;

/** The gallery: the device's photos and videos from the media store, as the Gallery tab and GalleryActivity show them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * The order is READ_MEDIA_VIDEO, then READ_MEDIA_IMAGES. The tests compare the requested
     * permissions with Arrays.asList equality, so the gallery must ask for them in exactly this
     * order.
     */
    private static final String[] MEDIA_PERMISSIONS = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
    private Application app;

    @Before
    public void setUp() {
        // TestHost.setUp hands back the Application. Every test reaches the content resolver and
        // the Robolectric shadows through it.
        app = TestHost.setUp();
    }

    /** Saves a file the way a camera or downloader app does, dated modifiedSeconds; the duration stands for what the media scanner fills in. */
    private Uri save(Uri collection, String name, String mime, String folder, long modifiedSeconds, long durationMs, ContentValues more) throws Exception {
        // Builds the row from the display name, MIME type, folder and seconds-based DATE_MODIFIED.
        // Later steps write the file's bytes and set its time on disk.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSeconds);
        // Only a positive duration is stored, so photos, which pass 0, get no DURATION column at
        // all.
        if (durationMs > 0) values.put(MediaStore.MediaColumns.DURATION, durationMs);
        // The extra values are applied last and override the defaults. For example, the
        // own-download case replaces the seconds in DATE_MODIFIED with milliseconds.
        if (more != null) values.putAll(more);
        Uri uri = app.getContentResolver().insert(collection, values);
        // Writes real content so the file exists. Images get an 8x8 PNG that a thumbnail loader
        // can decode; anything else gets 64 zero bytes.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            if (mime.startsWith("image/")) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(new byte[64]);
            }
        }
        // Reads the DATA path back and sets the file's own time to match. File.setLastModified
        // takes milliseconds, so 1_700_000_000 seconds becomes 1_700_000_000_000 ms, which keeps
        // the file and the DATE_MODIFIED column in agreement.
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            new File(row.getString(0)).setLastModified(modifiedSeconds * 1000);
        }
        return uri;
    }

    /**
     * A PNG in the image collection, with no duration.
     */
    private Uri photo(String name, String folder, long modifiedSeconds) throws Exception {
        return save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/png", folder, modifiedSeconds, 0, null);
    }

    /**
     * An MP4 in the video collection. durationMs becomes the "m:ss" label on its cell.
     */
    private Uri video(String name, String folder, long modifiedSeconds, long durationMs) throws Exception {
        return save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, "video/mp4", folder, modifiedSeconds, durationMs, null);
    }

    /** GalleryActivity as Settings' Gallery entry starts it. */
    private GalleryActivity openGalleryActivity() {
        // setup() runs create, start and resume, and visible() attaches the window. Without the
        // window the RecyclerView would lay out no children for the tests to read.
        return Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class).putExtra("source", app.getString(R.string.source_settings))).setup().visible().get();
    }

    private static GalleryFragment gallery(FragmentActivity activity) {
        // The fragment can be added after the activity is set up, so the lookup waits until it
        // appears.
        TestHost.waitFor("gallery shown", () -> find(activity, GalleryFragment.class) != null);
        return (GalleryFragment) find(activity, GalleryFragment.class);
    }

    private static Fragment find(FragmentActivity activity, Class<?> type) {
        // Returns the first fragment of the type among the activity's own fragment manager
        // fragments, or null. Child fragments are not searched.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    /** Clicks a button of the dialog on top; its handler runs on the main looper. */
    private static void press(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs everything posted to the main looper, so the click handler's effects are in place
        // before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until the gallery shows exactly this many items, loaded and laid out. */
    private static RecyclerView listed(GalleryFragment fragment, int count) {
        // All three conditions are needed. The adapter count and the hidden progress bar mean
        // loading is done, and the child count means every row is laid out so getChildAt(i) is
        // valid. This holds only while all rows fit on screen.
        TestHost.waitFor(count + " items listed", () -> fragment.recyclerView.getAdapter().getItemCount() == count
                && fragment.progressBar.getVisibility() == View.GONE && fragment.recyclerView.getChildCount() == count);
        return fragment.recyclerView;
    }

    private static String text(View row, int id) {
        // Reads the text of the child view with this id inside one row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String date(long seconds) {
        // Medium date with short time in the default locale, the format the list rows are expected
        // to show. Seconds are multiplied by 1000 because Date takes milliseconds.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(seconds * 1000));
    }

    private static Dialog dialogOf(FragmentActivity activity, Class<?> type) {
        // Waits for the dialog fragment to be added, then returns its Dialog so the test can look
        // up views inside it.
        TestHost.waitFor(type.getSimpleName() + " shown", () -> find(activity, type) != null);
        return ((androidx.fragment.app.DialogFragment) find(activity, type)).getDialog();
    }

    /** Clicks the item of the popup menu on screen that shows this title. */
    private static void clickPopupItem(String title) {
        // The popup menu appears in its own window, so the test waits until some window shows the
        // title.
        TestHost.waitFor("menu item " + title, () -> onScreen(title) != null);
        View item = onScreen(title);
        while (!(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
        // The loop above climbs from the matched TextView to the view whose parent is the
        // AdapterView. The position therefore refers to the whole menu row, not to the label
        // inside it.
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        // performItemClick calls the list's item click listener, as a tap on that row would.
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    private static View onScreen(String text) {
        // Searches the root of every window, including popups and dialogs, and returns the first
        // match in window order.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text also matches. The search
        // is depth-first and stops at the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void galleryTabAndGalleryActivityAskForStorageThenListPhotosAndVideos() throws Exception {
        photo("cat.png", "Pictures/", 1_700_000_000L);
        // 65_000 ms is 65 seconds, which the cell shows as "1:05".
        video("clip.mp4", "Movies/", 1_700_000_100L, 65_000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.navigation_gallery).performClick();
        // Newest comes first: the video at …100 seconds is later than the photo at …000, so it is
        // row 0.
        RecyclerView tab = listed(gallery(main), 2);
        // Newest first: the video, with its duration; then the photo, with its thumbnail.
        assertEquals("1:05", text(tab.getChildAt(0), R.id.tvDuration));
        assertEquals(View.VISIBLE, tab.getChildAt(0).findViewById(R.id.videoDecoratedLayer).getVisibility());
        assertEquals(View.GONE, tab.getChildAt(1).findViewById(R.id.videoDecoratedLayer).getVisibility());
        ImageView thumbnail = tab.getChildAt(1).findViewById(R.id.ivImage);
        // The thumbnail is decoded after the row is bound, so the test waits for a drawable
        // instead of checking at once.
        TestHost.waitFor("photo thumbnail", () -> thumbnail.getDrawable() != null);

        // Settings' Gallery entry opens GalleryActivity; without the storage permission it asks first.
        main.findViewById(R.id.navigation_settings).performClick();
        // The settings screen is added into settingsContainer after the tab click, so the test
        // waits before looking up the preference.
        TestHost.waitFor("settings", () -> main.getSupportFragmentManager().findFragmentById(R.id.settingsContainer) != null);
        ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.settingsContainer))
                .findPreference(app.getString(R.string.key_gallery)).performClick();
        // The Settings entry starts GalleryActivity from the application. The captured intent is
        // reused to build the activity, so its extras match what Settings sent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        // Permissions are denied before the activity is built, so the request happens during its
        // setup.
        shadowOf(app).denyPermissions(MEDIA_PERMISSIONS);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, started).setup().visible().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(MEDIA_PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        // Nothing is listed while the permission is missing.
        assertEquals(0, gallery(activity).recyclerView.getAdapter().getItemCount());
        shadowOf(app).grantPermissions(MEDIA_PERMISSIONS);
        // The grant is set on the shadow first, so a permission check made while handling this
        // result agrees with the granted codes passed here.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        listed(gallery(activity), 2);
    }

    @Test
    public void spinnerFiltersAllVideosPhotosAndOneFolderWithCounts() throws Exception {
        // Three items in three folders give every spinner row a distinct count.
        photo("cat.png", "Pictures/", 1_700_000_000L);
        photo("dog.png", "DCIM/Camera/", 1_700_000_050L);
        video("clip.mp4", "Movies/", 1_700_000_100L, 5_000);
        GalleryActivity activity = openGalleryActivity();
        GalleryFragment fragment = gallery(activity);
        listed(fragment, 3);
        // Switches to list mode. listedTitles reads tvFileName, which only list rows have; grid
        // cells return null for it.
        fragment.viewModeButton.performClick();

        // Expected rows: the all-items entry, Videos, Photos, then each folder in the order
        // DCIM/Camera, Movies, Pictures, with the trailing slash of the saved path dropped. The
        // counts are 3 in total, 1 video, 2 photos and 1 per folder.
        String[][] rows = {{"Gallery", "3"}, {"Videos", "1"}, {"Photos", "2"}, {"DCIM/Camera", "1"}, {"Movies", "1"}, {"Pictures", "1"}};
        RecyclerView choices = openSpinner(activity, fragment, rows.length);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(choices.getChildAt(i), R.id.tvTitle));
            assertEquals(rows[i][1], text(choices.getChildAt(i), R.id.tvCount));
        }
        // Row 1 is Videos, which keeps only clip.mp4 and puts "Videos" in the title.
        choices.getChildAt(1).performClick();
        assertEquals("clip.mp4", listedTitles(fragment, 1));
        assertEquals("Videos", fragment.titleText.getText().toString());
        // The spinner is reopened before each choice. Photos come newest first, so dog (…050)
        // lists before cat (…000).
        openSpinner(activity, fragment, rows.length).getChildAt(2).performClick();
        assertEquals("dog.png,cat.png", listedTitles(fragment, 2));
        // Row 3 is the DCIM/Camera folder, which holds only dog.png; the title shows the folder
        // name.
        openSpinner(activity, fragment, rows.length).getChildAt(3).performClick();
        assertEquals("dog.png", listedTitles(fragment, 1));
        assertEquals("DCIM/Camera", fragment.titleText.getText().toString());
        // Row 0 brings back all three items, newest first.
        openSpinner(activity, fragment, rows.length).getChildAt(0).performClick();
        assertEquals("clip.mp4,dog.png,cat.png", listedTitles(fragment, 3));
    }

    private static RecyclerView openSpinner(FragmentActivity activity, GalleryFragment fragment, int rows) {
        // Clicking spinnerLayout shows GallerySpinnerFragment. The test waits until every choice
        // row is laid out before returning the list.
        fragment.spinnerLayout.performClick();
        RecyclerView choices = dialogOf(activity, GallerySpinnerFragment.class).findViewById(R.id.recycler_view);
        TestHost.waitFor("folder choices", () -> choices.getChildCount() == rows);
        return choices;
    }

    /** The file names the gallery's list rows show, in order. */
    private static String listedTitles(GalleryFragment fragment, int count) {
        // Waits for exactly count rows first, so the names read reflect the finished reload or
        // filter.
        RecyclerView list = listed(fragment, count);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) names.append(i > 0 ? "," : "").append(text(list.getChildAt(i), R.id.tvFileName));
        return names.toString();
    }

    @Test
    public void viewModeSwitchShowsListRowsWithNameAndDateThenGridAgain() throws Exception {
        photo("cat.png", "Pictures/", 1_700_000_000L);
        video("clip.mp4", "Movies/", 1_700_000_100L, 5_000);
        // The app's own saves (a download, a profile photo) put milliseconds; the media store dates the row from its file.
        ContentValues own = new ContentValues();
        // DATE_MODIFIED in milliseconds goes through the extra values and overrides the seconds
        // that save puts. The file's own time still comes from the seconds argument.
        own.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis());
        save(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "bob~p~Own1~1.jpg", "image/jpeg", "Download/Downloader for Instagram/",
                System.currentTimeMillis() / 1000, 0, own);
        GalleryFragment fragment = gallery(openGalleryActivity());
        // Three items: the photo, the video and the app's own download.
        listed(fragment, 3);

        fragment.viewModeButton.performClick();
        RecyclerView list = listed(fragment, 3);
        // The own download is newest (now), so it is row 0. Its date must come from the file, not
        // from the millisecond column value.
        assertEquals("bob~p~Own1~1.jpg", text(list.getChildAt(0), R.id.tvFileName));
        // Only the date part is compared, because the time of day at test run varies.
        assertTrue(text(list.getChildAt(0), R.id.tvDateModified).startsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
        assertEquals("clip.mp4", text(list.getChildAt(1), R.id.tvFileName));
        assertEquals(date(1_700_000_100L), text(list.getChildAt(1), R.id.tvDateModified));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.videoDecoratedLayer).getVisibility());
        assertEquals("cat.png", text(list.getChildAt(2), R.id.tvFileName));
        assertEquals(date(1_700_000_000L), text(list.getChildAt(2), R.id.tvDateModified));

        // Switching back to grid shows cells without file names. The 5_000 ms video shows "0:05".
        fragment.viewModeButton.performClick();
        RecyclerView grid = listed(fragment, 3);
        assertNull(grid.getChildAt(1).findViewById(R.id.tvFileName));
        assertEquals("0:05", text(grid.getChildAt(1), R.id.tvDuration));
        // The spacing is applied once, however often the mode is switched.
        assertEquals(1, grid.getItemDecorationCount());
    }

    @Test
    public void mediaStoreChangesReloadAndMenuRefreshReloads() throws Exception {
        Uri cat = photo("cat.png", "Pictures/", 1_700_000_000L);
        GalleryActivity activity = openGalleryActivity();
        GalleryFragment fragment = gallery(activity);
        // Starts with only the photo, then switches to list mode so titles can be read.
        listed(fragment, 1);
        fragment.viewModeButton.performClick();

        // A new video saved by another app: the media store tells the gallery, which reloads.
        video("clip.mp4", "Movies/", 1_700_000_100L, 5_000);
        // listedTitles waits for two rows, so this passes only after the gallery reloads on its
        // own following the insert.
        assertEquals("clip.mp4,cat.png", listedTitles(fragment, 2));

        // A rename the gallery is not told of shows after Refresh.
        ContentValues renamed = new ContentValues();
        renamed.put(MediaStore.MediaColumns.DISPLAY_NAME, "kitten.png");
        // Changes only the row's display name.
        app.getContentResolver().update(cat, renamed, null, null);
        fragment.moreButton.performClick();
        clickPopupItem("Refresh");
        // Refresh shows the progress bar right away, before the reload finishes.
        assertEquals(View.VISIBLE, fragment.progressBar.getVisibility());
        TestHost.waitFor("reloaded", () -> fragment.progressBar.getVisibility() == View.GONE);
        // The renamed photo shows as kitten.png after Refresh.
        assertEquals("clip.mp4,kitten.png", listedTitles(fragment, 2));
    }

    @Test
    public void tappingAnItemOpensThePlayerAtThatItem() throws Exception {
        // The photo is older, so in the grid it is position 1.
        Uri cat = photo("cat.png", "Pictures/", 1_700_000_000L);
        video("clip.mp4", "Movies/", 1_700_000_100L, 5_000);
        GalleryActivity activity = openGalleryActivity();
        RecyclerView grid = listed(gallery(activity), 2);

        // Tapping the photo's cell starts the player for a result.
        grid.getChildAt(1).performClick();
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The position extra carries the tapped index.
        assertEquals(1, player.getIntExtra("position", -1));
        MediaPlayerActivity shown = Robolectric.buildActivity(MediaPlayerActivity.class, player).setup().get();
        assertFalse(shown.isFinishing());
        // The player opened from that intent shows the photo's URI as its current post.
        assertEquals(cat, shown.getCurrentPost().uri);
    }

    @Test
    public void listMoreOptionsShareRepostSendAndDelete() throws Exception {
        // Registered before any save, so every insert and delete in this test goes through
        // OtherAppsMediaStore.
        Robolectric.setupContentProvider(OtherAppsMediaStore.class, "media");
        Uri cat = photo("cat.png", "Pictures/", 1_700_000_000L);
        ContentValues camera = new ContentValues();
        // The photo gets an owner package other than the app's, which makes the provider refuse to
        // delete it.
        camera.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, "com.example.camera");
        Uri dog = save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "dog.png", "image/png", "DCIM/Camera/", 1_700_000_100L, 0, camera);
        GalleryActivity activity = openGalleryActivity();
        GalleryFragment fragment = gallery(activity);
        listed(fragment, 2);
        fragment.viewModeButton.performClick();

        // dog (…100) is newer than cat, so position 1 is cat.
        option(activity, fragment, 1, R.id.layoutShare);
        // Share wraps an ACTION_SEND carrying cat's URI in a chooser started for a result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(cat, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Repost starts an explicit component of another app with cat's URI as the stream.
        option(activity, fragment, 1, R.id.layoutRepost);
        Intent repost = shadowOf(app).getNextStartedActivity();
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", repost.getComponent().getClassName());
        assertEquals(cat, repost.getParcelableExtra(Intent.EXTRA_STREAM));

        // Send to friends works the same way with a different explicit component.
        option(activity, fragment, 1, R.id.layoutSendToFriends);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals("com.instagram.direct.share.handler.DirectExternalMediaShareActivity", send.getComponent().getClassName());
        assertEquals(cat, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete asks first; OK removes the photo from the media store and from the list.
        option(activity, fragment, 1, R.id.layoutDelete);
        // Delete first shows a confirmation dialog whose text includes "Delete file?".
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete file?"));
        press(AlertDialog.BUTTON_POSITIVE);
        // On success the toast names the deleted file by its display name. The row is gone from
        // the store and from the list.
        assertEquals("cat.png deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(cat));
        assertEquals("dog.png", listedTitles(fragment, 1));

        // Another app's photo: the media store refuses, so the app asks the system's delete request (code 2001).
        option(activity, fragment, 0, R.id.layoutDelete);
        // The provider throws SecurityException for dog, and the app falls back to the system
        // delete request. dog still exists, and the toast is still the earlier one, so no success
        // toast was shown.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        assertEquals(2001, request.requestCode);
        assertEquals(1, count(dog));
        assertEquals("cat.png deleted", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the More sheet of the list row at this position and clicks one of its options. */
    private static void option(FragmentActivity activity, GalleryFragment fragment, int position, int optionId) {
        // Waits until every current item is laid out, then opens the options sheet of the chosen
        // row.
        listed(fragment, fragment.recyclerView.getAdapter().getItemCount()).getChildAt(position).findViewById(R.id.ivMore).performClick();
        // The option view is looked up inside the sheet's dialog.
        dialogOf(activity, GalleryOptionFragment.class).findViewById(optionId).performClick();
        // Waits for the sheet to close. Otherwise the next call could find the old sheet instead
        // of a new one.
        TestHost.waitFor("options closed", () -> find(activity, GalleryOptionFragment.class) == null);
    }

    @Test
    public void recreatedGalleryActivityHoldsOneGalleryAndOneMessageListener() throws Exception {
        // The controller is kept so the same activity can be recreated.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class).putExtra("source", app.getString(R.string.source_settings))).setup().visible();
        controller.recreate();
        GalleryActivity activity = controller.get();
        gallery(activity);
        // After recreate there must be exactly one GalleryFragment, not a restored one plus a
        // newly added one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GalleryFragment).count());

        // An in-app message's upgrade action opens the upgrade screen once: the destroyed screen no longer listens.
        FirebaseInAppMessaging.getInstance().clickForTest(new InAppMessage(), new Action("https://localhost/upgrade"));
        // Drains every started intent and counts UpgradeActivity starts. A count of 1 shows that
        // only the live activity reacted to the action.
        int upgrades = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (UpgradeActivity.class.getName().equals(started.getComponent().getClassName())) upgrades++;
        }
        assertEquals(1, upgrades);
    }

    /**
     * Number of store rows at this URI: 0 once the file is deleted, 1 while it remains.
     */
    private int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void storagePermissionRefusedShowsTheCodesDialog() {
        // Permissions are denied before opening, so the activity asks and the denial is answered
        // below.
        shadowOf(app).denyPermissions(MEDIA_PERMISSIONS);
        GalleryActivity activity = openGalleryActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both denied leads to the dialog whose message asks to turn on the storage permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.message_turn_on_storage_permission_to_view_photos_and_videos),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Try again asks again; Settings opens the app's page in the system settings.
        press(AlertDialog.BUTTON_POSITIVE);
        // A new request object shows that the positive button asked again for the same two
        // permissions.
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertTrue(again != asked);
        assertEquals(Arrays.asList(MEDIA_PERMISSIONS), Arrays.asList(again.requestedPermissions));
        // Denying again brings the dialog back, so its negative button can be tested.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings opens the app's details page through a package: URI. The list stays empty
        // throughout.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(0, gallery(activity).recyclerView.getAdapter().getItemCount());
    }

    /**
     * The media store as Android has it for media saved by other apps (OWNER_PACKAGE_NAME set to another package): it
     * refuses this app's delete with a SecurityException and answers MediaStore.createDeleteRequest with the system's
     * confirmation screen.
     */
    public static class OtherAppsMediaStore extends MiniMediaProvider {
        /**
         * Reads the owner column of the matching rows before deleting anything. One row owned by
         * another, non-null package throws for the whole call. Rows whose owner is null or this
         * app's package fall through to the normal delete; cat, saved without an owner, is one of
         * these.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.OWNER_PACKAGE_NAME}, selection, args, null)) {
                while (c.moveToNext()) {
                    String owner = c.getString(0);
                    if (owner != null && !owner.equals(getContext().getPackageName())) {
                        throw new SecurityException(getContext().getPackageName() + " has no access to " + uri);
                    }
                }
            }
            return super.delete(uri, selection, args);
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Any method other than create_delete_request goes to the parent provider.
            if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
            // The confirmation intent carries the caller's extras. It is wrapped in an immutable
            // PendingIntent under the "result" key, and the app then launches it as the intent
            // sender request the test checks.
            Intent confirm = new Intent("android.provider.action.REQUEST_DELETE").putExtras(extras);
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }
}
