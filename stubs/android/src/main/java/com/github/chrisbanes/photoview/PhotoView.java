// Stand-in for com.github.chrisbanes.photoview.PhotoView (not served under this package): a plain ImageView with its tap listener and zoom limits; it does not zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private OnPhotoTapListener onPhotoTapListener;
    private float minimumScale = 1f;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;
    private float lastTouchX = -1f;
    private float lastTouchY = -1f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A tap arrives as a click; the last touch gives its position, the centre if there was none.
        super.setOnClickListener(v -> {
            if (onPhotoTapListener == null) return;
            float x = lastTouchX < 0 || getWidth() == 0 ? 0.5f : lastTouchX / getWidth();
            float y = lastTouchY < 0 || getHeight() == 0 ? 0.5f : lastTouchY / getHeight();
            onPhotoTapListener.onPhotoTap(this, x, y);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        onPhotoTapListener = listener;
    }

    /** The three scales must stay in ascending order, minimum < medium < maximum. */
    public void setMinimumScale(float minimumScale) {
        checkScales(minimumScale, mediumScale, maximumScale);
        this.minimumScale = minimumScale;
    }

    public void setMediumScale(float mediumScale) {
        checkScales(minimumScale, mediumScale, maximumScale);
        this.mediumScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        checkScales(minimumScale, mediumScale, maximumScale);
        this.maximumScale = maximumScale;
    }

    private static void checkScales(float minimum, float medium, float maximum) {
        if (!(minimum < medium && medium < maximum)) {
            throw new IllegalArgumentException("Zoom scales must be ascending: " + minimum + " < " + medium + " < " + maximum);
        }
    }
}
