/*
 * Builds a React Native zoomable image view on top of PhotoView, turns raw touches into edge-page
 * and swipe-down gestures, and sends them to JS as direct events together with scale and edge
 * state. Each view instance keeps its own gesture state, while the manager keeps three weak maps
 * keyed by view: decode mode, last source uri and the in-flight Fresco request. Setting the source
 * stores the uri and loads it, and setting fullResolution reloads that stored uri, so the two
 * props may arrive in any order. Loading picks either a decoded-bitmap path or a raw-bytes path,
 * and each new load closes the previous request for that view.
 */
package cn.raltalin.light.imagepreview

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferInputStream
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.github.chrisbanes.photoview.PhotoView
import java.util.WeakHashMap

/**
 * PhotoZoomView Native 组件
 *
 * 基于 PhotoView 实现原生图片缩放
 *
 * 支持功能：
 * - 双指捏合缩放（最大 5 倍）
 * - 双击缩放（中间缩放级别为 2.5 倍）
 * - 拖动平移
 * - 边缘状态检测
 * - 边缘翻页手势与下滑关闭手势检测
 */
class PhotoZoomViewManager : SimpleViewManager<PhotoView>() {

    /**
     * Thresholds are in pixels and are shared by the touch handler and by the edge event, so both
     * judge edges the same way.
     */
    companion object {
        const val NAME = "PhotoZoomView"

        // 边界容差（像素）
        private const val EDGE_TOLERANCE = 1f

        // 方向锁定阈值
        private const val DIRECTION_LOCK_THRESHOLD = 10f

        // 下滑关闭阈值 (px)
        private const val SWIPE_DOWN_THRESHOLD = 230f
    }

    override fun getName(): String = NAME

    // 每个视图是否使用全分辨率解码模式
    private val fullResolution = WeakHashMap<PhotoView, Boolean>()
    // 保存每个视图最近一次 source 的 uri，以便 fullResolution 变化时重新加载
    private val pendingUri = WeakHashMap<PhotoView, String>()
    // 每个视图正在进行的加载；新的加载开始时取消旧的，以免旧结果覆盖新图
    private val requests = WeakHashMap<PhotoView, DataSource<*>>()

    /**
     * Each call returns an anonymous PhotoView subclass with its own velocity tracker and gesture
     * fields, then sets the zoom limits and the listeners that forward taps and edge state to JS.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): PhotoView {
        return object : PhotoView(reactContext) {
            /**
             * One tracker per view, reused across gestures because ACTION_DOWN clears it.
             */
            private val velocityTracker: VelocityTracker = VelocityTracker.obtain()
            private var initialTouchX = 0f
            private var initialTouchY = 0f
            /**
             * Decided once per gesture, after the finger moves more than 10 px, and kept until the
             * finger lifts or the gesture is cancelled.
             */
            private var gestureDirection = GestureDirection.NONE
            private var isEdgePanning = false
            private var edgePanStartX = 0f

