/*
 * The gesture detector sees every touch before PhotoView does. The long-press callback and
 * dispatchTouchEvent share pausedByLongPress: the callback sets it when it pauses a running
 * animator, and dispatch clears it after resuming on ACTION_UP or ACTION_CANCEL. The animator
 * comes from setValueAnimator and may be null.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * PhotoView whose attached animator pauses while the view is long-pressed and resumes when the
 * finger lifts or the gesture is cancelled.
 */
public class CustomPhotoView extends PhotoView {

    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * view's context here.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new LongPressListener());
    public boolean pausedByLongPress;
    public ValueAnimator animator;

    public CustomPhotoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // Checking the flag means that a finger lift resumes only a pause this view made,
            // never one made elsewhere.
            if (animator != null && animator.isPaused() && pausedByLongPress) {
                animator.resume();
                pausedByLongPress = false;
            }
        }
        // The event still reaches PhotoView, so zoom and pan keep working. The detector's return
        // value is ignored.
        return super.dispatchTouchEvent(motionEvent);
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
    }

    public void setValueAnimator(ValueAnimator valueAnimator) {
        this.animator = valueAnimator;
    }

    class LongPressListener extends GestureDetector.SimpleOnGestureListener {

        public void onLongPress(MotionEvent motionEvent) {
            super.onLongPress(motionEvent);
            // Only a running animator is paused, so a long press on an ended or already paused
            // animator leaves the flag false.
            if (animator != null && animator.isRunning()) {
                animator.pause();
                pausedByLongPress = true;
            }
        }
    }
}
