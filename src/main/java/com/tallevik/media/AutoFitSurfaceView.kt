package com.tallevik.media

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import com.tallevik.logger.Logger
import kotlin.math.roundToInt

/**
 * View to fit aspect ratio, which helps to match its parent view to maintain the camera preview aspect ratio
 */
class AutoFitSurfaceView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {
  /**
   * 0 means no ratio has been set; onMeasure then keeps the parent's sizes as they are.
   */
  private var aspectRatio = 0f
  private val tag = "media"

  /**
   * Sets the aspect ratio for this view and the fixed size of its surface. The size of the view will be measured
   * based on the ratio calculated from the parameters.
   *
   * @param width Horizontal size
   * @param height Vertical size
   */
  fun setAspectRatio(width: Int, height: Int) {
    require(width > 0 && height > 0) { "Size cannot be negative" }
    aspectRatio = width.toFloat() / height.toFloat()
    holder.setFixedSize(width, height)
    requestLayout()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    if (aspectRatio == 0f) {
      setMeasuredDimension(width, height)
    } else {
      // Performs center-crop transformation of the camera frames
      var newWidth: Int
      var newHeight: Int
      // The ratio is stored as width/height and inverted in portrait. With 4:3 on a 1080x1920
      // view, actualRatio is 0.75, so 1080 < 1440 and the result is 1440x1920.
      var actualRatio = if (width > height) aspectRatio else 1f / aspectRatio
      // Grows the short side so the surface covers the whole view and overflows it evenly.
      if (width < height * actualRatio) {
        newHeight = height
        newWidth = (height * actualRatio).roundToInt()
      } else {
        newWidth = width
        newHeight = (width / actualRatio).roundToInt()
      }
      Logger.d(tag,"Measured dimensions set: $newWidth x $newHeight")
      setMeasuredDimension(newWidth, newHeight)
    }
  }
}
