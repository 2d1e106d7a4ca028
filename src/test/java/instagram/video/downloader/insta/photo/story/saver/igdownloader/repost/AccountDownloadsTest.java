/*
 * Robolectric tests for the screen that shows one account's downloads. Each test starts with a
 * fresh database and four saved downloads: three for amy (a photo and a video from one post, and a
 * reel video) and one photo for amyx. Activities are opened through start, which records their
 * controllers so tearDown can destroy them, stop the local site server and clear cookies. The
 * tests click views or pick items from the screen's "more" popup, found through the window list.
 * They then check started intents, toasts, the clipboard, MediaStore rows and Room rows read
 * through onDb.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.MB;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.await;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.dao;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.fragment;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.idle;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.onDb;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.openAccountsTab;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountsTest.saveDownload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.AccountDownloadsDialogFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.AccountsAllFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.SiteServer;

/** One account's screen (AccountDownloadsActivity): where it opens from, its counts, lists, heart and menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountDownloadsTest {
    Application app;
    /**
     * Controllers of every activity opened through start, in the order they were opened; tearDown
     * walks this list backwards.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own application and an empty account database before the downloads
        // below are saved.
        app = TestHost.setUp();
        AccountsTest.freshDatabase();
        // Download names read as username~type~code~index. The flag is true for the .mp4 files,
        // which the count test reads back as 2 videos and 1 photo.
        saveDownload(app, "amy~p~AAA111~1.jpg", false);
        saveDownload(app, "amy~p~AAA111~2.mp4", true);
        saveDownload(app, "amy~reel~RRR222~1.mp4", true);
        // amyx starts with "amy", so amy's count of 3 shows that the screen matches the whole
        // username and not just a prefix.
        saveDownload(app, "amyx~p~XXX333~1.jpg", false);
    }

    /**
     * Holds the site folder that the profile picture test serves from.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Activities are paused, stopped and destroyed newest first, so a screen opened on top of
        // another goes away before it.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        SiteServer.stop();
        // Cookies set by a login in one test would otherwise still be present in the next test.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void trayAndListOpenTheAccountWithItsCountsDownloadsAndHeart() {
        onDb(() -> {
            // The fields are username, full name, id, exists, updated time, order and visible. The
            // row is visible with order MB, so amy is a favourite that the tray shows.
            dao().insertAccount(new Account("amy", "Amy A", "17", 1, 0, MB, true));
            return null;
        });
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        RecyclerView tray = openAccountsTab(main).recyclerView;
        await("amy in the tray", () -> AccountsTest.shown(tray).contains("amy"));
        shadowOf(app).clearNextStartedActivities();
        // The click goes to the tray item at adapter position 1. The intent it starts is kept and
        // used later to launch the screen.
        tray.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent fromTray = shadowOf(app).getNextStartedActivity();
        assertOpens(fromTray, "amy", R.string.source_accounts);

        ((TabLayout) main.findViewById(R.id.tabLayout2)).getTabAt(1).select();
        RecyclerView list = fragment(main, AccountsAllFragment.class).recyclerView;
        await("the list", () -> AccountsTest.shown(list).equals(List.of("amy", "amyx")));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertOpens(shadowOf(app).getNextStartedActivity(), "amy", R.string.source_accounts);

        // The screen is launched with the same intent the tray click produced, so its extras are
        // tested as the tray sends them.
        AccountDownloadsActivity screen = start(Robolectric.buildActivity(AccountDownloadsActivity.class, fromTray));
        assertEquals("amy", text(screen, R.id.tvUsername));
        // The counts are waited for and not read straight away. Downloads are 3 (two post files
        // and one reel), videos 2 and photos 1.
        await("the counts", () -> text(screen, R.id.tvCountDownloads).equals("3"));
        assertEquals("2", text(screen, R.id.tvCountVideos));
        assertEquals("1", text(screen, R.id.tvCountPhotos));
        await("amy's downloads in the All tab", () -> allTab(screen).mRecyclerView.getAdapter().getItemCount() == 3);

        // The heart shows the favourite; off hides it (the site knows amy), on shows it again.
        View heart = screen.findViewById(R.id.ivFavorite);
        // The heart starts selected because amy's row has visible set to true.
        await("the heart", heart::isSelected);
        heart.performClick();
        assertEquals(app.getString(R.string.message_account_removed, "amy"), ShadowToast.getTextOfLatestToast());
        // After the heart is turned off, amy's row still exists with visible false. findByUsername
        // must return it here, or reading visible would fail.
        assertFalse(onDb(() -> dao().findByUsername("amy")).visible);
        heart.performClick();
        assertEquals(app.getString(R.string.message_account_added, "amy"), ShadowToast.getTextOfLatestToast());
        assertTrue(onDb(() -> dao().findByUsername("amy")).visible);
    }

    @Test
    public void playerCongratsAndSettingsOpenTheAccountTheWayTheyCallIt() {
        // Each source string is one way another screen opens this one. Every launch must still
        // show amy and her three downloads.
        for (int source : new int[] {R.string.source_media_player, R.string.source_congrats, R.string.source_my_account}) {
            Intent intent = new Intent(app, AccountDownloadsActivity.class)
                    .putExtra("account", new Account("amy", 1)).putExtra("source", app.getString(source));
            AccountDownloadsActivity screen = start(Robolectric.buildActivity(AccountDownloadsActivity.class, intent));
            assertEquals("amy", text(screen, R.id.tvUsername));
            await("the counts from " + app.getString(source), () -> text(screen, R.id.tvCountDownloads).equals("3"));
        }
    }

    @Test
    public void browserLinkAndMenuActOnTheProfile() throws Exception {
        byte[] picture = "picture bytes".getBytes();
        File pictures = MediaFileUtils.getProfilePicsDir(app);
        pictures.mkdirs();
        // Profile pictures are stored under the bare username, with no extension. The copy saved
        // to the gallery is named amy.jpg instead.
        Files.write(new File(pictures, "amy").toPath(), picture);
        Intent intent = new Intent(app, AccountDownloadsActivity.class)
                .putExtra("account", new Account("amy", 1)).putExtra("source", app.getString(R.string.source_accounts));
        AccountDownloadsActivity screen = start(Robolectric.buildActivity(AccountDownloadsActivity.class, intent));
        String url = app.getString(R.string.username_url, "amy");

        // Clearing the list first means the next started activity can only come from this click.
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.layoutViewProfileInBrowser).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(url, browser.getStringExtra("url"));
        // The default passed here is true, so this check passes only when the intent sets
        // login_mode to false.
        assertFalse(browser.getBooleanExtra("login_mode", true));

        choose(screen, R.id.action_copy_profile_url);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.message_profile_url_copied), ShadowToast.getTextOfLatestToast());

        choose(screen, R.id.action_share_profile_url);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(screen, R.id.action_view_profile_in_app);
        Intent inApp = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, inApp.getAction());
        assertEquals(Uri.parse(url), inApp.getData());
        // The view action is aimed at the Instagram app's package, not at any browser.
        assertEquals("com.instagram.android", inApp.getPackage());

        choose(screen, R.id.action_save_to_gallery);
        assertEquals(app.getString(R.string.message_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = app.getContentResolver();
        // The picture must become a MediaStore image named amy.jpg in Pictures/Profile Photo with
        // exactly the same bytes.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "relative_path"},
                "_display_name = ?", new String[] {"amy.jpg"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Pictures/Profile Photo", c.getString(1));
            try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0)))) {
                assertArrayEquals(picture, in.readAllBytes());
            }
        }

        // Without a picture the menu has nothing to save.
        new File(pictures, "amy").delete();
        // The menu is built again each time it opens. Once the picture file is gone, the save item
        // is no longer offered.
        assertFalse(menuIds(screen).contains(R.id.action_save_to_gallery));
    }

    @Test
    public void redownloadReplacesTheProfilePictureFromTheSite() throws Exception {
        File site = tmp.newFolder("site");
        byte[] fresh = SiteServer.jpeg(40, 40, 0xaa2266);
        // The site folder gets a profile for amy whose picture is fresh.
        SiteServer.putUser(site, "amy", 9001, "Amy A", false, fresh);
        SiteServer.start(site);
        // The test logs in first, so the site answers the profile request.
        AccountsTest.logIn();
        File pictures = MediaFileUtils.getProfilePicsDir(app);
        pictures.mkdirs();
        File file = new File(pictures, "amy");
        // The old bytes are far shorter than the JPEG, so a change in file length shows that the
        // picture was replaced. The bytes are then compared in full.
        Files.write(file.toPath(), "an old picture".getBytes());
        Intent intent = new Intent(app, AccountDownloadsActivity.class)
                .putExtra("account", new Account("amy", 1)).putExtra("source", app.getString(R.string.source_accounts));
        AccountDownloadsActivity screen = start(Robolectric.buildActivity(AccountDownloadsActivity.class, intent));

        choose(screen, R.id.action_redownload_profile_pic);
        assertEquals(app.getString(R.string.message_downloading_profile_photo), ShadowToast.getTextOfLatestToast());
        await("the new picture", () -> file.length() == fresh.length);
        assertArrayEquals(fresh, Files.readAllBytes(file.toPath()));
        // Once the new file is written, the screen should reload it and display it as a bitmap.
        await("the picture shown", () -> ((ImageView) screen.findViewById(R.id.ivProfilePic)).getDrawable() instanceof BitmapDrawable);
    }

    <A extends android.app.Activity> A start(ActivityController<A> controller) {
        // The controller is recorded before setup, so tearDown still destroys the activity if
        // setup throws.
        started.add(controller);
        controller.setup();
        // Gives the screen's background loads one second to finish before the test reads it.
        idle(Duration.ofSeconds(1));
        return controller.get();
    }

    void assertOpens(Intent intent, String username, int source) {
        assertEquals(AccountDownloadsActivity.class.getName(), intent.getComponent().getClassName());
        // The account is sent as a Parcelable extra, and only its username is checked here.
        assertEquals(username, ((Account) intent.getParcelableExtra("account")).username);
        assertEquals(app.getString(source), intent.getStringExtra("source"));
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static DownloadFragment allTab(AccountDownloadsActivity screen) {
        // Walks the fragments down from the dialog to the downloads container, then to its pages.
        AccountDownloadsDialogFragment dialog = fragment(screen, AccountDownloadsDialogFragment.class);
        // The pages are the child fragments of the dialog's downloads container.
        androidx.fragment.app.Fragment container = dialog.getChildFragmentManager().findFragmentById(R.id.user_downloads_container);
        for (androidx.fragment.app.Fragment f : container.getChildFragmentManager().getFragments()) {
            // A DownloadFragment whose mFileListType is 0 is taken as the All tab.
            if (f instanceof DownloadFragment && ((DownloadFragment) f).mFileListType == 0) return (DownloadFragment) f;
        }
        throw new AssertionError("no All tab");
    }

    /** Opens the "more" menu and returns the list it shows. */
    static ListView openMenu(AccountDownloadsActivity screen) throws Exception {
        screen.findViewById(R.id.ivMore).performClick();
        idle(Duration.ofMillis(300));
        // WindowManagerGlobal keeps the root view of every window in mViews. The popup opened by
        // ivMore is the last one added, so the menu's list is searched there.
        List<View> windows = ReflectionHelpers.getField(
                ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        ListView list = findList(windows.get(windows.size() - 1));
        if (list == null) throw new AssertionError("no menu shown");
        return list;
    }

    static ListView findList(View view) {
        // Depth-first search that returns the first ListView found. It returns null when the tree
        // has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<Integer> menuIds(AccountDownloadsActivity screen) throws Exception {
        ListAdapter items = openMenu(screen).getAdapter();
        List<Integer> ids = new ArrayList<>();
        // Each adapter item of the popup list is a MenuItem, so its id can be read directly.
        for (int i = 0; i < items.getCount(); i++) ids.add(((MenuItem) items.getItem(i)).getItemId());
        return ids;
    }

    /** Opens the "more" menu and taps the item with this id. */
    static void choose(AccountDownloadsActivity screen, int id) throws Exception {
        // Without this, an intent from an earlier step could be mistaken for one started by the
        // chosen item.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ListView list = openMenu(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // Clicking through the list runs the same path as a tap, and the short idle lets
                // the action's effects take place.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                idle(Duration.ofMillis(300));
                return;
            }
        }
        // Fails the test when the item is missing from the menu, instead of carrying on as if it
        // had been tapped.
        throw new AssertionError("menu item not shown");
    }
}
