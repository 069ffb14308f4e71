/*
 * Attaches the graffiti screen's views to the activity's fields and detaches them again. The
 * one-argument constructor searches the window's decor view. unbind clears every bound field and
 * can succeed only once.
 */
package com.tallevik.graffiti;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevik.R;

public class GraffitiActivity_ViewBinding implements Unbinder {
  private GraffitiActivity target;

  @UiThread
  public GraffitiActivity_ViewBinding(GraffitiActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GraffitiActivity_ViewBinding(GraffitiActivity target, View source) {
    this.target = target;

    // Each lookup throws if the ID is absent or the view has a different type. The quoted text
    // names the field in that error.
    target.board = Utils.findRequiredViewAsType(source, R.id.board, "field 'board'", GraffitiImageView.class);
    target.btnUndo = Utils.findRequiredViewAsType(source, R.id.btn_undo, "field 'btnUndo'", ImageView.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", ImageView.class);
    target.bar = Utils.findRequiredViewAsType(source, R.id.bar, "field 'bar'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GraffitiActivity target = this.target;
    // Because target is cleared on the first call, a second unbind fails here instead of quietly
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.board = null;
    target.btnUndo = null;
    target.btnSave = null;
    target.bar = null;
  }
}
