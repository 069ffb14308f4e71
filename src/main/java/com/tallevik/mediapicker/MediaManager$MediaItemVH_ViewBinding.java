/*
 * Fills the six view fields of a MediaManager.MediaItemVH from a grid cell view and clears them on
 * unbind. Each lookup is by id and must succeed. unbind resets the stored target first, so calling
 * it twice throws.
 */
package com.tallevik.mediapicker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevik.R;

public class MediaManager$MediaItemVH_ViewBinding implements Unbinder {
  private MediaManager.MediaItemVH target;

  @UiThread
  public MediaManager$MediaItemVH_ViewBinding(MediaManager.MediaItemVH target, View source) {
    this.target = target;

    target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
    // mask is declared as a plain View, so the untyped lookup is used and no type check is made.
    target.mask = Utils.findRequiredView(source, R.id.mask, "field 'mask'");
    target.vSelected = Utils.findRequiredViewAsType(source, R.id.v_selected, "field 'vSelected'", ImageView.class);
    target.selectTap = Utils.findRequiredViewAsType(source, R.id.select_tap, "field 'selectTap'", FrameLayout.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.video_icon, "field 'videoIcon'", ImageView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'duration'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MediaManager.MediaItemVH target = this.target;
    // A null target means unbind already ran for this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.img = null;
    target.mask = null;
    target.vSelected = null;
    target.selectTap = null;
    target.videoIcon = null;
    target.duration = null;
  }
}
