/*
 * A SurfaceView that keeps a set width-to-height ratio by growing its measured size until it
 * covers all the space offered, so one side may spill past the parent. setAspectRatio stores the
 * ratio, fixes the surface buffer size and asks for a new layout, which then runs onMeasure with
 * that ratio.
 */
package cn.raltalin.light.media

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import com.tallevik.logger.Logger
import kotlin.math.roundToInt

class AutoFitSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : SurfaceView(context, attrs, defStyle) {

  /**
   * Zero means no ratio has been set, and onMeasure then takes the offered size unchanged.
   */
  private var aspectRatio: Float = 0F
  private val tag = "media"

  fun setAspectRatio(width: Int, height: Int) {
    require((width > 0) && (height > 0)) { "Size cannot be negative" }
    aspectRatio = width / height.toFloat()
    holder.setFixedSize(width, height)
    requestLayout()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    if (aspectRatio == 0f) {
      setMeasuredDimension(width, height)
      return
    }

    val newWidth: Int
    val newHeight: Int
    // The ratio is flipped for portrait space. For example, a 1280 by 720 ratio of 1.778 becomes
    // 0.5625 when the offer is 1000 wide and 1920 tall.
    val actualRatio = if (width > height) aspectRatio else 1f / aspectRatio

    // Continuing the example, 1920 × 0.5625 = 1080 is more than 1000, so the view is measured as
    // 1080 × 1920 and overflows in width.
    if (width < (height * actualRatio)) {
      newWidth = (height * actualRatio).roundToInt()
      newHeight = height
    } else {
      newHeight = (width / actualRatio).roundToInt()
      newWidth = width
    }

    Logger.d(tag, "Measured dimensions set: $newWidth x $newHeight")
    setMeasuredDimension(newWidth, newHeight)
  }
}
