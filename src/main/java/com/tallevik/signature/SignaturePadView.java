/*
 * A freehand drawing view. Each touch-down starts a new Path, which is added to a list, and move
 * events extend that Path. onDraw strokes every path in the list with one shared Paint. clear
 * empties the drawing. save renders the view through its drawing cache and writes a JPEG into the
 * app's external pictures directory, using the name passed to setImageFile.
 */
package com.tallevik.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SignaturePadView extends View {

    private Paint mPaint;
    private float currentX;
    private float currentY;
    /**
     * One Path per stroke, in drawing order. onDraw replays the whole list on every invalidate, so
     * strokes persist until clear swaps in a new list.
     */
    private List<Path> mPaths;
    /**
     * The stroke that ACTION_MOVE extends. It is replaced on each ACTION_DOWN.
     */
    private Path currentPath;
    private String imageFile; // 图片保存文件名

    public SignaturePadView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path item : mPaths) {
            canvas.drawPath(item, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only DOWN and MOVE change the paths. Other actions, such as ACTION_UP, just fall through
        // to the redraw below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentX = x;
                currentY = y;
                currentPath = new Path();
                // The path goes into the list before it has any points, so the stroke in progress
                // is drawn live as it grows.
                mPaths.add(currentPath);
                currentPath.moveTo(currentX, currentY);
                break;

            case MotionEvent.ACTION_MOVE:
                currentX = x;
                currentY = y;
                // currentX and currentY were just set to the new point, so the control point
                // equals the end point and each move adds a segment straight to the touch
                // position.
                currentPath.quadTo(currentX, currentY, x, y);
                break;
        }

        invalidate();
        // Returning true claims the gesture, so the view keeps receiving the MOVE events that
        // follow DOWN.
        return true;
    }

    public void clear() {
        mPaths = new ArrayList<Path>();
        invalidate();
    }

    public void save() {
        try {
            // The drawing cache holds a bitmap of what the view currently shows, including the
            // white background set in init.
            setDrawingCacheEnabled(true);
            Bitmap bitmap = getDrawingCache();

            File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(dir, imageFile);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // JPEG at quality 95. The try-with-resources block closes the stream before the
                // outer catch runs.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        // Runs after both success and an IOException, so the cache is released either
        // way.
        destroyDrawingCache();
    }

    private void init() {
        setBackgroundColor(Color.WHITE);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 3dp is converted to pixels with the screen density. For example, a density of 3 gives a
        // 9px stroke.
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLACK);
        // Round joins and caps soften the corners and ends of each stroke.
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaths = new ArrayList<>();
    }

    public void setImageFile(String file){
        imageFile = file;
    }
}
