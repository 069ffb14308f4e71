/*
 * Shows a swipeable set of media pages, where pictures are zoomable views and videos show a still
 * with a centred play button. Pressing play lays a player view over that page and starts the
 * adapter's single player. Any existing player is released first, so at most one page plays at a
 * time. The player, its view and its listener are shared across all pages. Playback stops when any
 * page is destroyed, when a video ends, or when releasePlayer is called from outside.
 */
package com.tallevik.media.viewer

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.tallevik.R
import com.tallevik.logger.Logger
import com.tallevik.media.picker.loader.ImageLoader
import com.tallevik.media.picker.model.Image
import com.tallevik.util.FileUtil

class MediaPagerAdapter(private val images: ArrayList<Image>) : PagerAdapter() {
    /**
     * Set when play is pressed and cleared together by releasePlayer.
     */
    private var player: SimpleExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    /**
     * Kept so releasePlayer can detach it from the player.
     */
    private var listener: PlayerListener? = null

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = images[position]
        // The mime type picks the page kind; the returned view is also the key that
        // isViewFromObject compares against.
        return if (FileUtil.isVideoFormat(image.mime))
            getVideoView(container, image)
        else
            getImageView(container, image)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Any page's removal stops whatever is playing, not only the page that holds the player.
        releasePlayer()
        container.removeView(obj as View)
    }

    private fun getVideoView(container: ViewGroup, video: Image): FrameLayout {
        val frameLayout = FrameLayout(container.context)
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val photoView = PhotoView(container.context)
        val imageLoader = ImageLoader()
        // The video item is loaded into a PhotoView that fills the page behind the play button.
        imageLoader.loadImage(video, photoView)
        frameLayout.addView(photoView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // A 200 by 200 pixel button, centred on the page.
        val params = FrameLayout.LayoutParams(200, 200)
        params.gravity = Gravity.CENTER
        val imageButton = ImageButton(container.context)
        imageButton.scaleType = ImageView.ScaleType.FIT_CENTER
        imageButton.setBackgroundColor(Color.TRANSPARENT)
        imageButton.setImageResource(R.drawable.play)
        imageButton.layoutParams = params
        imageButton.setOnClickListener {
            // A player still on another page is released first, which puts that page back to its
            // play button. The view must exist before initializePlayer, which binds the new player
            // to it.
            releasePlayer()
            playerView = StyledPlayerView(container.context)
            playerView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            initializePlayer(container.context, video)
            // Added after the button, so the player view is drawn above it and covers it until
            // releasePlayer removes it.
            frameLayout.addView(playerView)
        }

        frameLayout.addView(imageButton)
        // Each page adds itself to the container, as the PagerAdapter contract leaves this to
        // instantiateItem.
        container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return frameLayout
    }

    private fun getImageView(container: ViewGroup, image: Image): PhotoView {
        val photoView = PhotoView(container.context)
        val imageLoader = ImageLoader()
        imageLoader.loadImage(image, photoView)
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return photoView
    }

    private fun initializePlayer(context: Context, video: Image) {
        // A player is built only when none exists. Since the click handler always releases first,
        // this branch runs on every play press.
        if (player == null) {
            val renderersFactory = DefaultRenderersFactory(context.applicationContext)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            val trackSelector = DefaultTrackSelector(context)
            val dataSourceFactory = DefaultDataSourceFactory(context)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory).setAdViewProvider(playerView)

            player = SimpleExoPlayer.Builder(context, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(trackSelector).build()

            listener = PlayerListener(this)
            player?.addListener(listener!!)
            // With playWhenReady set, playback begins by itself once prepare has made the player
            // ready.
            player?.playWhenReady = true
            playerView?.player = player
        }
        // Replaces any previous media item with this video's content URI and prepares the player
        // for it.
        player?.setMediaItem(MediaItem.fromUri(video.uri))
        player?.prepare()
    }

    fun releasePlayer() {
        // Works with nothing playing, as each step tolerates a null player and view, so
        // destroyItem can call it at any time.
        if (listener != null) {
            player?.removeListener(listener!!)
        }
        player?.release()
        player = null
        playerView?.onPause()
        // Taking the view out of its page uncovers that page's play button again.
        val parentLayout = playerView?.parent as ViewGroup?
        parentLayout?.removeView(playerView)
        playerView = null
    }

    /**
     * Holds the adapter so that reaching the end of a video releases the player and returns the
     * page to its play button.
     */
    private class PlayerListener(val adapter: MediaPagerAdapter) : Player.Listener {
        override fun onPlayerError(error: ExoPlaybackException) {
            Logger.e(TAG, error)
        }

        override fun onPlaybackStateChanged(state: Int) {
            Logger.d(TAG, "playback state $state")
            if (state == Player.STATE_ENDED) {
                adapter.releasePlayer()
            }
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages are matched by identity with the view returned from instantiateItem.
        return view === obj
    }

    companion object {
        private const val TAG = "player"
    }
}
