package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of the screen and of the system bars, for layouts drawn behind those bars.
 */
public class InsetsUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * A framework dimension in pixels, or 0 when the system does not define it.
     */
    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
