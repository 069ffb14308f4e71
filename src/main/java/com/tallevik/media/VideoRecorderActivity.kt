/*
 * Shows a full-screen camera preview and records video with microphone audio to an MPEG-4 file,
 * then returns the file path to the caller as the activity result. Once the preview surface
 * exists, a camera is opened and a capture session is built with two outputs: the preview surface
 * and a persistent recorder surface. Pressing start switches the repeating request so frames also
 * reach the recorder, and it starts a chronometer. Recording ends either from the stop button or
 * when the chronometer reaches the requested duration. Frame rate, duration, bitrate and size come
 * from intent extras, and the shift button swaps between the back and front cameras by rebuilding
 * the whole session.
 */
package com.tallevik.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.tallevik.R
import com.tallevik.logger.Logger
import com.tallevik.util.FileUtil

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Camera, recorder and UI state are held in fields that are filled in stages: views in
 * initializeParams, then the camera and session in initializeSession, then the recorder on the
 * first press of start.
 */
@SuppressLint("MissingPermission")
class VideoRecorderActivity: AppCompatActivity() {
    private companion object {
        private const val TAG = "media"
        /**
         * The stop handler waits out whatever part of this minimum has not yet passed since
         * recordingStartMillis.
         */
        private const val MIN_REQUIRED_RECORDING_TIME_MILLIS = 3000L
    }

    /**
     * Passed to the recorder through setOutputFile. The stop handler replaces it with the path
     * returned by helper.syncAudioVideo before that path is returned as "path".
     */
    lateinit var outputFileName: String

