/*
 * Previews a Camera2 device and records camera video plus microphone audio through a MediaRecorder
 * that is fed by a persistent input surface, then returns the file path, or a failure description,
 * to the calling activity. onCreate reads the views and intent extras, and the preview surface
 * callback sizes the preview and launches initializeCamera. initializeCamera opens the camera,
 * prepares the recorder surface, creates a session over both surfaces and installs the start and
 * stop listeners. RecordingState decides every transition, so only one of the stop, failure, back
 * and destroy paths runs its terminal work. recorderMutex serializes their cleanup, and each of
 * those paths closes the camera.
 */
package cn.raltalin.light.media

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
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import cn.raltalin.light.util.FileUtil
import com.tallevik.R
import com.tallevik.logger.Logger
import com.tallevik.media.AutoFitSurfaceView
import com.tallevik.media.VideoCamera
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 视频录制
 */
class VideoRecorderActivity : AppCompatActivity() {
    /**
     * Assigned by initializeSession and closed by closeCamera or resetCamera; reading it before
     * the first open throws, hence the isInitialized checks.
     */
    private lateinit var camera: CameraDevice
    /**
     * Started at construction so cameraHandler can take its looper at once; quit only in
     * onDestroy, after the camera is closed.
     */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    private val cameraManager: CameraManager by lazy {
        applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /**
     * Toggled by resetCamera; createRecorder uses it to choose between the back and front
     * orientation-hint tables.
     */
    private var cameraFacing = CameraCharacteristics.LENS_FACING_BACK
    /**
     * True only after a session exists and the state was still READY; both the start touch handler
     * and resetCamera require it.
     */
    private var cameraReady = false
    /**
     * Blocks a second initializeCamera coroutine from opening the camera while the first is still
     * suspended, for example when surfaceCreated fires again.
     */
    private var cameraInitializing = false

    private lateinit var cameraId: String
    lateinit var session: CameraCaptureSession
    private lateinit var previewSurface: AutoFitSurfaceView
    private lateinit var start: ImageButton
    private lateinit var stop: ImageButton
    private lateinit var shift: ImageButton
    private lateinit var chronometer: Chronometer
    private lateinit var chronometerImage: ImageView
    val cameraHandler = Handler(cameraThread.looper)
    val helper = VideoCamera()
    /**
     * Bits per second; the "bitrate" extra overrides it.
     */
    private var outputBitRate: Int = 3000000
    /**
     * Seconds; the chronometer tick requests a stop once elapsed seconds reach this value. The
     * "duration" extra overrides it.
     */
    private var outputDuration: Int = 90
    private lateinit var outputSize: VideoCamera.SmartSize
    private var orientationListener: OrientationEventListener? = null
    /**
     * Its transition calls return whether they took effect, which lets competing paths race
     * without doing double work.
     */
    val recordingState = RecordingState()
    /**
     * Held by stop, failure, back and destroy cleanup, so two of them never release the recorder
     * or close the camera at the same time.
     */
    val recorderMutex: Mutex = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; onDestroy cancels the scope
     * only at the end of its own cleanup.
     */
    private val recorderScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    lateinit var recorder: MediaRecorder
    lateinit var recorderSurface: Surface
    /**
     * elapsedRealtime baseline that requestStop uses to enforce the minimum recording length.
     */
    var recordingStartMillis = 0L
    /**
     * Starts true, so releaseRecorder does nothing until a recorder is marked live.
     */
    var recorderReleased = true
    lateinit var outputFileName: String
    /**
     * Read by the orientation-hint functions; ORIENTATION_UNKNOWN maps to the same hint as 0.
     */
    var orientation = OrientationEventListener.ORIENTATION_UNKNOWN
    private var isResetCamera = false

    /**
     * Written by failRecording and read by returnFailure, possibly from onDestroy; null means no
     * failure result is pending.
     */
    @Volatile
    private var pendingFailure: Pair<Exception, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "create videoRecorder activity")
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video_recorder)
        // If views or the camera id cannot be resolved, the activity fails and returns here, so no
        // orientation listener or surface callback is installed.
        try {
            initializeParams()
        } catch (error: Exception) {
            failRecording(error, "camera")
            return
        }
        orientationListener = VideoRecorderOrientationListener(this).also { listener ->
            if (listener.canDetectOrientation()) {
                listener.enable()
            } else {
                Logger.e(TAG, "Cannot detect orientation")
            }
        }
        // Camera setup waits until the preview surface exists, because that surface must be one of
        // the session's targets.
        previewSurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Logger.d(TAG, "surface created")
                try {
                    val wm = getSystemService(WINDOW_SERVICE) as WindowManager
                    val previewSize = helper.getPreviewSize(cameraManager, wm, cameraId)
                    previewSurface.setAspectRatio(previewSize.width, previewSize.height)
                    // Posted so that the camera opens on a later main-thread pass;
                    // initializeCamera's guards ignore repeated calls.
                    previewSurface.post { initializeCamera() }
                } catch (error: Exception) {
                    failRecording(error, "camera")
                }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
    }

    /**
     * 初始化参数
     */
    private fun initializeParams() {
        Logger.d(TAG, "initialize params")
        previewSurface = findViewById(R.id.surfaceView)
        start = findViewById(R.id.start)
        stop = findViewById(R.id.stop)
        shift = findViewById(R.id.shift)
        chronometer = findViewById(R.id.chronometer)
        chronometerImage = findViewById(R.id.chronometerImage)
        // May throw; onCreate catches the exception and reports a "camera" stage failure.
        cameraId = helper.getCameraId(this, cameraFacing)
        outputDuration = intent.getIntExtra("duration", outputDuration)
        outputBitRate = intent.getIntExtra("bitrate", outputBitRate)
        // Falls back to 1024x768 when the caller sends no size; getRecordSize later picks the
        // actual encoder size from this.
        outputSize = VideoCamera.SmartSize(
            intent.getIntExtra("width", 1024),
            intent.getIntExtra("height", 768)
        )
        // Returning true consumes every touch; only ACTION_DOWN triggers a switch, and resetCamera
        // itself rejects switches while busy or not READY.
        shift.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                recorderScope.launch(Dispatchers.Main) { resetCamera() }
            }
            true
        }
        Logger.d(TAG, "cameraId - $cameraId")
        Logger.d(TAG, "long - ${outputSize.long}")
    }

    /**
     * 录制请求：同时输出到预览和录制 Surface
     */
    fun createRecordRequest(): CaptureRequest {
        Logger.d(TAG, "create record request")
        // Targets both surfaces, which works only because initializeSession configured the session
        // with recorderSurface as well. An fps extra of 30 gives Range(30, 30), which pins
        // auto-exposure to a constant frame rate.
        return session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            Logger.d(TAG, "add record target")
            addTarget(previewSurface.holder.surface)
            addTarget(recorderSurface)
            val fps = intent.getIntExtra("fps", 30)
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(fps, fps))
        }.build()
    }

    /**
     * 切换摄像头
     */
    suspend fun resetCamera() {
        // Runs on the main thread, so this flag is enough to drop a second tap while a switch is
        // suspended in initializeSession.
        if (isResetCamera) {
            Logger.d(TAG, "camera status resetIng")
            return
        }
        if (!cameraReady || recordingState.state != RecordingState.State.READY) return
        Logger.d(TAG, "shift camera - $cameraFacing")
        isResetCamera = true
        // Flips between the two facings: BACK becomes FRONT, and anything else becomes BACK.
        cameraFacing = if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        cameraId = helper.getCameraId(this, cameraFacing)
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val previewSize = helper.getPreviewSize(cameraManager, wm, cameraId)
        previewSurface.setAspectRatio(previewSize.width, previewSize.height)
        // Start stays disabled for the whole switch, so beginStart cannot run against a half-built
        // session.
        cameraReady = false
        start.isEnabled = false
        try {
            // The old session, camera and recorder surface are released before initializeSession
            // creates replacements for the new camera id.
            session.close()
            camera.close()
            recorderSurface.release()
            initializeSession()
            cameraReady = true
            start.isEnabled = true
        } catch (error: Exception) {
            failRecording(error, "camera")
        } finally {
            // Cleared on failure as well, although failRecording has already moved the state off
            // READY.
            isResetCamera = false
        }
    }

    /**
     * 初始化相机/屏幕/录制等会话
     */
    private suspend fun initializeSession() {
        // Camera state callbacks arrive on the main looper, while session callbacks and repeating
        // requests use cameraThread.
        camera =
            openCamera(cameraManager, cameraId, Handler(Looper.getMainLooper()))
        // Must exist before the session is created, because a session's output surfaces are fixed
        // when it is created.
        recorderSurface = initializeRecorderSurface()
        val targets = listOf(previewSurface.holder.surface, recorderSurface)
        session = createCaptureSession(camera, targets, cameraHandler)
        val captureRequest = session.device.createCaptureRequest(
            CameraDevice.TEMPLATE_PREVIEW
        ).apply { addTarget(previewSurface.holder.surface) }.build()
        // At first only preview frames flow; recording later switches to createRecordRequest on
        // the same session without reconfiguring it.
        session.setRepeatingRequest(captureRequest, null, cameraHandler)
    }

    /**
     * 初始化录制界面，录制失败时尽早释放输入 Surface 和录制器占用的资源。
     */
    private fun initializeRecorderSurface(): Surface {
        Logger.d(TAG, "create recorder surface")
        // Prepares a throwaway recorder against the persistent surface so the surface is
        // configured before it becomes a session output. The temporary file is deleted and the
        // recorder released in every case, and the surface is released only when preparation
        // fails.
        val surface = MediaCodec.createPersistentInputSurface()
        val videoFile = FileUtil.generateVideoFile(this)
        var tempRecorder: MediaRecorder? = null
        try {
            tempRecorder = createRecorder(surface, videoFile.absolutePath)
            tempRecorder.prepare()
        } catch (error: Exception) {
            surface.release()
            throw error
        } finally {
            tempRecorder?.release()
            videoFile.delete()
        }
        return surface
    }

    /**
     * Returns the launched Job; every guard exits quietly, so repeated surface callbacks or a
     * pending switch do not reopen the camera.
     */
    private fun initializeCamera() = recorderScope.launch(Dispatchers.Main) {
        if (cameraInitializing || cameraReady || isResetCamera ||
            recordingState.state != RecordingState.State.READY
        ) return@launch

        cameraInitializing = true
        start.isEnabled = false

        try {
            initializeSession()
        } catch (error: Exception) {
            failRecording(error, "camera")
            return@launch
        } finally {
            cameraInitializing = false
        }

        // The state can change while initializeSession suspends, for example when onPause cancels
        // it, so the camera is closed instead of being marked ready.
        if (recordingState.state != RecordingState.State.READY || isFinishing) {
            closeCamera()
            return@launch
        }

        cameraReady = true
        start.isEnabled = true

        // beginStart succeeds once per recording, and controls are disabled before the coroutine
        // launches, so rapid taps cannot start twice.
        start.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN &&
                cameraReady &&
                !isResetCamera &&
                recordingState.beginStart()
            ) {
                disableControls()
                recorderScope.launch { startRecordingLocked() }
            }
            true
        }

        stop.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) requestStop()
            true
        }
    }

    private fun disableControls() {
        start.isEnabled = false
        stop.isEnabled = false
        shift.isEnabled = false
    }

    /**
     * beginStop lets only the first caller through, whether the stop button, a chronometer tick or
     * onPause.
     */
    private fun requestStop() {
        if (!recordingState.beginStop()) return
        disableControls()
        stopChronometer()
        recorderScope.launch {
            recorderMutex.withLock {
                try {
                    // Pads short recordings: a stop 1,200 ms after start waits another 1,800 ms
                    // before stopping.
                    val elapsedMillis = SystemClock.elapsedRealtime() - recordingStartMillis
                    if (elapsedMillis < MIN_REQUIRED_RECORDING_TIME_MILLIS) {
                        delay(MIN_REQUIRED_RECORDING_TIME_MILLIS - elapsedMillis)
                    }

                    val recordingFileName = withContext(Dispatchers.IO) {
                        stopRecordingAndValidate()
                    }

                    closeCamera()

                    // If succeed() returns false, another path has taken over the state, so no OK
                    // result is set and the activity is not finished here.
                    if (recordingState.succeed()) {
                        outputFileName = recordingFileName
                        Logger.d(
                            TAG,
                            "recording completed: $recordingFileName, size=${
                                File(recordingFileName).length()
                            }"
                        )
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra("path", recordingFileName)
                        )
                        finish()
                    }
                } catch (error: Exception) {
                    failRecording(error, "stop")
                }
            }
        }
    }

    /**
     * The flag is set before release, so a re-entrant or later call skips it; the error listener
     * is cleared first so release cannot report back.
     */
    fun releaseRecorder() {
        if (::recorder.isInitialized && !recorderReleased) {
            recorderReleased = true
            recorder.setOnErrorListener(null)
            recorder.release()
        }
    }

    /**
     * 关闭 Session 和相机
     */
    private fun closeCamera() {
        // Each close has its own try, so a failing session close still lets the camera close.
        cameraReady = false
        try {
            if (::session.isInitialized) {
                session.close()
            }
        } catch (error: Exception) {
            Logger.e(TAG, error)
        }
        try {
            if (::camera.isInitialized) {
                camera.close()
            }
        } catch (error: Exception) {
            Logger.e(TAG, error)
        }
    }

    /**
     * 一次录制只能进入一次失败流程，避免重复释放和重复回传。
     */
    fun failRecording(error: Exception, stage: String) {
        if (!recordingState.fail()) return
        Logger.e(TAG, error)
        pendingFailure = error to stage
        recorderScope.launch(Dispatchers.Main) {
            disableControls()
            stopChronometer()
            returnFailure(finishActivity = false)
            recorderMutex.withLock {
                try {
                    withContext(Dispatchers.IO) {
                        releaseRecorderAfterFailure()
                    }
                } catch (cleanupError: Exception) {
                    Logger.e(TAG, cleanupError)
                }
                closeCamera()
                if (::outputFileName.isInitialized) {
                    File(outputFileName).delete()
                }
                returnFailure(finishActivity = true)
            }
        }
    }

    private fun returnFailure(finishActivity: Boolean) {
        // Does nothing when no failure is pending; a null message falls back to a generic text.
        val (error, stage) = pendingFailure ?: return
        setResult(
            Activity.RESULT_CANCELED,
            Intent()
                .putExtra("exception", error.message ?: "Video recording failed")
                .putExtra("mediaErrorCode", "MEDIA_RECORD_FAILED")
                .putExtra("mediaErrorStage", stage)
        )
        if (finishActivity) finish()
    }

    /**
     * 打开相机
     */
    @SuppressLint("MissingPermission")
    private suspend fun openCamera(
        cameraManager: CameraManager, cameraId: String, handler: Handler? = null
    ): CameraDevice = suspendCancellableCoroutine { cont ->
        cameraManager.openCamera(
            cameraId, CameraOpenStateCallback(cont, this@VideoRecorderActivity, cameraId), handler
        )
    }

    /**
     * 设置录像
     */
    fun createRecorder(surface: Surface, videoFile: String): MediaRecorder {
        // Setters follow MediaRecorder's required order: sources before output format, and format
        // before the file, encoders and size. On any error the recorder is released and the error
        // rethrown.
        @Suppress("DEPRECATION") val recorder = MediaRecorder()
        try {
            Logger.d(TAG, "create recorder")
            recorder.setOrientationHint(
                if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) getBackOrientationHint()
                else getFrontOrientationHint()
            )
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setOutputFile(videoFile)
            recorder.setVideoEncodingBitRate(outputBitRate)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            val recorderVideoSize = helper.getRecordSize(cameraManager, cameraId, outputSize)
            recorder.setVideoSize(recorderVideoSize.width, recorderVideoSize.height)
            Logger.d(TAG, "video size ${recorderVideoSize.width} ${recorderVideoSize.height}")
            recorder.setVideoFrameRate(intent.getIntExtra("fps", 30))
            recorder.setInputSurface(surface)
            Logger.d(TAG, "create recorder success")
        } catch (error: Exception) {
            recorder.release()
            throw error
        }
        return recorder
    }

    /**
     * 创建 Session 连接
     */
    private suspend fun createCaptureSession(
        device: CameraDevice, targets: List<Surface>, handler: Handler? = null
    ): CameraCaptureSession = suspendCancellableCoroutine { cont ->
        device.createCaptureSession(
            targets, CaptureSessionStateCallback(cont, device), handler
        )
    }

    /**
     * 录制图标
     */
    fun startChronometer() {
        Logger.d(TAG, "start chronometer")
        // Elapsed time is measured from here, not from recordingStartMillis, so the displayed time
        // and the duration limit start at this call.
        val currentTime = SystemClock.elapsedRealtime()
        shift.visibility = View.INVISIBLE
        start.visibility = View.INVISIBLE
        stop.visibility = View.VISIBLE
        stop.isEnabled = true
        chronometer.visibility = View.VISIBLE
        chronometer.setOnChronometerTickListener {
            val elapsedTime = (SystemClock.elapsedRealtime() - currentTime) / 1000
            // Blinks the indicator, which shows on even seconds; 125 elapsed seconds renders
            // "02:05".
            if (elapsedTime % 2 == 0L) {
                chronometerImage.visibility = View.VISIBLE
            } else {
                chronometerImage.visibility = View.INVISIBLE
            }
            chronometer.text = "${
                String.format("%02d", elapsedTime / 60)
            }:${
                String.format("%02d", (elapsedTime % 60))
            }"
            // Ticks keep calling requestStop after the limit, but only the first call passes
            // beginStop.
            if (elapsedTime >= outputDuration) {
                requestStop()
            }
        }
        chronometer.start()
        Logger.d(TAG, "start chronometer success")
    }

    /**
     * 结束录制
     */
    private fun stopChronometer() {
        Logger.d(TAG, "stop chronometer")
        chronometer.stop()
        chronometer.visibility = View.INVISIBLE
        chronometerImage.visibility = View.INVISIBLE
        // Start is hidden too, so the same activity never records a second time.
        start.visibility = View.INVISIBLE
        stop.visibility = View.INVISIBLE
        shift.visibility = View.INVISIBLE
        Logger.d(TAG, "stop chronometer success")
    }

    override fun onPause() {
        super.onPause()
        when (recordingState.state) {
            // RECORDING is stopped normally, STARTING counts as a failure, READY cancels and
            // leaves, and every other state is left to its own cleanup.
            RecordingState.State.RECORDING -> requestStop()
            RecordingState.State.STARTING -> failRecording(
                IllegalStateException("Recording interrupted while starting"),
                "start"
            )

            RecordingState.State.READY -> {
                recordingState.cancel()
                closeCamera()
                finish()
            }

            else -> Unit
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Does anything only when cancel() takes effect; the result is CANCELED with no extras and
        // any partial file is deleted.
        if (recordingState.cancel()) {
            disableControls()
            stopChronometer()
            recorderScope.launch {
                recorderMutex.withLock {
                    try {
                        withContext(Dispatchers.IO) {
                            releaseRecorderOnBackPressed()
                        }
                    } catch (error: Exception) {
                        Logger.e(TAG, error)
                    } finally {
                        closeCamera()
                        if (::outputFileName.isInitialized) {
                            File(outputFileName).delete()
                        }
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * 回收相机资源
     */
    override fun onDestroy() {
        // Cancels the state before cleanup, and returnFailure sets a failure result if one is
        // still pending before the activity goes away.
        recordingState.cancel()
        returnFailure(finishActivity = false)
        super.onDestroy()
        orientationListener?.disable()
        // With Main.immediate, the launch runs at once until its first suspension; cameraThread
        // quits only after the camera is closed, and the file is kept only for a SUCCEEDED
        // recording.
        recorderScope.launch {
            recorderMutex.withLock {
                try {
                    withContext(Dispatchers.IO) {
                        releaseRecorderOnDestroy()
                    }
                } catch (error: Exception) {
                    Logger.e(TAG, error)
                } finally {
                    closeCamera()
                    cameraThread.quitSafely()
                    if (::recorderSurface.isInitialized) {
                        recorderSurface.release()
                    }
                    if (recordingState.state != RecordingState.State.SUCCEEDED &&
                        ::outputFileName.isInitialized
                    ) {
                        File(outputFileName).delete()
                    }
                    // Cancelling from inside its own child ends the scope after all other cleanup
                    // is done.
                    recorderScope.cancel()
                }
            }
        }
    }

    private fun getBackOrientationHint(): Int {
        // Exact values only: back camera at 90 gives 0 and 180 gives 270, while any other angle
        // falls back to 90.
        return when (orientation) {
            OrientationEventListener.ORIENTATION_UNKNOWN, 0 -> 90
            90 -> 0
            180 -> 270
            270 -> 180
            else -> 90
        }
    }

    private fun getFrontOrientationHint(): Int {
        // Front camera table: 180 gives 90 and 270 gives 180, while unknown and unlisted angles
        // fall back to 270.
        return when (orientation) {
            OrientationEventListener.ORIENTATION_UNKNOWN, 0 -> 270
            90 -> 0
            180 -> 90
            270 -> 180
            else -> 270
        }
    }

    companion object {
        private const val TAG = "media"
        /**
         * requestStop pads any stop that comes sooner than this many milliseconds after the start.
         */
        private const val MIN_REQUIRED_RECORDING_TIME_MILLIS = 3_000L
    }
}
