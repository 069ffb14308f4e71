/*
 * Hosts a video surface with a white loading spinner over a black background. Callers draw into
 * the surface through getHolder, resize it with setSurfaceViewLayout or resetSurfaceViewLayout,
 * and show or hide the spinner while loading. Every layout request also schedules a manual measure
 * and layout pass at the view's current size.
 */
package cn.raltalin.light.ezviz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class EzvizView extends FrameLayout {
  private final SurfaceView surfaceView;
  private final ProgressBar progress;

  public EzvizView(Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);
    surfaceView = new SurfaceView(context);
    // The surface fills the view until setSurfaceViewLayout replaces the params.
    surfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(surfaceView);
    // The spinner keeps its own size, centred.
    var progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    progressParams.gravity = Gravity.CENTER;
    progress = new ProgressBar(context);
    progress.setLayoutParams(progressParams);
    Drawable draw = progress.getIndeterminateDrawable();
    draw.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    addView(progress);
  }

  public SurfaceHolder getHolder() {
    return surfaceView.getHolder();
  }

  /**
   * Width and height are pixel sizes or LayoutParams constants; with no gravity set, FrameLayout
   * places the surface at the top-start corner.
   */
  public void setSurfaceViewLayout(int width,int height){
    surfaceView.setLayoutParams(new LayoutParams(width, height));
  }

  public void hideProgress() {
    progress.setVisibility(View.INVISIBLE);
  }

  public void showProgress() {
    progress.setVisibility(View.VISIBLE);
  }

  public void resetSurfaceViewLayout(){
    surfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public SurfaceView getSurfaceView(){
    return surfaceView;
}

  /**
   * Runs the base request, then queues measureAndLayout. Changes to child params or visibility are
   * then applied on the next main-loop turn, even if no parent pass reaches this view.
   */
  @Override
  public void requestLayout() {
    super.requestLayout();
    post(measureAndLayout);
  }

  /**
   * Measures with EXACTLY specs of the current width and height, then lays out at the current
   * bounds. This view keeps its own size, and only its children are placed again.
   */
  private final Runnable measureAndLayout = () -> {
    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    layout(
        getLeft(),
        getTop(),
        getRight(),
        getBottom());
  };
}
