/*
 * React-facing view that checks permissions, starts playback in one of two singleton players, and
 * sends destroy, mask, full-screen, PTZ and capture commands to the one that matches the stored
 * type. Before one player starts, the other singleton's player is destroyed. A capture shows a
 * copy of the frame over this view's area and shrinks it toward a point below the view. When that
 * animation ends, it draws a watermark and saves a JPEG to the requested path. Each requestLayout
 * also posts an explicit measure and layout pass at the current bounds.
 */
package com.tallevik.videoPlayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.logger.LogModule;
import com.tallevik.mediapicker.MediaManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * React view that picks a player by type. Type 1 uses DramerioPlayer, and only below Android P. Any
 * other type uses the GSY-based Player. Both players draw in the window's decor view, not inside
 * this view.
 */
public class PlayerView extends FrameLayout {
  /**
   * Type from the last play. destroy resets it to 0, which sends later commands to Player.
   */
  int mType;
  /**
   * Fixed at construction; when false, every type-1 command is ignored.
   */
  boolean canUseDramerio;

  // Constructor.
  public PlayerView(Context ctx) {
    super(ctx);
    setBackgroundResource(R.color.playerBg);
    canUseDramerio = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
  }

  /**
   * Reads every key before the permission check. rate becomes the Dramerio stream type and owner
   * its app id, while url only feeds Player.
   */
  public void play(ReadableMap player) {
    LogModule.LogInfo("Open camera video : " + player.getString("url"));
    mType = player.getInt("type");
    String url = player.getString("url");
    String token = player.getString("token");
    String udid = player.getString("deviceID");
    int channel = player.getInt("channel");
    String owner = player.getString("owner");
    int rate = player.getInt("rate");

    // Playback starts only inside this listener, once both permissions are granted. A denial shows
    // a dialog and starts nothing.
    Dexter.withActivity(getActivity())
      .withPermissions(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      ).withListener(new BaseMultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
          if (!report.areAllPermissionsGranted()) {
            new AlertDialog.Builder(getActivity())
              .setTitle("权限申请")
              .setMessage("在系统权限设置中对本应用开启电话权限，以正常使用本功能")
              .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).show();
            return;
          }
          // Before starting one player, the other singleton's player is destroyed, so at most one
          // player view is in the decor view.
          if (mType == 1) {
            // Type 1 on Android P or later does nothing here.
            if (canUseDramerio) {
              if (Player.getInstance() != null) {
                Player.getInstance().destroy();
              }
              DramerioPlayer.init(getActivity());
              DramerioPlayer.getInstance().play(getActivity(), PlayerView.this, udid, channel, rate, owner, token);
            }
          } else {
            if (DramerioPlayer.getInstance() != null) {
              DramerioPlayer.getInstance().destroy();
            }
            Player.init(getActivity());
            Player.getInstance().play(getActivity(), PlayerView.this, url, token);
          }
        }
      }).check();
  }

  /**
   * Besides tearing down the player, this clears this view's own children, then sets mType to 0
   * whether or not a player existed.
   */
  public void destroy() {
    LogModule.LogInfo("Destroy camera video");
    if (mType == 1) {
      if (canUseDramerio && DramerioPlayer.getInstance() != null) {
        DramerioPlayer.getInstance().destroy();
        removeAllViews();
      }
    } else {
      if (Player.getInstance() != null) {
        Player.getInstance().destroy();
        removeAllViews();
      }
    }
    mType = 0;
  }

  /**
   * Unlike destroy, this leaves mType and this view's children as they are.
   */
  public void mask() {
    if (mType == 1) {
      if (canUseDramerio && DramerioPlayer.getInstance() != null) {
        DramerioPlayer.getInstance().mask(this);
      }
    } else {
      if (Player.getInstance() != null) {
        Player.getInstance().mask(this);
      }
    }
  }

  public void capture(String fileName, String storeName, String cameraName) {
    // Type-1 capture without DramerioPlayer, or with no player made yet, returns before touching
    // the file system.
    if (mType == 1 && canUseDramerio == false) return;
    if (mType == 1 ? DramerioPlayer.getInstance() == null : Player.getInstance() == null) return;

    Uri uri = Uri.parse(fileName);
    if ("file".equals(uri.getScheme())) {
      fileName = uri.getPath();
    }
    File outFile = new File(fileName);
    // Create directory
    File directory = outFile.getParentFile();
    // mkdirs creates every missing parent, so either player can write the frame file into a new
    // folder.
    if (!directory.exists()) {
      directory.mkdirs();
    }

    if (mType == 1) {
      // DramerioPlayer returns the bitmap and deletes its temporary file at fileName (null while it
      // plays nothing). The Player path writes the frame to outFile, and handleBitmap decodes it
      // back from there.
      Bitmap bitmap = DramerioPlayer.getInstance().getCapture(fileName);
      if (bitmap != null) {
        handleBitmap(bitmap, storeName, cameraName, outFile);
      }
    } else {
      Player.getInstance().getCapture(outFile, new CaptureCallback() {
        @Override
        public void handleCapture(File file) {
          handleBitmap(null, storeName, cameraName, outFile);
        }
      });
    }
  }

  /**
   * Shows the frame as an ImageView the size of this view in the decor view, then shrinks it to
   * zero while moving it. At the end of the animation, it removes the image, watermarks the frame
   * and overwrites outFile as a JPEG at quality 95. A null bitmap means the frame is decoded from
   * outFile.
   */
  private void handleBitmap(Bitmap bitmap, String storeName, String cameraName, File outFile) {
    try {
      // Generate content view
      final ImageView img = new ImageView(this.getContext());
      final Bitmap bmp = bitmap == null ? BitmapFactory.decodeFile(outFile.getPath()) : bitmap;
      img.setImageBitmap(bmp);
      img.setLayoutParams(new FrameLayout.LayoutParams(PlayerView.this.getWidth(), PlayerView.this.getHeight()));
      // Locate image at the proper position.
      final Rect rect = new Rect();
      PlayerView.this.getGlobalVisibleRect(rect);
      // Only the vertical offset is set; the image keeps the decor view's left edge as its start.
      img.setY(rect.top);
      final FrameLayout rootView = (FrameLayout) getActivity().getWindow().getDecorView();
      rootView.addView(img);
      // Fly image to capture position.
      float tx = rect.right - MediaManager.dpToPx(getContext(), 55) - rect.width() / 2;
      float ty = rect.bottom + MediaManager.dpToPx(getContext(), 20) - rect.height() / 2;
      img.animate().scaleX(0).scaleY(0).x(tx).y(ty).withEndAction(new Runnable() {
        @Override
        public void run() {
          // Errors while saving are printed and otherwise dropped; the React caller gets no result
          // either way.
          try {
            rootView.removeView(img);
            // The watermark is drawn only in the end action, so the flying image shows the frame
            // without it.
            Bitmap b = PlayerView.createWatermark(bmp, storeName, cameraName);
            FileOutputStream fileOutputStream = new FileOutputStream(outFile);
            try {
              b.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
            } finally {
              fileOutputStream.close();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * PTZ applies only to type 1; for other types the call is ignored.
   */
  public void ptzOperation(int ptzAction) {
    if (mType == 1 && canUseDramerio && DramerioPlayer.getInstance() != null) {
      DramerioPlayer.getInstance().ptzOperation(ptzAction);
    }
  }

  public void fullScreen() {
    if (mType == 1) {
      if (canUseDramerio && DramerioPlayer.getInstance() != null) {
        DramerioPlayer.getInstance().enterFullScreen(getActivity());
      }
    } else {
      if (Player.getInstance() != null) {
        Player.getInstance().enterFullScreen(getActivity());
      }
    }
  }

  /**
   * Casts the React context's current activity to MainActivity; getCurrentActivity can give null
   * when no activity is current.
   */
  private MainActivity getActivity() {
    return (MainActivity) ((ThemedReactContext) this.getContext()).getCurrentActivity();
  }

  /**
   * Returns the input unchanged when both names are empty. Otherwise it draws the store name, then
   * the camera name in full-width brackets, in white at size 24, 12px from the left, with the
   * baseline at height minus text height plus 6. For example, a 720-high frame with 18px text puts
   * the baseline at 708.
   */
  private static Bitmap createWatermark(Bitmap bitmap, String storeName, String cameraName) {
    if (TextUtils.isEmpty(storeName) && TextUtils.isEmpty(cameraName)) return bitmap;
    int height = bitmap.getHeight();
    String mark = "";
    if (!TextUtils.isEmpty(storeName)) {
      mark += storeName;
    }
    if (!TextUtils.isEmpty(cameraName)) {
      mark += " （" + cameraName + "）";
    }
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(24);
    Rect textRect = new Rect();
    textPaint.getTextBounds(mark, 0, mark.length(), textRect);

    // A mutable input is drawn on in place and a mutable copy is returned. An immutable one, which
    // is what decodeFile gives by default, is copied first and the copy is drawn on.
    if (bitmap.isMutable()) {
      Canvas canvas = new Canvas(bitmap);
      canvas.drawText(mark, 12, height - textRect.height() + 6, textPaint);

      return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    } else {
      Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
      Canvas canvas = new Canvas(newBitmap);
      canvas.drawText(mark, 12, height - textRect.height() + 6, textPaint);

      return newBitmap;
    }
  }

  /**
   * Measures this view at exactly its current width and height, then lays it out at its current
   * bounds.
   */
  private final Runnable measureAndLayout = new Runnable() {
    @Override
    public void run() {
      measure(
        View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
      layout(getLeft(), getTop(), getRight(), getBottom());
    }
  };

  /**
   * Posted, not run inline, so the pass runs on a later turn of the UI thread's message loop.
   */
  @Override
  public void requestLayout() {
    super.requestLayout();
    post(measureAndLayout);
  }
}
