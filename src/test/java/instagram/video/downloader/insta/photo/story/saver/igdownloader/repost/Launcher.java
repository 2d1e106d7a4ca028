package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import standin.SiteServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric: `mvn -q test -Dtest=Launcher`.
 * It sends the manifest's MAIN/LAUNCHER intent, grants what a user would grant, runs the main looper, starts each
 * activity the app asks for, prints the texts of the screen and writes a PNG of it under target/. It opens the app
 * twice: a user's first open, then a later one.
 * With -Dsite.dir=FOLDER -Dlink=LINK it starts the site stand-in (standin.SiteServer) on that folder of posts instead,
 * opens the app, pastes the link on Home, taps Download and follows the screens to the download's end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = TestHost.setUp();
        String site = System.getProperty("site.dir");
        String link = System.getProperty("link");
        if (site != null && link != null) {
            download(app, new File(site), link);
            return;
        }
        open(app, "first-open");
        open(app, "later-open");
    }

    /** Opens the app with the site stand-in serving the folder, downloads the link from Home, shows each screen. */
    static void download(Application app, File site, String link) throws Exception {
        SiteServer.start(site);
        try {
            Activity home = open(app, "open");
            ((TextView) home.findViewById(R.id.etInput)).setText(link);
            show("home-link", home);
            home.findViewById(R.id.btnDownload).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                show("home-after-download", home);
                return;
            }
            Activity top = follow(app, next, "download");
            if (top instanceof DownloadingActivity) {
                DownloadingActivity downloading = (DownloadingActivity) top;
                long end = System.currentTimeMillis() + 60000;
                while (downloading.state < 3 && !downloading.isFinishing() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                }
                // The result screen's pictures load on Glide's threads: let them arrive.
                for (int i = 0; i < 20; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                // A cross-fade runs from its drawable's first draw: draw once, let it end, then take the picture.
                View root = downloading.getWindow().getDecorView();
                root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                if (!downloading.isFinishing()) show("download-end", downloading);
            }
        } finally {
            SiteServer.stop();
        }
    }

    /** Sends MAIN/LAUNCHER and follows the activities the app starts, as Android would; returns the one on top. */
    static Activity open(Application app, String name) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return follow(app, main, name);
    }

    /** Starts the intent's activity, then each activity it starts in turn, letting time pass as a user waits. */
    @SuppressWarnings("unchecked")
    static Activity follow(Application app, Intent intent, String name) throws Exception {
        Activity top = null;
        for (int screen = 1; intent != null; screen++) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                top = Robolectric.buildActivity(cls, intent).setup().visible().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!top.isFinishing()) show(name + "-" + screen, top);
            intent = null;
            for (int waited = 0; waited < 10 && intent == null && !top.isFinishing(); waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent == null) intent = shadowOf(app).getNextStartedActivity();
        }
        return top;
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + "\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png.getPath() + ")");
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
