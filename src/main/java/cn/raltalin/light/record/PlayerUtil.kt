/*
 * Plays one audio file at a time. Each play releases any earlier player and builds a new one. On
 * completion it emits record-stop-play, frees the player and clears the field.
 */
package cn.raltalin.light.record

import android.content.Context
import android.media.MediaPlayer
import cn.raltalin.light.util.event.EventSender
import com.facebook.react.bridge.Arguments
import java.io.IOException

class PlayerUtil {
  private var player: MediaPlayer? = null

  @Throws(IOException::class)
  fun play(context: Context, file: String) {
    if (player != null && player != null) {
      player!!.release()
    }
    player = MediaPlayer()
    player!!.setDataSource(file)
    player?.setOnPreparedListener { mediaPlayer ->
      mediaPlayer.start()
    }
    player?.setOnCompletionListener { mediaPlayer ->
      EventSender.emit(context, "record-stop-play", Arguments.createMap())
      mediaPlayer.stop()
      mediaPlayer.release()
      player = null
    }
    // Returns at once; playback begins in the prepared listener above.
    player?.prepareAsync()
  }

  fun stop() {
    if (player === null) return
    if (player != null) {
      player!!.release()
    }
    player = null
  }
}
