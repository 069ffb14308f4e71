/*
 * Fills PickerActivity's view fields by looking each one up by id under a root view, which
 * defaults to the window's decor view, and nulls them again on unbind. Each lookup goes through
 * ButterKnife's required-view helpers, which throw when a view is missing or has the wrong type;
 * the quoted field name is used in that error message.
 */
package com.tallevik.mediapicker;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevik.R;

public class PickerActivity_ViewBinding implements Unbinder {
  private PickerActivity target;

  @UiThread
  public PickerActivity_ViewBinding(PickerActivity target) {
    // Searches the whole window, so the layout must already be set with setContentView before this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PickerActivity_ViewBinding(PickerActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.bottombar = Utils.findRequiredViewAsType(source, R.id.bottombar, "field 'bottombar'", Toolbar.class);
    target.folderPanel = Utils.findRequiredViewAsType(source, R.id.folder_panel, "field 'folderPanel'", FrameLayout.class);
    target.txtFolder = Utils.findRequiredViewAsType(source, R.id.txt_folder, "field 'txtFolder'", TextView.class);
    // mask is bound as a plain View, so no type is checked for it.
    target.mask = Utils.findRequiredView(source, R.id.mask, "field 'mask'");
    target.photoList = Utils.findRequiredViewAsType(source, R.id.photo_list, "field 'photoList'", RecyclerView.class);
    target.folderList = Utils.findRequiredViewAsType(source, R.id.folder_list, "field 'folderList'", RecyclerView.class);
    target.btnDone = Utils.findRequiredViewAsType(source, R.id.btn_done, "field 'btnDone'", Button.class);
    target.txtPreview = Utils.findRequiredViewAsType(source, R.id.txt_preview, "field 'txtPreview'", TextView.class);
    target.month = Utils.findRequiredViewAsType(source, R.id.month, "field 'month'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PickerActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws here instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.bottombar = null;
    target.folderPanel = null;
    target.txtFolder = null;
    target.mask = null;
    target.photoList = null;
    target.folderList = null;
    target.btnDone = null;
    target.txtPreview = null;
    target.month = null;
  }
}
