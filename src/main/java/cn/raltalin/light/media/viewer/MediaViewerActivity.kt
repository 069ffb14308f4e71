/*
 * Shows a swipeable pager over the shared image list and lets the user toggle whether the image on
 * screen is selected. The pager opens at the position passed in the launching intent. The list
 * comes from ImagesLiveData and the selection from SelectionLiveData. curImage follows the page on
 * screen, and both the toggle button and the selected marker act on it. When a page becomes
 * current, its duration is fetched if still unknown and the marker is redrawn. Finish returns
 * RESULT_OK, and the adapter's player is released on stop and destroy.
 */
package cn.raltalin.light.media.viewer

import android.app.Activity
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import cn.raltalin.light.util.FileUtil
import com.tallevik.R
import com.tallevik.logger.Logger
import com.tallevik.media.picker.model.Image
import com.tallevik.media.repository.ImagesLiveData
import com.tallevik.media.repository.SelectionLiveData
import com.tallevik.media.viewer.MediaPagerAdapter
import com.tallevik.util.Callback
import com.tallevik.util.I18n

class MediaViewerActivity : AppCompatActivity() {
  /**
   * The same list object the adapter is built from, so a page position indexes both.
   */
  private lateinit var imageList: ArrayList<Image>
  private lateinit var curImage: Image
  private lateinit var adapter: MediaPagerAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_media_viewer)

    init()
  }

  /**
   * Order matters: setupMediaViewer assigns curImage, which updatePageUI reads, so it must run
   * first.
   */
  private fun init() {
    setupI18n()
    setupMediaViewer()
    updatePageUI()
    bindEvents()
  }

  private fun setupI18n() {
    findViewById<TextView>(R.id.pickerFinish)
      .text = i18n.t("finish")
  }

  private fun setupMediaViewer() {
    // A null value, or a value that is not an ArrayList, makes this cast throw.
    imageList = ImagesLiveData.instance.value as ArrayList<Image>
    // The start page defaults to 0 when the intent has no index extra.
    val index = intent.getIntExtra("index", 0)

    curImage = imageList[index]
    getDuration()
    adapter = MediaPagerAdapter(imageList)

    findViewById<ViewPager>(R.id.pagerView).also { v ->
      v.adapter = adapter
      v.setCurrentItem(index)
      v.offscreenPageLimit = 5
      v.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
          position: Int,
          positionOffset: Float,
          positionOffsetPixels: Int
        ) {
        }

        // Swiping changes which image is current, not how many are selected, so only the marker is
        // redrawn.
        override fun onPageSelected(position: Int) {
          curImage = imageList[position]
          getDuration()
          updatePageUI(willUpdateSelectCount = false)
        }

        override fun onPageScrollStateChanged(state: Int) {}
      })
    }
  }

  /**
   * Looks the duration up once per image. The result is stored on the image captured here, so a
   * late answer lands on the image that asked even after the user swipes on.
   */
  private fun getDuration() {
    val image = curImage
    if (image.duration == null) {
      FileUtil.getVideoDuration(this, image.uri, object: Callback {
        override fun handler(message: Any?) {
          image.duration = message as Long
        }
      })
    }
  }

  private fun bindEvents() {
    findViewById<ImageView>(R.id.pickerBack).setOnClickListener {
      finish()
    }
    // Hands the current image to the selection store, then redraws both count and marker, since
    // either may have changed.
    findViewById<ImageView>(R.id.pickerCancel).setOnClickListener {
      SelectionLiveData.instance.onCheckClicked(curImage, applicationContext)
      updatePageUI()
    }
    findViewById<TextView>(R.id.pickerFinish).setOnClickListener {
      Logger.d(TAG, "Click on the confirm event")
      setResult(Activity.RESULT_OK)
      finish()
    }
  }

  private fun updatePageUI(
    willUpdateSelectCount: Boolean = true,
    willUpdateSelectStatus: Boolean = true
  ) {
    if (willUpdateSelectCount) updateSelectCount()
    if (willUpdateSelectStatus) updateSelectStatus()
  }

  /**
   * Matches by path, not identity, so a different object for the same file still shows as picked.
   */
  private fun updateSelectStatus() {
    val findImage = SelectionLiveData.instance.value
      ?.find { it.path == curImage.path }

    findViewById<ImageView>(R.id.pickerCancel).setImageResource(
      if (findImage != null) R.drawable.picker_pick_on
      else R.drawable.picker_pick_off
    )
  }

  /**
   * Requires the selection value to be non-null. With an empty selection, the count badge and the
   * finish button are hidden. With 3 selected, the badge reads 3 and finish shows.
   */
  private fun updateSelectCount() {
    val data = SelectionLiveData.instance.value!!
    val isVisible = data.isNotEmpty()

    findViewById<TextView>(R.id.pickerSelectCount).let { v ->
      v.text = if (isVisible) data.size.toString() else ""
      v.visibility = if (isVisible) VISIBLE else GONE
    }
    findViewById<TextView>(R.id.pickerFinish).also {
      it.visibility = if (isVisible) VISIBLE else GONE
    }
  }

  override fun onStop() {
    super.onStop()

    adapter.releasePlayer()
  }

  override fun onDestroy() {
    super.onDestroy()

    adapter.releasePlayer()
  }

  companion object {
    private val i18n: I18n = I18n.share()
    private const val TAG = "mediaViewer"
  }
}
