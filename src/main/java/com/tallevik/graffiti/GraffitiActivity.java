/*
 * Shows the image named by the intent's path extra on a drawing view, sizes the view to the
 * image's aspect ratio, and returns the drawn result to the caller. onCreate calls setupGraffiti,
 * which wires the toolbar buttons and calls parseImage to decode and size the image. The save
 * button merges the drawing with the decoded original, writes it to a file, and finishes with
 * RESULT_OK plus the file path and size. Back and every failure finish with RESULT_CANCELED, and
 * failures add an exception extra.
 */
package com.tallevik.graffiti;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevik.R;
import com.tallevik.logger.Logger;
import com.tallevik.util.FileUtil;
import com.tallevik.util.I18n;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GraffitiActivity extends AppCompatActivity {
  private static final String TAG = "graffiti";
  /**
   * Shared translator, used for the title text.
   */
  private static I18n i18n = I18n.share();
  private GraffitiImageView imageView;
  /**
   * Mutable ARGB_8888 copy of the decoded image, shown on the view and passed to imageView.save
   * when saving.
   */
  private Bitmap original;
  // The views GraffitiActivity_ViewBinding binds.
  GraffitiImageView board;
  ImageView btnUndo;
  ImageView btnSave;
  LinearLayout bar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_graffiti);
    setupGraffiti();
  }

  private void setupGraffiti() {
    imageView = findViewById(R.id.board);
    LinearLayout bar = findViewById(R.id.bar);
    TextView title = findViewById(R.id.textView);
    ImageView save = findViewById(R.id.btn_save);
    ImageView undo = findViewById(R.id.btn_undo);
    ImageView back = findViewById(R.id.btn_back);

    title.setText(i18n.t("pic_graffiti"));

    // Only the URI's path part is used, so both a file URI and a plain absolute path yield a file
    // path.
    Uri uri = Uri.parse(getIntent().getStringExtra("path"));
    String path = uri.getPath();

    // If decoding fails, parseImage finishes the activity, but the listeners below are still
    // attached.
    parseImage(path);

    // Hide the toolbar while drawing (STATE_START), show it again when drawing ends (STATE_END)
    imageView.setGraffitiStateChangeListener(state -> {

      if (state == GraffitiImageView.STATE_START) {
        // Slides the bar down by its own height, out of sight.
        ObjectAnimator
          .ofFloat(bar, "translationY", 0, bar.getHeight())
          .start();
      } else if (state == GraffitiImageView.STATE_END) {
        ObjectAnimator
          .ofFloat(bar, "translationY", bar.getHeight(), 0)
          .start();
      }
    });

    save.setOnClickListener(view -> {
      try {
        Bitmap result = imageView.save(original);
        // Quality 100 is passed through to FileUtil for the written image.
        String graffitiPath = FileUtil.saveImageToFile(GraffitiActivity.this, result, 100);

        Logger.d(TAG,"save graffiti: " + graffitiPath);
        Logger.d(TAG,"image w: " + result.getWidth());
        Logger.d(TAG,"image h: " + result.getHeight());

        // Reuses the launch intent, so its path extra is overwritten with the saved file's path.
        Intent intent = getIntent();

        intent.putExtra("type", "image");
        intent.putExtra("path", graffitiPath);
        intent.putExtra("width", result.getWidth());
        intent.putExtra("height", result.getHeight());
        // Recycled only after its width and height have been copied into the extras.
        result.recycle();

        GraffitiActivity.this.setResult(Activity.RESULT_OK, intent);
        finish();

      } catch (IOException e) {
        Logger.e(TAG, e);

        Intent intent = new Intent();

        // IOException is Serializable, and Graffiti.onActivityResult casts it back to IOException.
        intent.putExtra("exception", e);

        setResult(Activity.RESULT_CANCELED, intent);

        finish();
      }
    });

    undo.setOnClickListener(view -> imageView.undo());

    back.setOnClickListener(view -> {
      // The launch intent has no exception extra, so the caller resolves with an empty map.
      GraffitiActivity.this.setResult(Activity.RESULT_CANCELED, getIntent());
      finish();
    });
  }

  private void parseImage(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Returns null when the file is missing or cannot be decoded.
    Bitmap image = BitmapFactory.decodeFile(path, options);
    if (image == null) {
      // No image at the path: the caller gets the failure as from a failed save.
      setResult(Activity.RESULT_CANCELED, new Intent().putExtra("exception", new FileNotFoundException(path)));
      finish();
      return;
    }

    // Copied so the bitmap is mutable and in ARGB_8888.
    this.original = image.copy(Bitmap.Config.ARGB_8888, true);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    int screenW = metrics.widthPixels;
    int screenH = metrics.heightPixels;

    // Width over height; for example, 2000x1000 gives 2.0.
    float imageRatio = (float) original.getWidth() / original.getHeight();
    ViewGroup.LayoutParams params = imageView.getLayoutParams();

    // Fit the view to the image's aspect ratio within the screen bounds
    int scaleW = (int) (screenW / imageRatio);
    // Fits the full screen width. For a 1080x1920 screen and ratio 2.0, scaleW is 540, so the view
    // becomes 1080x540.
    if (scaleW <= screenH) {
      params.width = screenW;
      params.height = scaleW;
    }

    int scaleH = (int) (screenH * imageRatio);
    // Fits the full screen height. For ratio 0.5, scaleH is 960, giving 960x1920. If both branches
    // pass, this one wins.
    if (scaleH <= screenW) {
      params.width = scaleH;
      params.height = screenH;
    }

    imageView.setLayoutParams(params);
    imageView.setImageBitmap(original);
  }
}
