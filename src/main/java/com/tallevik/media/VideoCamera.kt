package com.tallevik.media

import android.content.Context
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.util.Size
import android.view.SurfaceHolder
import android.view.WindowManager
import com.coremedia.iso.IsoFile
import com.coremedia.iso.boxes.TrackBox
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Mp4TrackImpl
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.tallevik.logger.Logger
import com.tallevik.util.FileUtil
import java.io.RandomAccessFile
import kotlin.math.max
import kotlin.math.min

/**
 * VideoCamera
 *
 * loads the supported camera sizes and configurations for the desired camera lens
 *
 */
class VideoCamera () {

    //region PROPERTIES
    private val hd = SmartSize(1920, 1080)

    //endregion

    //region METHODS
    fun getCameraId(context: Context, lensFacing: Int): String {
        Logger.d(TAG, "getCameraId ${lensFacing}") // 1 = back facing
        val manager  = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraIds = manager.cameraIdList

        for (id in cameraIds) {
            val characteristics = manager.getCameraCharacteristics(id)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)

            // Cameras that report no lens facing are skipped.
            if (facing != null && facing == lensFacing) {
                Logger.d(TAG, "getCameraId success ${lensFacing} ${id}")
                return id
            }
        }

        // Falls back to the first camera when no lens matches the requested facing; throws
        // ArrayIndexOutOfBoundsException if the device lists no cameras.
        val id = manager.cameraIdList[0]
        Logger.d(TAG, "getCameraId success ~ ${lensFacing} ${id}")
        return id
    }

    fun getPreviewSize(cameraManager: CameraManager, windowManager: WindowManager, cameraId: String): Size {

        Logger.d(TAG, "getPreviewSize ${cameraId}")

        val display = Point().also { windowManager.defaultDisplay.getRealSize(it) }
        var size = SmartSize(display.x, display.y)

        // Cap the target size at hd
        if (size.long >= hd.long || size.short >= hd.short) {
            // A 2400x1080 display has a short side of 1080, so the target becomes 1920x1080.
            // Orientation does not matter because only long and short sides are compared.
            size = hd
        }

        val previewSize = getAvailableSize(
            cameraManager = cameraManager,
            cameraId = cameraId,
            outputSize = size,
            outputType = SurfaceHolder::class.java
        )

        Logger.d(TAG, "getPreviewSize success ${previewSize}")
        return previewSize
    }

    fun getRecordSize(cameraManager: CameraManager, cameraId: String, size: SmartSize): Size {
        Logger.d(TAG, "getRecordSize ${cameraId} ${size}")
        val recordSize = getAvailableSize(
            cameraManager = cameraManager,
            cameraId = cameraId,
            outputSize = size,
            outputType = MediaRecorder::class.java
        )

        Logger.d(TAG, "getRecordSize success ${recordSize}")
        return recordSize
    }

    /**
     * Returns the exception instead of throwing it, so the caller decides whether to throw.
     */
    fun formatOpenCameraError(cameraId: String, error: Int): RuntimeException {
        val errorText = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            else -> "Unknown"
        }

        Logger.e(TAG, "formatOpenCameraError, cameraId: ${cameraId} error: (${error}) ${errorText}")
        return RuntimeException("Camera ${cameraId} error: ($error) $errorText")
    }

    //endregion

    //region UTILITY
    private fun <T> getAvailableSize(
        cameraManager: CameraManager,
        cameraId: String,
        outputSize: SmartSize,
        outputType: Class<T>
    ): Size {
        Logger.d(TAG, "getAvailableSize ${cameraId} ${outputSize}")
        val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        val streamConfigurationMap = cameraCharacteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

        // Largest sizes first
        val validSizes = streamConfigurationMap
            .getOutputSizes(outputType)
            .sortedWith(compareBy({ it.height * it.width }, { it.width }))
            .map { SmartSize(it.width, it.height) }
            .reversed()

        // Picks the largest size whose long and short sides both fit the target; throws
        // NoSuchElementException if none fits.
        var availableSize = validSizes
            .first { it.long <= outputSize.long && it.short <= outputSize.short }

        // WORKAROUND: for a square size, prefer a non-square one with the same long side
        if (availableSize.long == availableSize.short) {
            // Requires a strictly shorter short side, so this can also throw when no such size
            // exists. For a 1080x1080 target, a square 1080x1080 pick is replaced by, say,
            // 1080x720, since the long sides match.
            val alternative = validSizes
                .first { it.long <= outputSize.long && it.short < outputSize.short }
            if (availableSize.long == alternative.long) {
                availableSize = alternative
            }
        }

        Logger.d(TAG, "getAvailableSize success ${availableSize}")
        // Returns the camera's own Size, keeping its width and height orientation rather than the
        // long/short order.
        return availableSize.size
    }

    //endregion

    //region GENERATE FINAL VIDEO MP4

    fun syncAudioVideo(context: Context, originFile: String): String {

        val dataSource = FileDataSourceImpl(originFile)
        val isoFile = IsoFile(dataSource)

        // Getting a List of Track Boxes
        val trackBoxes: List<TrackBox> = isoFile.movieBox.getBoxes(TrackBox::class.java)

        // bool to turn true if mdhd needs to correct
        var isError = false

        // Check the entry and correct it
        for (trackBox in trackBoxes) {

            // Throws if a track's time-to-sample table has no entries.
            val firstEntry = trackBox.mediaBox.mediaInformationBox.sampleTableBox.timeToSampleBox.entries[0]

            // Detect if first sample is a problem and fix it in isoFile
            if (firstEntry.delta > 20000L) {
                // Edits the parsed box in place, so the rebuilt movie below picks up the shorter
                // first-sample duration.
                isError = true
                firstEntry.delta = 3000L
            }
        }

        if (!isError) {
            // Nothing needed correcting, so no new file is written and the caller gets the input
            // path back.
            return originFile
        } else {
            Logger.d(TAG,"Audio Video out of Sync")
        }

        // The Movie Converter
        val movie = Movie()

        // Adding Tracks to the Movie
        for (trackBox in trackBoxes) {

            // Source and Trackbox ID
            val trackName = dataSource.toString() + "[" + trackBox.trackHeaderBox.trackId + "]"

            // Creating Mp4Track and adding it to the Movie
            movie.addTrack(Mp4TrackImpl(trackName, trackBox))
        }

        // Setting the Matrix of the Movie we want to rebuild with our new Tracks from the old Movie
        movie.matrix = isoFile.movieBox.movieHeaderBox.matrix

        // Create a Container for the file and correct it
        val mp4file = DefaultMp4Builder().build(movie)

        // Writes to a new file; the original recording is left in place.
        val outputPath = FileUtil.generateVideoFile(context).absolutePath

        // Write the File
        val fc = RandomAccessFile(outputPath, "rw").channel
        mp4file.writeContainer(fc)
        fc.close()

        Logger.d(TAG,"Finished correcting raw video")
        return outputPath
    }
    //endregion

    //region COMPANION
    companion object {
        private const val TAG = "videoCamera"
    }

    //endregion

    //region MODEL
    class SmartSize(width: Int, height: Int) {
        var size = Size(width, height)
        /**
         * Long and short do not depend on orientation, so 1080x1920 and 1920x1080 compare equal.
         */
        var long = max(size.width, size.height)
        var short = min(size.width, size.height)
        override fun toString() = "SmartSize(${long}x${short})"
    }

    //endregion
}
