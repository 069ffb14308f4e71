package com.tallevik.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.imagepicker.utils.RealPathUtil;
import com.tallevik.mediapicker.MediaPickerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class VideoUtilModule extends ReactContextBaseJavaModule {
    private static final String E_MAKE_FAILED = "E_MAKE_FAILED";
    public VideoUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void thumbnail(String videoURL, Promise promise) {
        String url = null;
        Uri uri = Uri.parse(videoURL);
        String scheme = uri.getScheme();
        // Only content and file URIs are accepted; content URIs are turned into a filesystem path,
        // and any other scheme is rejected before the retriever is touched.
        if("content".equals(scheme)){
            url = RealPathUtil.getRealPathFromURI(getCurrentActivity(), uri);

        }else if("file".equals(scheme)){
            url = uri.getPath();
        }else{
            promise.reject(E_MAKE_FAILED,"unsupported path");
            return;
        }
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url );//url为视频本地路径


            // OPTION_CLOSEST_SYNC at time 0 returns the key frame nearest the start instead of
            // decoding an exact frame.
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            //写入文件
            String fileName = "image-" + UUID.randomUUID().toString() + ".jpg";
            File dir = getCurrentActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES);
            File file = new File(dir,fileName);
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // compress returning false is turned into an exception so the catch below rejects with
            // E_MAKE_FAILED.
            if (!success) {
                out.close();
                throw new IOException("Error get video thumbnail :" + file.getAbsolutePath());
            }
            out.close();
            promise.resolve("file://"+file.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();

            promise.reject(E_MAKE_FAILED,"make thumbnail failed",e);
        }
    }

    @ReactMethod
    public void open(String file, final Promise promise) {
        try {
            Uri uri = MediaPickerModule.uriFromFilePath(getCurrentActivity(),file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the viewer read and write access to the URI; NEW_TASK lets it start in its
            // own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getCurrentActivity().startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            // Failing to start a viewer only shows a long toast; the promise is resolved "ok"
            // either way.
            Toast.makeText(getCurrentActivity(),"视频播放失败，可能是由于您未安装视频播放APP。",Toast.LENGTH_LONG).show();

        }
        promise.resolve("ok");
    }

    @Override
    public String getName() {
        return "VideoUtilModule";
    }
}
