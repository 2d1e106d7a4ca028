/*
 * Static view helpers that set immersive system-bar flags, add margins that clear the status and
 * navigation bars, and apply one typeface across a view tree.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class UiStyleHelper {

    /**
     * Lays content out behind the system bars and hides both. The sticky immersive flag lets a
     * swipe reveal the bars only briefly before they hide again.
     */
    public static void hideSystemUi(View decorView) {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }


    /**
     * Sets only the layout flags, so content is drawn behind the bars while the bars themselves
     * stay visible.
     */
    public static void applyStableLayout(View decorView) {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }


    public static Typeface getBoldTypeface(Context context) {
        return Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Sets the bottom margin to the navigation bar height from InsetsUtils. The view's layout
     * params must be MarginLayoutParams, or the cast throws.
     */
    public static void applyBottomMargin(Context context, View view) {
        ViewGroup.MarginLayoutParams bottomNavParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int height = InsetsUtils.getNavigationBarHeight(context);
        bottomNavParams.bottomMargin = height;
        view.setLayoutParams(bottomNavParams);
    }

    /**
     * Same pattern, using the status bar height as the toolbar's top margin.
     */
    public static void applyToolbarTopMargin(Context context, Toolbar toolbar) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        int height = InsetsUtils.getStatusBarHeight(context);
        marginLayoutParams.topMargin = height;
        toolbar.setLayoutParams(marginLayoutParams);
    }

    /**
     * Walks the tree depth-first. Groups only recurse into their children, and only TextViews that
     * are not groups, which includes buttons and edit fields, get the typeface.
     */
    public static void applyTypefaceRecursively(View view, Typeface typeface) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int size = viewGroup.getChildCount();
            for (int i = 0; i < size; i++) {
                applyTypefaceRecursively(viewGroup.getChildAt(i), typeface);
            }
        } else {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTypeface(typeface);
            }
        }
    }

}