    private val cameraManager: CameraManager by lazy {
        applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    private lateinit var outputSize: VideoCamera.SmartSize

    private lateinit var camera: CameraDevice
    private lateinit var cameraId: String

    private lateinit var recorderSurface: Surface

    private lateinit var previewSurface: AutoFitSurfaceView

    private lateinit var start: ImageButton
    private lateinit var stop: ImageButton
    private lateinit var shift: ImageButton

    private lateinit var chronometer: Chronometer
    private lateinit var chronometerImage: ImageView

    /**
     * The thread starts at construction. cameraHandler delivers camera state callbacks and
     * repeating-request callbacks on it, and onDestroy quits it.
     */
    private val cameraThread: HandlerThread = HandlerThread("CameraThread").apply { start() }
    val cameraHandler: Handler = Handler(cameraThread.looper)

    /**
     * Assigned by initializeSession. recordRequest reads it when it is first built.
     */
    lateinit var session: CameraCaptureSession

    private var cameraFacing: Int = CameraCharacteristics.LENS_FACING_BACK

    /**
     * Built on first access using whatever recorderSurface holds at that moment. The start handler
     * and onDestroy are the only places that access it.
     */
    private val recorder: MediaRecorder by lazy {
        createRecorder(recorderSurface)
    }

    /**
     * Built once, on the first press of start, from the session current at that time. For example,
     * an "fps" extra of 24 pins auto-exposure to Range(24, 24).
     */
    private val recordRequest: CaptureRequest by lazy {
        Logger.d(TAG, "create record request")
        session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            Logger.d(TAG, "add record target")
            addTarget(previewSurface.holder.surface)
            addTarget(recorderSurface)
            // Set fixed frame rate
            val fps = intent.getIntExtra("fps", 30)
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(fps, fps))
        }.build()
    }

    val helper: VideoCamera = VideoCamera()

    /**
     * Set when start is pressed and read by the stop handler to enforce the minimum recording
     * time.
     */
    private var recordingStartMillis: Long = 0

    /**
     * Defaults used when the caller passes no "bitrate" or "duration" extra. outputDuration is
     * compared against whole seconds in the chronometer tick.
     */
    private var outputBitRate: Int = 3000000
    private var outputDuration: Int = 90

    /**
     * Camera setup waits for the preview surface callback, because the session needs that surface
     * as a target.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "create videoRecorder activity")
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video_recorder)

        initializeParams()

        previewSurface.holder.addCallback(object: SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Logger.d(TAG, "surface created")
                // The preview size depends on cameraId, so initializeParams must already have
                // chosen the camera.
                val size = helper.getPreviewSize(
                    cameraManager,
                    getSystemService(Context.WINDOW_SERVICE) as WindowManager,
                    cameraId
                )
                previewSurface.setAspectRatio(size.width, size.height)

                // Posting defers initializeCamera to a later turn of the main thread, after
                // surfaceCreated has returned.
                previewSurface.post {
                    initializeCamera()
                }
            }

            // Size changes and surface loss are ignored here; onStop closes the camera.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     */
    private fun initializeParams() {
        Logger.d(TAG, "initialize params")
        previewSurface = findViewById<AutoFitSurfaceView>(R.id.surfaceView)
        start = findViewById<ImageButton>(R.id.start)
        stop = findViewById<ImageButton>(R.id.stop)
        shift = findViewById<ImageButton>(R.id.shift)
        chronometer = findViewById<Chronometer>(R.id.chronometer)
        chronometerImage = findViewById<ImageView>(R.id.chronometerImage)
        cameraId = helper.getCameraId(this, cameraFacing)
        outputFileName = FileUtil.generateVideoFile(this).absolutePath
        outputDuration = intent.getIntExtra("duration", outputDuration)
        outputBitRate = intent.getIntExtra("bitrate", outputBitRate)
        // When the caller gives no size, 1024 by 768 is used. This requested size is adjusted by
        // helper.getRecordSize in createRecorder.
        outputSize = VideoCamera.SmartSize(
            intent.getIntExtra("width", 1024),
            intent.getIntExtra("height", 768)
        )

        // Reacts only on ACTION_DOWN. Returning true consumes every touch event, so the button
        // never performs a click.
        shift.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lifecycleScope.launch(Dispatchers.Main) {
                    resetCamera()
                }
            }
            return@setOnTouchListener true
        }

        Logger.d(TAG, "cameraId - " + cameraId)
        Logger.d(TAG, "long - " + outputSize.long)
    }

    /**
     * Toggles the lens facing, picks the matching camera, resizes the preview, and then rebuilds
     * the camera, the recorder surface and the session from scratch.
     */
    internal suspend fun resetCamera() {
        Logger.d(TAG, "shift camera - " + cameraFacing)
        // BACK becomes FRONT, and any other value becomes BACK.
        cameraFacing = if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        cameraId = helper.getCameraId(this@VideoRecorderActivity, cameraFacing)
        val size = helper.getPreviewSize(
            cameraManager,
            getSystemService(Context.WINDOW_SERVICE) as WindowManager,
            cameraId
        )
        previewSurface.setAspectRatio(size.width, size.height)

        // The old camera and surface are released before initializeSession overwrites these fields
        // with new ones.
        camera.close()
        recorderSurface.release()
        initializeSession()
    }

    /**
     * The order matters: the camera must be open and the recorder surface prepared before the
     * session can be created with both as targets.
     */
    private suspend fun initializeSession() {
        // Open the selected camera
        camera = openCamera(cameraManager, cameraId, cameraHandler)

        // Initialize recorder surface
        recorderSurface = initializeRecorderSurface()

        // Creates list of Surfaces where the camera will output frames
        val targets = listOf(previewSurface.holder.surface, recorderSurface)

        // Create a capture session using the predefined targets; this also involves
        // defining the session state callback to be notified of when the session is
        // ready
        session = createCaptureSession(camera, targets, cameraHandler)
        // Only the preview surface is targeted, so no frames reach the recorder surface until
        // start replaces this request with recordRequest.
        val captureRequest = session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(previewSurface.holder.surface)
        }.build()

        // This will keep sending the capture request as frequently as possible until
        // the session is torn down or session.stopRepeating() is called
        session.setRepeatingRequest(captureRequest, null, cameraHandler)
    }

    /**
     * The surface outlives the throwaway recorder released here. The lazy recorder field later
     * wraps this same surface via recorderSurface.
     */
    private fun initializeRecorderSurface(): Surface {
        Logger.d(TAG, "create recorder surface")
        val recorderSurface = MediaCodec.createPersistentInputSurface()
        val recorder = createRecorder(recorderSurface)
        recorder.prepare()
        recorder.release()
        return recorderSurface
    }

    /**
     * The start and stop listeners are attached only after the session exists, so neither button
     * acts before the camera is ready.
     */
    private fun initializeCamera() = lifecycleScope.launch(Dispatchers.Main) {
        Logger.d(TAG, "initialize camera")
        // Initialize session
        initializeSession()

        // Handle start
        start.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lifecycleScope.launch(Dispatchers.IO) {
                    Logger.d(TAG, "start recorder")
                    // Replaces the preview-only repeating request, so frames flow to
                    // recorderSurface before the recorder starts.
                    session.setRepeatingRequest(recordRequest, null, cameraHandler)

                    // Record start time
                    recordingStartMillis = System.currentTimeMillis()

                    // Start recording
                    try {
                        // Errors are only logged; recording is not stopped here.
                        recorder.setOnErrorListener { mediaRecorder, what, extra ->
                            Logger.d(TAG, "recorder error, what: " + what + " extra: " + extra)
                        }
                        // On the first press, this access to recorder constructs it with the
                        // current cameraFacing and cameraId.
                        recorder.prepare()
                        recorder.start()
                    } catch (e: Exception) {
                        // The exception is stored as a Serializable extra under "exception", and
                        // the activity ends with RESULT_CANCELED.
                        val intent = Intent()
                        intent.putExtra("exception", e)
                        setResult(Activity.RESULT_CANCELED, intent)
                        Logger.e(TAG, e)
                        finish()
                    }

                    // Do start chronometer
                    this@VideoRecorderActivity.runOnUiThread {
                        startChronometer()
                    }
                }
            }
            return@setOnTouchListener true
        }

        // Handle stop
        stop.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lifecycleScope.launch(Dispatchers.IO) {
                    Logger.d(TAG, "stop recorder")
                    // Ensure minimum recording time
                    val elapsedTimeMillis = System.currentTimeMillis() - recordingStartMillis
                    // If stop is pressed 1200 ms after start, the coroutine delays 1800 ms; at
                    // 3000 ms or more, there is no delay.
                    if (elapsedTimeMillis < MIN_REQUIRED_RECORDING_TIME_MILLIS) {
                        delay(MIN_REQUIRED_RECORDING_TIME_MILLIS - elapsedTimeMillis)
                    }

                    // Stop recording
                    try {
                        recorder.stop()
                    } catch (e: Exception) {
                        val intent = Intent()
                        intent.putExtra("exception", e)
                        setResult(Activity.RESULT_CANCELED, intent)
                        Logger.e(TAG, e)
                        finish()
                    }

                    // Do stop chronometer
                    this@VideoRecorderActivity.runOnUiThread {
                        stopChronometer()
                    }

                    // The returned path is the one placed in the result as "path".
                    outputFileName = helper.syncAudioVideo(this@VideoRecorderActivity, outputFileName)

                    // Fill return data
                    val intent = Intent()
                    intent.putExtra("path", outputFileName)
                    // Set activity result then finish
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
            return@setOnTouchListener true
        }
    }

    /**
     * Opens the camera and returns the opened device (as the result of the suspend
     * coroutine).
     */
    @SuppressLint("MissingPermission")
    private suspend fun openCamera(
        manager: CameraManager,
        cameraId: String,
        handler: Handler? = null
    ): CameraDevice = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, object: CameraDevice.StateCallback() {
            // Resuming with the device completes the suspended openCamera call.
            override fun onOpened(device: CameraDevice) {
                cont.resume(device)
            }

            // A disconnect ends the activity without resuming the continuation.
            override fun onDisconnected(device: CameraDevice) {
                this@VideoRecorderActivity.finish()
            }

            override fun onError(device: CameraDevice, error: Int) {
                val exc = helper.formatOpenCameraError(cameraId, error)
                Logger.e(TAG, exc)
                // The isActive check prevents a second resume when an error arrives after onOpened
                // has already resumed.
                if (cont.isActive) cont.resumeWithException(exc)
            }
        }, handler)
    }

    /**
     * Creates a [MediaRecorder] instance using the provided [Surface] as input.
     * Use recorder object twice - prepare, release and recreate - to create persistent surface.
     */
    private fun createRecorder(surface: Surface) = MediaRecorder().apply {
        Logger.d(TAG, "create recorder")
        // The hint is 90 degrees for the back camera and 270 for the front camera.
        setOrientationHint(if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) 90 else 270)
        // MediaRecorder requires its sources to be set before setOutputFormat, and its encoders
        // and video size to be set after it, so this order must be kept.
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setVideoSource(MediaRecorder.VideoSource.SURFACE)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setOutputFile(outputFileName)
        setVideoEncodingBitRate(outputBitRate)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        // Set record data size
        val size = helper.getRecordSize(cameraManager, cameraId, outputSize)
        setVideoSize(size.width, size.height)
        Logger.d(TAG, "video size " + size.width + " " + size.height)
        // Set fixed frame rate
        setVideoFrameRate(intent.getIntExtra("fps", 30))
        // Set input surface
        setInputSurface(surface)
        // Finish create recorder
        Logger.d(TAG, "create recorder success")
    }

    /**
     * Starts a [CameraCaptureSession] and returns the configured session (as the result of the
     * suspend coroutine)
     */
    private suspend fun createCaptureSession(
        device: CameraDevice,
        targets: List<Surface>,
        handler: Handler? = null
    ): CameraCaptureSession = suspendCoroutine { cont ->
        // Create a capture session using the predefined targets; this also involves defining the
        // session state callback to be notified of when the session is ready
        device.createCaptureSession(targets, object: CameraCaptureSession.StateCallback() {
            // suspendCoroutine cannot be cancelled, so initializeSession stays suspended until one
            // of these two callbacks fires.
            override fun onConfigured(session: CameraCaptureSession) = cont.resume(session)
            override fun onConfigureFailed(session: CameraCaptureSession) {
                val exc = RuntimeException("Camera ${device.id} session configuration failed")
                Logger.e(TAG, exc)
                // The exception propagates out of initializeSession into whichever coroutine
                // called it.
                cont.resumeWithException(exc)
            }
        }, handler)
    }

    /**
     * Elapsed time is measured from its own elapsedRealtime snapshot, not from the chronometer
     * base, and is truncated to whole seconds on each tick.
     */
    internal fun startChronometer() {
        Logger.d(TAG, "start chronometer")

        // start
        val startTime = SystemClock.elapsedRealtime()
        shift.setVisibility(View.INVISIBLE)
        start.setVisibility(View.INVISIBLE)
        stop.setVisibility(View.VISIBLE)
        chronometer.setVisibility(View.VISIBLE)
        chronometer.onChronometerTickListener = Chronometer.OnChronometerTickListener { view ->
            val t = (SystemClock.elapsedRealtime() - startTime) / 1000
            // The indicator image blinks: it is visible on even seconds and hidden on odd ones.
            if (t % 2L == 0L) {
                chronometerImage.setVisibility(View.VISIBLE)
            } else {
                chronometerImage.setVisibility(View.INVISIBLE)
            }
            // For example, t = 125 gives "02:05".
            val minutes = String.format("%02d", t / 60)
            val seconds = String.format("%02d", t % 60)
            view.setText("$minutes:$seconds")
            // With the default duration of 90, recording stops at "01:30". This path returns
            // outputFileName without calling helper.syncAudioVideo.
            if (t >= outputDuration) {
                stopChronometer()
                recorder.stop()

                // Fill return data
                val intent = Intent()
                intent.putExtra("path", outputFileName)
                // Set activity result then finish
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        chronometer.start()
        Logger.d(TAG, "start chronometer success")
    }

    /**
     * Reverses startChronometer's visibility changes, so start and shift can be pressed again.
     */
    internal fun stopChronometer() {
        Logger.d(TAG, "stop chronometer")

        // stop
        chronometer.stop()
        chronometer.setVisibility(View.INVISIBLE)
        chronometerImage.setVisibility(View.INVISIBLE)
        start.setVisibility(View.VISIBLE)
        stop.setVisibility(View.INVISIBLE)
        shift.setVisibility(View.VISIBLE)

        Logger.d(TAG, "stop chronometer success")
    }

    /**
     * The camera device, once opened, is closed whenever the activity leaves the foreground.
     */
    override fun onStop() {
        super.onStop()
        // onStop can occur before any camera has been opened, so the lateinit field is checked
        // first.
        if (::camera.isInitialized) camera.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets camera messages already queued on the thread finish before it stops.
        cameraThread.quitSafely()
        // Without this guard, the lazy recorder would read an unset recorderSurface. If start was
        // never pressed, accessing recorder here builds it before releasing it.
        if (::recorderSurface.isInitialized) {
            recorder.release()
            recorderSurface.release()
        }
    }
}
