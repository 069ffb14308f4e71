/*
 * Keeps the shared list of selected media and applies the selection rules when an item's check is
 * toggled. init seeds the shared instance with a starting list and attaches an observer.
 * onCheckClicked reads the current list and throws on null, so it needs the posted value to have
 * landed first. Each change mutates the same list object and then reassigns it, which is what
 * notifies observers.
 */
package com.tallevik.media.repository

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.tallevik.logger.Logger
import com.tallevik.media.PickerUtil
import com.tallevik.media.picker.model.Image
import com.tallevik.util.Callback
import com.tallevik.util.FileUtil
import com.tallevik.util.I18n

class SelectionLiveData : MutableLiveData<ArrayList<Image>>() {
    private object SelectionHolder {
        val holder = SelectionLiveData()
    }

    companion object {
        val instance: SelectionLiveData = SelectionHolder.holder
        val i18n = I18n.share()
    }

    private val tag = "SelectionLiveData"

    fun init(lifecycleOwner: LifecycleOwner?, observer: Observer<in ArrayList<Image>>): SelectionLiveData {
        val imageList = arrayListOf<Image>()
        return init(lifecycleOwner, imageList, observer)
    }

    /**
     * Always works on the shared instance, whatever receiver it is called on.
     */
    fun init(lifecycleOwner: LifecycleOwner?, images: ArrayList<Image>, observer: Observer<in ArrayList<Image>>)
            : SelectionLiveData {
        // postValue sets the list later on the main thread, so value may still be null right after
        // init returns.
        instance.postValue(images)
        // A null owner throws here even though the parameter allows null.
        instance.observe(lifecycleOwner!!, observer)
        return instance
    }

    fun onCheckClicked(image: Image, context: Context) {

        val imageList = instance.value!!
        // Membership is matched by exact path, while remove below uses Image.equals, which ignores
        // case.
        val isContain = imageList.any { it.path == image.path }
        val opt = PickerUtil.PickerOptions

        if (isContain) {
            // Deselecting needs no further checks, not even the video or count limits.
            imageList.remove(image)
            instance.value = imageList
            return
        }

        // A video whose duration no view has read yet is toggled once the duration is read.
        if (FileUtil.isVideoFormat(image.mime) && image.duration == null) {
            FileUtil.getVideoDuration(context, image.uri, object : Callback {
                override fun handler(message: Any?) {
                    image.duration = message as Long
                    // Posting the retry to the main looper keeps the value assignment on the main
                    // thread, which LiveData.setValue requires. By then duration is set, so the
                    // retry passes the branch above.
                    Handler(Looper.getMainLooper()).post { onCheckClicked(image, context) }
                }
            })
            return
        }

        // The limit is multiplied by 1000 to match image.duration's units. With a limit of 15, a
        // duration of 15000 passes and 15001 is refused.
        if (FileUtil.isVideoFormat(image.mime) && image.duration!! > opt.duration * 1000) {
            Logger.d(tag, "Video's duration is over setting")
            Toast.makeText(context, i18n.t("select_video_max_second", mapOf("second" to opt.duration.toString())), Toast.LENGTH_SHORT).show()
            return
        }

        // In single-choice mode the new item replaces any current selection, so the list holds at
        // most one entry and maxCount is never checked.
        if (!opt.multiple) {
            Logger.d(tag, "Radio remove all selected images.")
            imageList.clear()
            logImageInfo(image)
            imageList.add(image)
            instance.value = imageList
            return
        }

        // isContain is always false here, so only the size counts: with maxCount 9 and nine
        // selected, the new item is refused.
        if (!isContain && imageList.size >= opt.maxCount) {
            Logger.d(tag, "The maximum number of options is exceeded. maxCount: ${opt.maxCount}")
            Toast.makeText(context, i18n.t(
                "select_maximum_quantity",
                mapOf("count" to opt.maxCount.toString())), Toast.LENGTH_SHORT).show()
            return
        }

        logImageInfo(image)
        imageList.add(image)
        instance.value = imageList
    }

    /**
     * Only writes a debug log, but reading image.uri here also caches the URI on the image.
     */
    private fun logImageInfo(image: Image) {
        Logger.d(
            tag, "Choose Image:\n" +
                    " | name: ${image.name}\n" +
                    " | uri : ${image.uri}\n" +
                    " | path: ${image.path}\n" +
                    " | mime: ${image.mime}\n" +
                    " | time: ${image.time}"
        )
    }
}
