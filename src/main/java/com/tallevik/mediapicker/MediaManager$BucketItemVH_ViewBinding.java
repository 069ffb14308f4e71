/*
 * Fills the six view fields of a MediaManager.BucketItemVH from a bucket row view and clears them
 * again. The constructor looks each view up by its id and expected type, and the lookup throws at
 * once if one is missing. unbind nulls every field and the stored target, so a second unbind
 * throws instead of clearing twice.
 */
package com.tallevik.mediapicker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevik.R;

public class MediaManager$BucketItemVH_ViewBinding implements Unbinder {
  private MediaManager.BucketItemVH target;

  @UiThread
  public MediaManager$BucketItemVH_ViewBinding(MediaManager.BucketItemVH target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", LinearLayout.class);
    target.cover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'cover'", ImageView.class);
    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", TextView.class);
    target.radio = Utils.findRequiredViewAsType(source, R.id.radio, "field 'radio'", AppCompatRadioButton.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.video_icon, "field 'videoIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local before this.target is reset, so the old holder's fields can
    // still be nulled afterwards.
    MediaManager.BucketItemVH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.frame = null;
    target.cover = null;
    target.count = null;
    target.radio = null;
    target.videoIcon = null;
  }
}
