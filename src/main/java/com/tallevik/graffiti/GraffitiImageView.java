package com.tallevik.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ImageView the finger draws on. Each stroke keeps its path, in view coordinates, and a copy of
 * the pen paint it was drawn with; undo removes the last stroke and save draws them all onto a
 * bitmap.
 */
public class GraffitiImageView extends AppCompatImageView {
  public static final int STATE_START = 0;
  public static final int STATE_END = 2;

  /** Told when a stroke starts (STATE_START) and when it ends (STATE_END). */
  public interface GraffitiStateChangeListener {
    void onStateChange(int state);
  }

  private static class Stroke {
    final Path path = new Path();
    final Paint paint;

    Stroke(Paint paint) {
      this.paint = new Paint(paint);
    }
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final List<Stroke> strokes = new ArrayList<>();
  private Stroke current;
  private GraffitiStateChangeListener listener;

  public GraffitiImageView(Context context) {
    this(context, null);
  }

  public GraffitiImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.RED);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
  }

  public void setGraffitiStateChangeListener(GraffitiStateChangeListener listener) {
    this.listener = listener;
  }

  /** The pen: strokes started after a change take its colour and width. */
  public Paint getPaint() {
    return paint;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        current = new Stroke(paint);
        current.path.moveTo(x, y);
        strokes.add(current);
        notifyState(STATE_START);
        break;
      case MotionEvent.ACTION_MOVE:
        if (current != null) current.path.lineTo(x, y);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (current == null) break;
        current.path.lineTo(x, y);
        current = null;
        notifyState(STATE_END);
        break;
    }
    invalidate();
    return true;
  }

  private void notifyState(int state) {
    if (listener != null) listener.onStateChange(state);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Stroke stroke : strokes) canvas.drawPath(stroke.path, stroke.paint);
  }

  public void undo() {
    if (strokes.isEmpty()) return;
    strokes.remove(strokes.size() - 1);
    invalidate();
  }

  public void clear() {
    strokes.clear();
    invalidate();
  }

  /**
   * Draws the strokes onto the given (mutable) bitmap, scaled from this view's size to the
   * bitmap's, and returns it: the view shows that image fitted to its own size.
   */
  public Bitmap save(Bitmap bitmap) {
    Canvas canvas = new Canvas(bitmap);
    canvas.scale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight());
    for (Stroke stroke : strokes) canvas.drawPath(stroke.path, stroke.paint);
    return bitmap;
  }

  /** The view as it shows, at its own size, on white (a JPEG keeps no transparency). */
  public Bitmap save() {
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    draw(canvas);
    return bitmap;
  }
}
