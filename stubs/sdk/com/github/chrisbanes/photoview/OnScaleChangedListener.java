// Stand-in for PhotoView (com.github.chrisbanes.photoview), which is not served: see PhotoView.
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
