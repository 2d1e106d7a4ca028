/*
 * Shows the bar only 200 ms after show(), and once it is visible keeps it for at least 100 ms, so
 * short work never flashes it. show() posts showRunnable. hide() cancels a pending show and then
 * either hides at once or posts hideRunnable for the rest of the 100 ms. The four state fields are
 * shared between the two public methods and the runnables, and pending posts are removed on
 * detach.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class DelayedProgressBar extends ProgressBar {

    /**
     * -1 means the bar has not been shown since the last show() or delayed hide. showRunnable sets
     * it to the moment the bar becomes visible.
     */
    long showStartTime = -1;
    boolean hideScheduled = false;
    boolean showScheduled = false;
    /**
     * Lets a showRunnable that still runs after hide() skip making the bar visible.
     */
    boolean hideRequested = false;
    private final Runnable hideRunnable = new HideRunnable();
    private final Runnable showRunnable = new ShowRunnable();
    private boolean tintEnabled = false;

    public DelayedProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }

    public void onAnimationStart() {
        super.onAnimationStart();
        if (tintEnabled)
            setProgressTintList(ColorStateList.valueOf(Color.parseColor("#7C3CD0")));
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, a posted runnable could change visibility after the view has left its
        // window.
        cancelPendingRunnables();
    }

    private void cancelPendingRunnables() {
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
    }

    public synchronized void hide() {
        hideRequested = true;
        removeCallbacks(showRunnable);
        showScheduled = false;

        long currentTimeMillis = System.currentTimeMillis();
        // If the bar was shown less than 100 ms ago, a hide is posted for the remainder and the
        // bar stays until then. For example, shown at 1000 and hidden at 1040 gives a delay of 60.
        if (currentTimeMillis - showStartTime < 100 && showStartTime != -1 && !hideScheduled) {
            postDelayed(hideRunnable, 100 - (currentTimeMillis - showStartTime));
            hideScheduled = true;
        }

        // When the bar was never shown, or was shown 100 ms ago or longer, nothing is scheduled
        // and it goes at once.
        if (!hideScheduled) {
            setVisibility(View.GONE);
        }
    }

    public synchronized void show() {
        // Resetting the start time means that a hide() before the new show fires takes the
        // immediate path.
        showStartTime = -1;
        hideRequested = false;
        // A new show cancels any pending hide; a pending show is kept, so its 200 ms still count.
        removeCallbacks(hideRunnable);
        hideScheduled = false;
        if (!showScheduled) {
            postDelayed(showRunnable, 200);
            showScheduled = true;
        }
    }

    class HideRunnable implements Runnable {
        public void run() {
            hideScheduled = false;
            showStartTime = -1;
            setVisibility(View.GONE);
        }
    }

    class ShowRunnable implements Runnable {
        public void run() {
            showScheduled = false;
            // Guards against a hide() that came between posting and running, so the bar stays
            // hidden.
            if (!hideRequested) {
                showStartTime = System.currentTimeMillis();
                setVisibility(View.VISIBLE);
            }
        }
    }
}
