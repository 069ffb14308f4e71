package com.tallevik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet

import com.facebook.react.ReactRootView

class RNRootView : ReactRootView {
  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  /**
   * Both shorter constructors end here, so every instance gets the posted default background.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    // Initial background is set once the view is attached to the message queue
    post {
      setBackgroundResource(R.color.primaryColor)
    }
  }

  fun setBackground(color: Int) {
    // Fills a bitmap of the current view size and applies it to both the root view and this view
    post {
      // Posted so width and height come from layout, not from construction time.
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(color)
      // One bitmap backs both drawables.
      rootView.background = BitmapDrawable(resources, bitmap)
      background = BitmapDrawable(resources, bitmap)
    }
  }
}
