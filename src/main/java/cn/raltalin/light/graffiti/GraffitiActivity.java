/*
 * An activity that lets the user draw on the image named by the "path" extra and returns the
 * edited image. The image is loaded twice: a full-resolution mutable copy kept in original for
 * saving, and a screen-sized sampled copy shown in GraffitiImageView. Saving draws the strokes
 * onto original on a background thread, writes a file, and returns the path and size with
 * RESULT_OK. Cancel or failure returns RESULT_CANCELED, with an "exception" extra on errors. The
 * drawing-state listener slides the toolbar out while drawing and back in afterwards.
 */
package cn.raltalin.light.graffiti;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.raltalin.light.util.FileUtil;
import com.tallevik.R;
import com.tallevik.graffiti.GraffitiImageView;
import com.tallevik.logger.Logger;
import com.tallevik.util.I18n;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GraffitiActivity extends AppCompatActivity {

    private static final String TAG = "graffiti";
    private static final I18n i18n = I18n.share();
    private GraffitiImageView imageView;
    private Bitmap original;
    /**
     * Set when saving starts and never cleared, since the activity finishes afterwards; it makes
     * back presses ignored during the background save.
     */
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graffiti);

        setupGraffiti();
    }

    private void setupGraffiti() {
        imageView = findViewById(R.id.board);
        final LinearLayout bar = findViewById(R.id.bar);
        final TextView titleTv = findViewById(R.id.textView);
        final ImageView save_btn = findViewById(R.id.btn_save);
        final ImageView undo_btn = findViewById(R.id.btn_undo);
        final ImageView cancel_btn = findViewById(R.id.btn_back);

        titleTv.setText(i18n.t("pic_graffiti"));
        parseImage(Uri.parse(getIntent().getStringExtra("path")).getPath());

        imageView.setGraffitiStateChangeListener(state -> {
            // The bar slides down by its own height when drawing starts and returns to 0 when it
            // ends.
            if (state == GraffitiImageView.STATE_START) {
                ObjectAnimator.ofFloat(bar, "translationY", 0, bar.getHeight()).start();
            } else if (state == GraffitiImageView.STATE_END) {
                ObjectAnimator.ofFloat(bar, "translationY", bar.getHeight(), 0).start();
            }
        });

        save_btn.setOnClickListener(view -> {
            toggleModal(View.VISIBLE);
            saving = true;
            // Rendering and writing run off the UI thread; result handling is posted back with
            // runOnUiThread.
            new Thread(() -> {
                try {
                    Bitmap resultBitmap = imageView.save(original);
                    String path = FileUtil.saveImageToFile(GraffitiActivity.this, resultBitmap, 100, "Images", false);
                    runOnUiThread(() -> {
                        Logger.d(TAG, "save graffiti: "+path);
                        Logger.d(TAG, "image w: "+resultBitmap.getWidth());
                        Logger.d(TAG, "image h: "+resultBitmap.getHeight());

                        // Reuses the launching intent, so the caller's extras come back along with
                        // the result fields.
                        Intent intent = getIntent();
                        intent.putExtra("type", "image");
                        intent.putExtra("path", path);
                        intent.putExtra("width", resultBitmap.getWidth());
                        intent.putExtra("height", resultBitmap.getHeight());
                        // Recycled only after its width and height have been read into the intent.
                        resultBitmap.recycle();
                        setResult(RESULT_OK, intent);
                        toggleModal(View.GONE);
                        finish();
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        Logger.e(TAG, e);

                        Intent intent = new Intent();
                        intent.putExtra("exception", e);
                        setResult(RESULT_CANCELED, intent);
                        toggleModal(View.GONE);
                        finish();
                    });
                }
            }).start();
        });

        undo_btn.setOnClickListener(view -> imageView.undo());
        cancel_btn.setOnClickListener(view -> {
            // Cancel returns the launching intent unchanged.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        });
    }

    /**
     * Posts itself to the UI thread so the save thread can call it; the progress bar and modal
     * always share one visibility.
     */
    private void toggleModal(int visible) {
        runOnUiThread(() -> {
            LinearLayout modal = findViewById(R.id.modal);
            LinearLayout progress = findViewById(R.id.progressBar);
            progress.setVisibility(visible);
            modal.setVisibility(visible);
        });
    }

    @Override
    public void onBackPressed() {
        if(saving) return;
        super.onBackPressed();
    }

    /** Parse image and add to board */
    private void parseImage(String originalPath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // The full decode at original size feeds the saved result, while the displayed image is
        // decoded separately below.
        Bitmap decoded = BitmapFactory.decodeFile(originalPath, options);
        if (decoded == null) {
            // No image at the path: the caller gets the failure as from a failed save.
            setResult(RESULT_CANCELED, new Intent().putExtra("exception", new FileNotFoundException(originalPath)));
            finish();
            return;
        }
        // A mutable ARGB_8888 copy lets imageView.save draw the strokes onto it.
        original = decoded.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap bitmap = decodeSampledBitmapFromPath(originalPath);
        imageView.setLayoutParams(getFitImageSize(original));
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Decodes in two passes: the first pass reads only the bounds, and the second decodes with a
     * sample size chosen for the fitted layout size.
     */
    private Bitmap decodeSampledBitmapFromPath(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        ViewGroup.LayoutParams layoutParams = getFitImageSize(original);
        options.inSampleSize = calculateInSampleSize(options, layoutParams.width, layoutParams.height);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * For example, for 4000x3000 at 1080x810, the halves are 2000x1500. At 1, 2000≥1080 and
     * 1500≥810, so the size becomes 2. At 2, 1000<1080, so it stops at 2, giving 2000x1500. Images
     * already within the request keep 1.
     */
    private int calculateInSampleSize(@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Fits the image to the screen while keeping its aspect ratio, and mutates imageView's own
     * layout params. For example, on a 1080x2340 screen a 4000x3000 image (ratio 1.333) fits the
     * width at 1080x810, because 3120 > 1080 rules out the full-height fit. When both checks hold,
     * the full-height fit wins. When neither holds, the params are left unchanged.
     */
    private ViewGroup.LayoutParams getFitImageSize(Bitmap original) {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;
        int width = metric.widthPixels;
        float ratio = (float)original.getWidth() / original.getHeight();

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int targetHeight = (int) (width / ratio);
        if(targetHeight <= height){
            params.width = width;
            params.height = targetHeight;
        }

        int targetWidth = (int) (height * ratio);
        if(targetWidth <= width){
            params.width = targetWidth;
            params.height = height;
        }

        return params;
    }
}