            /**
             * Detection runs before super so it sees every event, including ones PhotoView
             * consumes; the return value is PhotoView's own, so detection never blocks its zoom or
             * pan.
             */
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                handleGestureDetection(event)
                return super.dispatchTouchEvent(event)
            }

            private fun handleGestureDetection(event: MotionEvent) {
                val view = this

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Screen coordinates are used, so deltas stay correct even while the view
                        // itself is moving.
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        gestureDirection = GestureDirection.NONE
                        isEdgePanning = false
                        velocityTracker.clear()
                        velocityTracker.addMovement(event)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        velocityTracker.addMovement(event)

                        // A second finger means a pinch, so any edge pan ends with its current
                        // velocity and the direction unlocks; the initial touch point is not
                        // reset, so once one finger remains the lock is judged again from the
                        // original down point.
                        if (event.pointerCount > 1) {
                            if (isEdgePanning) {
                                velocityTracker.computeCurrentVelocity(1000)
                                dispatchEdgePanEndEvent(reactContext, view, velocityTracker.xVelocity)
                                isEdgePanning = false
                            }
                            gestureDirection = GestureDirection.NONE
                            return
                        }

                        val deltaX = event.rawX - initialTouchX
                        val deltaY = event.rawY - initialTouchY

                        // Example: deltaX=12, deltaY=5 locks HORIZONTAL; deltaX=3, deltaY=15 locks
                        // VERTICAL_DOWN; deltaY=-15 (upward) leaves NONE, so later moves are
                        // judged again.
                        if (gestureDirection == GestureDirection.NONE && (kotlin.math.abs(deltaX) > DIRECTION_LOCK_THRESHOLD || kotlin.math.abs(deltaY) > DIRECTION_LOCK_THRESHOLD)) {
                            gestureDirection = when {
                                kotlin.math.abs(deltaX) > kotlin.math.abs(deltaY) -> GestureDirection.HORIZONTAL
                                deltaY > 0 -> GestureDirection.VERTICAL_DOWN
                                else -> GestureDirection.NONE
                            }
                        }

                        when (gestureDirection) {
                            GestureDirection.HORIZONTAL -> {
                                // With no drawable there is no display rect, and the move is
                                // ignored.
                                val rect = getDisplayRect() ?: return
                                val viewWidth = width.toFloat()
                                val imageWidth = rect.width()

                                // An image no wider than the view (plus 1 px) counts as touching
                                // both edges; otherwise, for a 1080 px view, a left of -0.5 still
                                // counts as the left edge.
                                val atLeftEdge = if (imageWidth <= viewWidth + EDGE_TOLERANCE) true else (rect.left >= -EDGE_TOLERANCE)
                                val atRightEdge = if (imageWidth <= viewWidth + EDGE_TOLERANCE) true else (rect.right <= viewWidth + EDGE_TOLERANCE)

                                // Once started, the offset is measured from where the pan began
                                // rather than from the first touch, so JS gets 0 first and then
                                // follows the finger.
                                if (isEdgePanning) {
                                    // 已经在翻页中，跟手传递偏移量
                                    val offset = event.rawX - edgePanStartX
                                    dispatchEdgePanEvent(reactContext, view, offset)
                                } else if ((atLeftEdge && deltaX > DIRECTION_LOCK_THRESHOLD) || (atRightEdge && deltaX < -DIRECTION_LOCK_THRESHOLD)) {
                                    // 触发条件满足，开始翻页手势
                                    isEdgePanning = true
                                    // Starting needs a drag away from the touched edge: rightward
                                    // past 10 px at the left edge, or leftward at the right edge;
                                    // with a fitting image, deltaX=11 starts at once.
                                    edgePanStartX = event.rawX
                                    dispatchEdgePanEvent(reactContext, view, 0f)
                                }
                            }
                            else -> {}
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        velocityTracker.addMovement(event)

                        // computeCurrentVelocity(1000) gives pixels per second, which is sent with
                        // the end event.
                        if (isEdgePanning) {
                            velocityTracker.computeCurrentVelocity(1000)
                            dispatchEdgePanEndEvent(reactContext, view, velocityTracker.xVelocity)
                            isEdgePanning = false
                        } else if (gestureDirection == GestureDirection.VERTICAL_DOWN && event.actionMasked == MotionEvent.ACTION_UP) {
                            // 竖向下滑检测：当缩放比例不超过 1.05 且滑动距离超过阈值时
                            val scale = getScale()
                            val deltaY = event.rawY - initialTouchY
                            // Only a real ACTION_UP can close, not a cancel; for example, scale
                            // 1.0 with a 250 px drag down passes, but a 200 px drag or a scale of
                            // 1.2 does not.
                            if (scale <= 1.05f && deltaY > SWIPE_DOWN_THRESHOLD) {
                                // 进一步确认：图片高度已完全适配容器
                                val rect = getDisplayRect()
                                // A missing rect counts as height 0, so it passes the fit check
                                // below.
                                val imageHeight = rect?.height() ?: 0f
                                val viewHeight = height.toFloat()

                                // 如果图片高度小于等于容器高度，则允许关闭
                                if (imageHeight <= viewHeight + EDGE_TOLERANCE) {
                                    dispatchSwipeDownEvent(reactContext, view)
                                }
                            }
                        }

                        // Cleared on every up or cancel so the next gesture starts unlocked.
                        gestureDirection = GestureDirection.NONE
                    }
                }
            }
        }.also { photoView ->
            photoView.maximumScale = 5f
            // Double tap steps through this middle level up to the maximum of 5.
            photoView.mediumScale = 2.5f

            // 监听单击事件
            photoView.setOnViewTapListener { _, _, _ ->
                reactContext.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(photoView.id, "onTap", Arguments.createMap())
            }

            // 监听矩阵变化，用于边缘状态更新
            photoView.setOnMatrixChangeListener {
                // Fires on every pan or zoom transform, so JS always has the current edge flags.
                dispatchEdgeEvent(reactContext, photoView, it)
            }

            // 监听缩放变化，用于更新边缘状态
            photoView.setOnScaleChangeListener { _, _, _ ->
                val displayRect = photoView.getDisplayRect()
                if (displayRect != null) {
                    dispatchEdgeEvent(reactContext, photoView, displayRect)
                }
            }
        }
    }

    /**
     * Sends the current scale and edge flags as onEdge, using the same fit-or-within-1-px rule as
     * the touch handler; an image that fits reports both edges true.
     */
    private fun dispatchEdgeEvent(context: ThemedReactContext, view: PhotoView, rect: android.graphics.RectF) {
        val containerWidth = view.getWidth().toFloat()
        val scale = view.scale.toDouble()

        val imageWidth = rect.width()
        val atLeftEdge: Boolean
        val atRightEdge: Boolean

        if (imageWidth <= containerWidth + EDGE_TOLERANCE) {
            atLeftEdge = true
            atRightEdge = true
        } else {
            atLeftEdge = rect.left >= -EDGE_TOLERANCE
            atRightEdge = rect.right <= containerWidth + EDGE_TOLERANCE
        }

        val event = Arguments.createMap().apply {
            putDouble("scale", scale)
            putBoolean("atLeft", atLeftEdge)
            putBoolean("atRight", atRightEdge)
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onEdge", event)
    }

    /**
     * The offset in pixels is sent as a double, since the event map stores floats as doubles.
     */
    internal fun dispatchEdgePanEvent(context: ThemedReactContext, view: View, offset: Float) {
        val event = Arguments.createMap().apply {
            putDouble("offset", offset.toDouble())
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onEdgePan", event)
    }

    /**
     * Velocity is in pixels per second; positive means moving right.
     */
    internal fun dispatchEdgePanEndEvent(context: ThemedReactContext, view: View, velocity: Float) {
        val event = Arguments.createMap().apply {
            putDouble("velocity", velocity.toDouble())
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onEdgePanEnd", event)
    }

    internal fun dispatchSwipeDownEvent(context: ThemedReactContext, view: View) {
        val event = Arguments.createMap()
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onNativeSwipeDown", event)
    }

    /**
     * Each event name used with receiveEvent must be listed here to reach a JS prop of the same
     * name.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.builder<String, Any>()
            .put("onTap", MapBuilder.of("registrationName", "onTap"))
            .put("onEdge", MapBuilder.of("registrationName", "onEdge"))
            .put("onEdgePan", MapBuilder.of("registrationName", "onEdgePan"))
            .put("onEdgePanEnd", MapBuilder.of("registrationName", "onEdgePanEnd"))
            .put("onNativeSwipeDown", MapBuilder.of("registrationName", "onNativeSwipeDown"))
            .build()
    }

    @ReactProp(name = "resetZoomKey")
    fun setResetZoomKey(view: PhotoView, key: Int) {
        // Zero is skipped so the initial prop value does no reset; each new nonzero key animates
        // back to scale 1.
        if (key == 0) return
        view.setScale(1f, true)
    }

    /**
     * 启用全分辨率解码。
     *
     * 默认 false：使用 Fresco 解码后的 Bitmap。
     *
     * 设为 true：通过 Fresco fetchEncodedImage 拿到原始字节数据，
     * 再用 BitmapFactory 自行解码。
     */
    @ReactProp(name = "fullResolution")
    fun setFullResolution(view: PhotoView, value: Boolean) {
        // Stored first so that loadImage below, or a later setSource, reads the new mode.
        fullResolution[view] = value
        // 如果 source 已经到达，立即（重新）触发加载
        val uri = pendingUri[view]
        // If no source has arrived yet, setSource will load later in this mode.
        if (uri != null) {
            loadImage(view, uri)
        }
    }

    @ReactProp(name = "source")
    fun setSource(view: PhotoView, source: ReadableMap?) {
        // A null map, or one without a uri, leaves the current image and the stored uri unchanged.
        if (source == null || !source.hasKey("uri")) return
        val uri = source.getString("uri") ?: return
        pendingUri[view] = uri
        loadImage(view, uri)
    }

    private fun loadImage(view: PhotoView, uri: String) {
        // The original string is kept as well, for logging in full-resolution mode.
        val parsedUri = Uri.parse(uri)
        if (fullResolution[view] == true) {
            loadFullResolution(view, parsedUri, uri)
        } else {
            loadWithFresco(view, parsedUri)
        }
    }

    /**
     * 全分辨率模式：通过 fetchEncodedImage 拿到原始字节数据，再用 BitmapFactory 解码。
     */
    private fun loadFullResolution(view: PhotoView, uri: Uri, originalUri: String) {
        // No resize options are set, so the bytes fetched are the full source.
        val request = ImageRequestBuilder.newBuilderWithSource(uri).build()
        // The new data source replaces the old one in requests, and the old one is closed so its
        // late result cannot overwrite this image; callbacks run on the UI thread executor.
        Fresco.getImagePipeline()
            .fetchEncodedImage(request, view.context)
            .also { requests.put(view, it)?.close() }
            .subscribe(object : BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
                override fun onNewResultImpl(
                    dataSource: DataSource<CloseableReference<PooledByteBuffer>>
                ) {
                    // Only the final result is decoded; intermediate results are ignored.
                    if (!dataSource.isFinished) return
                    val ref = dataSource.result ?: return
                    try {
                        val stream = PooledByteBufferInputStream(ref.get())
                        // Decoded at the source's own pixel size, with no sampling.
                        val bitmap = BitmapFactory.decodeStream(stream)
                        stream.close()
                        if (bitmap == null) return
                        Log.d("PhotoZoom", "full-res decoded: ${bitmap.width}x${bitmap.height}, config: ${bitmap.config}, uri: $originalUri")
                        // Posted so the bitmap is set on the view's message queue after this
                        // callback returns.
                        view.post { view.setImageBitmap(bitmap) }
                    } finally {
                        // The pooled buffer reference is released whether decoding succeeds,
                        // returns null or throws.
                        CloseableReference.closeSafely(ref)
                    }
                }

                // Failures are ignored, and the view keeps whatever image it already shows.
                override fun onFailureImpl(
                    dataSource: DataSource<CloseableReference<PooledByteBuffer>>
                ) {}
            }, UiThreadImmediateExecutorService.getInstance())
    }

    /**
     * 普通模式：使用 Fresco 解码后的 Bitmap，复制一份后显示，
     * 以便在释放 Fresco 引用后仍可继续使用。
     */
    private fun loadWithFresco(view: PhotoView, uri: Uri) {
        // Progressive rendering can deliver several results, and each one that is a bitmap is
        // copied and shown, unlike the full-resolution path.
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setProgressiveRenderingEnabled(true)
            .build()
        Fresco.getImagePipeline()
            .fetchDecodedImage(request, view.context)
            .also { requests.put(view, it)?.close() }
            .subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                override fun onNewResultImpl(
                    dataSource: DataSource<CloseableReference<CloseableImage>>
                ) {
                    // Unlike the full-resolution path, this does not wait for isFinished.
                    val ref = dataSource.result ?: return
                    try {
                        val closeableImage = ref.get()
                        if (closeableImage is CloseableBitmap) {
                            val underlyingBitmap = closeableImage.underlyingBitmap
                            // A mutable copy detached from Fresco's memory, so the view keeps a
                            // valid bitmap after the reference is closed below.
                            val safeBitmap = underlyingBitmap.copy(underlyingBitmap.config!!, true)
                            view.post { view.setImageBitmap(safeBitmap) }
                        }
                    } finally {
                        CloseableReference.closeSafely(ref)
                    }
                }

                override fun onFailureImpl(
                    dataSource: DataSource<CloseableReference<CloseableImage>>
                ) {}
            }, UiThreadImmediateExecutorService.getInstance())
    }
    /**
     * NONE covers both the undecided state and upward or pinch gestures, which trigger no JS
     * event.
     */
    private enum class GestureDirection {
        NONE,
        HORIZONTAL,
        VERTICAL_DOWN
    }
}
