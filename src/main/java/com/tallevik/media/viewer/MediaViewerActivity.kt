/*
 * Shows the shared image list in a swipeable pager that opens on the page given by the "index"
 * extra, and lets the user mark or unmark the current image and confirm. setupMediaViewer loads
 * imageList from ImagesLiveData and sets curImage. The page-change listener keeps curImage in step
 * with the visible page. updatePageUI reads SelectionLiveData to redraw the check icon, the
 * selected count and the finish button. init runs these steps in a fixed order, and the adapter's
 * player is released in both onStop and onDestroy.
 */
package com.tallevik.media.viewer

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.tallevik.R
import com.tallevik.logger.Logger
import com.tallevik.media.picker.model.Image
import com.tallevik.media.repository.ImagesLiveData
import com.tallevik.media.repository.SelectionLiveData
import com.tallevik.util.I18n

class MediaViewerActivity : AppCompatActivity() {
    companion object {
        private val i18n: I18n = I18n.share()
        private const val TAG = "mediaViewer"
    }

    private lateinit var imageList: ArrayList<Image>
    /**
     * The image on the visible page; the check button and updateSelectStatus both read it, so it
     * must be set before either runs.
     */
    private lateinit var curImage: Image
    private lateinit var adapter: MediaPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_viewer)
        init()
    }

    private fun init() {
        // setupMediaViewer must come before updatePageUI, because updateSelectStatus reads the
        // lateinit curImage and would throw if it were still unset.
        setupI18n()
        setupMediaViewer()
        updatePageUI()
        bindEvents()
    }

    private fun setupI18n() {
        (findViewById<TextView>(R.id.pickerFinish)).text = i18n.t("finish")
    }

    private fun setupMediaViewer() {
        imageList = ImagesLiveData.instance
            .getValue() as ArrayList<Image>

        // With no extra the pager opens on the first image; an index past the end of imageList
        // throws on the next line.
        val index = intent.getIntExtra("index", 0)
        curImage = imageList[index]
        adapter = MediaPagerAdapter(imageList)
        val pagerView = (findViewById<ViewPager>(R.id.pagerView)).apply {
            this.adapter = this@MediaViewerActivity.adapter
            currentItem = index
            // Keeps up to five built pages on each side of the current one, so nearby pages are
            // not rebuilt on every swipe.
            offscreenPageLimit = 5
            addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {}
                override fun onPageSelected(position: Int) {
                    curImage = imageList[position]
                    // Paging does not change which images are selected, so only the check icon for
                    // the new curImage is redrawn.
                    updatePageUI(willUpdateSelectCount = false, willUpdateSelectStatus = true)
                }
            })
        }
    }

    private fun bindEvents() {
        (findViewById<ImageView>(R.id.pickerBack)).let {
            it.setOnClickListener {
                finish()
            }
        }

        (findViewById<ImageView>(R.id.pickerCancel)).let {
            it.setOnClickListener {
                // After the selection store handles the current image, both the count and the icon
                // are redrawn, because either may have changed.
                SelectionLiveData.instance
                    .onCheckClicked(curImage, applicationContext)
                updatePageUI()
            }
        }

        (findViewById<TextView>(R.id.pickerFinish)).let {
            it.setOnClickListener {
                Logger.d(TAG, "Click on the confirm event")
                // RESULT_OK tells the caller the user confirmed; the back button finishes without
                // a result, so the caller then gets the default RESULT_CANCELED.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * With no arguments both parts are redrawn, which the first draw and the check button rely on.
     */
    private fun updatePageUI(
        willUpdateSelectCount: Boolean = true,
        willUpdateSelectStatus: Boolean = true
        ) {
        if(willUpdateSelectCount) updateSelectCount()
        if (willUpdateSelectStatus) updateSelectStatus()
    }

    private fun updateSelectStatus() {
        // An image counts as selected when any entry has the same path, not the same object; a
        // null selection value counts as not selected.
        val isSelected: Boolean = SelectionLiveData.instance
            .getValue()?.find { it.path == curImage.path } != null
        (findViewById<ImageView>(R.id.pickerCancel)).apply {
            setImageResource(if (isSelected) R.drawable.picker_pick_on else R.drawable.picker_pick_off)
        }
    }

    private fun updateSelectCount() {
        val selectedList = SelectionLiveData.instance
            .getValue() as ArrayList<Image>
        // An empty selection hides both the count and the finish button; for example, three
        // selected images show "3" and the button.
        val isVisible = selectedList.isNotEmpty()
        (findViewById<TextView>(R.id.pickerSelectCount)).apply {
            text = if(isVisible) "${selectedList.size}" else ""
            visibility = if (isVisible) View.VISIBLE else View.GONE
        }
        (findViewById<TextView>(R.id.pickerFinish)).apply {
            visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // The player is released as soon as the activity leaves view, and onDestroy calls release
        // again.
        adapter.releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter.releasePlayer()
    }
}
