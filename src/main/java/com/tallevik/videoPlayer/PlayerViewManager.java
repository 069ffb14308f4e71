/*
 * Exposes PlayerView to React Native as RCTVideoPlayerView and maps six command names to ids that
 * receiveCommand turns into PlayerView calls. play and capture read a map at args[0], and
 * ptzOperation reads a plain integer there. Unknown ids throw IllegalArgumentException.
 */
package com.tallevik.videoPlayer;

import android.util.Log;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

import javax.annotation.Nullable;

public class PlayerViewManager extends SimpleViewManager<PlayerView> {
  /**
   * destroy2 maps to PlayerView.mask, which tears down the player but keeps the view's type and
   * children.
   */
  public static final int COMMAND_PLAY = 1;
  public static final int COMMAND_DESTROY = 2;
  public static final int COMMAND_FULLSCREEN = 3;
  public static final int COMMAND_CAPTURE = 4;
  public static final int COMMAND_DESTROY2 = 5;
  public static final int COMMAND_PTZOPERATION = 6;

  @Override
  public String getName() {
    return "RCTVideoPlayerView";
  }

  @Override
  protected PlayerView createViewInstance(ThemedReactContext reactContext) {
    return new PlayerView(reactContext);
  }

  @Nullable @Override
  public Map<String, Integer> getCommandsMap() {
    Log.d("React", " View manager getCommandsMap:");
    return MapBuilder.of("play", COMMAND_PLAY,
      "destroy", COMMAND_DESTROY,
      "fullScreen", COMMAND_FULLSCREEN,
      "capture", COMMAND_CAPTURE,
      "destroy2", COMMAND_DESTROY2,
      "ptzOperation", COMMAND_PTZOPERATION);
  }

  @Override
  public void receiveCommand(PlayerView root, int commandId, @Nullable ReadableArray args) {
    // Both are asserted non-null. For play and capture, args[0] must be a map.
    Assertions.assertNotNull(root);
    Assertions.assertNotNull(args);
    switch (commandId) {
      case COMMAND_PLAY:
        root.play(args.getMap(0));
        return;
      case COMMAND_DESTROY:
        root.destroy();
        return;
      case COMMAND_FULLSCREEN:
        root.fullScreen();
        return;
      case COMMAND_CAPTURE:
        root.capture(args.getMap(0).getString("fileName"),
          args.getMap(0).getString("storeName"),
          args.getMap(0).getString("cameraName"));
        return;
      case COMMAND_DESTROY2:
        root.mask();
        return;
      case COMMAND_PTZOPERATION:
        // args[0] is a bare integer PTZ code, as defined in DramerioPlayer.
        root.ptzOperation(args.getInt(0));
        return;
      default:
        throw new IllegalArgumentException(String.format(
          "Unsupported command %d received by %s.",
          commandId,
          getClass().getSimpleName())
        );
    }
  }
}
