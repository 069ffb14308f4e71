/*
 * A React Native module whose open method sends a Base64-encoded file path to one of three
 * viewers, chosen by extension. Listed video extensions go to the TBS video player. Extensions
 * that TbsReaderView supports go to TbsWebViewActivity. Any other file is offered to outside apps
 * through an ACTION_VIEW intent typed by its MIME type. Each route resolves the promise with "ok"
 * once the launch succeeds, or rejects it with an error code.
 */
package com.tallevik.tbs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallevik.mediapicker.MediaPickerModule;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.sdk.TbsVideo;

public class TbsWebViewModule extends ReactContextBaseJavaModule {
    private final String TAG = "TalleVikTbsWebView";

    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_FAILED_TO_VIEW_FILE = "E_FAILED_TO_VIEW_FILE";

    /**
     * Compared case-sensitively with the extension, so "MP4" is not treated as video.
     */
    private String[] VIDEO_EXT = { "mp4", "avi", "rmvb", "flv", "mov", "mpg",
            "mpeg", "rm", "wmv", "mkv" };

    public TbsWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void open(final String path, final Promise promise) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        // path arrives Base64-encoded; the decoded form is the file's path.
        String decodedPath = new String(Base64.decode(path, Base64.DEFAULT));
        // The text after the last dot: "a/b/clip.mp4" gives "mp4". With no dot, lastIndexOf
        // returns -1 and the whole path comes back.
        String extension = decodedPath.substring(decodedPath.lastIndexOf(".") + 1);

        // The loop does not stop at the first match; any match sets the flag.
        Boolean isVideo = false;
        for (int i = 0; i < VIDEO_EXT.length; i++) {
            if (VIDEO_EXT[i].equals(extension)) {
                isVideo = true;
            }
        }

        if (isVideo) {
            startPlay(decodedPath, promise);
        } else if ("".equals(extension) || !TbsReaderView.isSupportExt(getReactApplicationContext(), extension)) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // Without a known MIME type no intent can be typed, so the call is rejected with
            // MIME_TYPE_ERROR.
            if (mimeType == null || "".equals(mimeType)) {
                promise.reject("MIME_TYPE_ERROR", "该文件不支持预览");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(MediaPickerModule.uriFromFilePath(getCurrentActivity(), decodedPath), mimeType);
            // The new-task flag and the read and write URI grants let the receiving app open the
            // URI built by uriFromFilePath.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                getCurrentActivity().startActivity(intent);
                promise.resolve("ok");
            } catch (ActivityNotFoundException e) {
                // Raised when no installed app handles this MIME type.
                promise.reject(E_FAILED_TO_VIEW_FILE, e);
            }

        } else {
            try{
                Intent intent = new Intent(currentActivity, TbsWebViewActivity.class);

                intent.putExtra("path", decodedPath);
                intent.putExtra("extension", extension);
                currentActivity.startActivity(intent);
                promise.resolve("ok");
            }catch(Exception e){
                promise.reject(E_FAILED_TO_VIEW_FILE, e);
            }
        }
    }

    private void startPlay(String path, Promise promise) {
        // When the TBS player is unavailable, nothing is played and the call is rejected.
        if (TbsVideo.canUseTbsPlayer(getReactApplicationContext())) {
            // 腾讯视频播放器播放视频文件
            TbsVideo.openVideo(getReactApplicationContext(), path);
            promise.resolve("ok");
        } else {
            promise.reject(E_FAILED_TO_VIEW_FILE, "TBS video player is unavailable");
        }
    }

    @Override
    public String getName() {
        return "TbsWebViewModule";
    }
}
