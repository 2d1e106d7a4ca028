// Stand-in for the PhotoView zoomable image view, which is not served here: a plain
// AppCompatImageView that keeps the zoom settings it is given; there is no gesture zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private float mediumScale;
    private float maximumScale;
    private int zoomTransitionDuration;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setZoomTransitionDuration(int milliseconds) {
        this.zoomTransitionDuration = milliseconds;
    }
}
