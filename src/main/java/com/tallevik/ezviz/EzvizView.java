/*
 * FrameLayout that shows a video surface with a spinner laid over it, on a black background. The
 * SurfaceView fills the frame. The spinner is centred and added after it, so it is drawn on top.
 * EzvizManager draws the stream on the surface through getHolder, resizes the surface for full
 * screen, toggles the spinner and adds capture images as children. requestLayout also schedules a
 * manual measure and layout at the current size, so these native child changes are laid out even
 * though React Native sets this view's own size.
 */
package com.tallevik.ezviz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class EzvizView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final ProgressBar progress;

    public EzvizView(Context ctx) {
        super(ctx);

        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(ctx);

        FrameLayout.LayoutParams surfaceLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(surfaceLayout);
        addView(surfaceView);

        FrameLayout.LayoutParams progressLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        progressLayout.gravity = Gravity.CENTER;
        progress = new ProgressBar(ctx);
        progress.setLayoutParams(progressLayout);
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        addView(progress);
    }

    public SurfaceHolder getHolder() {
        return surfaceView.getHolder();
    }

    /**
     * Replaces the surface's layout params with a fixed pixel size; resetSurfaceViewLayout returns
     * it to filling the frame.
     */
    public void setSurfaceViewLayout(int width, int height) {
        FrameLayout.LayoutParams surfaceLayout = new FrameLayout.LayoutParams(width, height);
        surfaceView.setLayoutParams(surfaceLayout);
    }

    public void hideProgress() {
        progress.setVisibility(INVISIBLE);
    }

    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    public void resetSurfaceViewLayout() {
        FrameLayout.LayoutParams surfaceLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(surfaceLayout);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Measures exactly at the current size and lays out in place, so the children are positioned
     * without changing this view's bounds.
     */
    private final Runnable measureAndLayout = () -> {
        measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    };

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posted rather than run at once, so it runs after the current changes on the UI thread.
        post(measureAndLayout);
    }
}
