/*
 * Starts a background scan of device media. The type string picks images, video or both, and an
 * ImageFileLoaderRunnable is queued on a lazily created single-thread executor, so scans run one
 * at a time and report to the listener on that worker thread.
 */
package com.tallevik.media.picker.loader

import android.content.Context

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImageFileLoader {

        private var executor: ExecutorService? = null

        fun loadDeviceImages(
            context: Context,
            listener: ImageFileLoaderListener,
            type: String
        ) {
            // "*" gives images plus video, "video" gives video only, and any other value gives
            // images only.
            val includeVideo = "*" == type || "video" == type
            val onlyVideo = "video" == type
            getExecutorService().execute(
                ImageFileLoaderRunnable(
                    context,
                    true,
                    onlyVideo,
                    includeVideo,
                    true,
                    null,
                    listener
                )
            )
        }

        fun abortLoadImages() {
            // shutdown lets a scan that is already queued finish but accepts no new one; clearing
            // the field makes the next load create a fresh executor.
            executor?.shutdown()
            executor = null
        }

        private fun getExecutorService(): ExecutorService {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor()
            }
            return executor!!
        }

}
