// Stand-in for PhotoView (com.github.chrisbanes.photoview), which is not served: see PhotoView.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
