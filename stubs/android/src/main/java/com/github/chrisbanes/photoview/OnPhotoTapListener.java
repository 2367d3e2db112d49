// Stand-in for com.github.chrisbanes.photoview.OnPhotoTapListener (PhotoView, not served under this package): a single tap on the photo.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /** x and y are the tap position as fractions (0 to 1) of the view's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
