/*
 * Opens a local file in whichever installed app handles its type, with the type taken from the
 * file extension. A promise reports whether a viewer could be started.
 */
package com.tallevik.docviewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallevik.mediapicker.MediaPickerModule;

public class DocViewModule extends ReactContextBaseJavaModule {

    public DocViewModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void open(String filePath, Promise promise) {
        // Takes the text after the last dot, so "docs/report.pdf" gives "pdf". A path with no dot
        // is looked up as a whole.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension); //获取MimeType
        if (mimeType == null || "".equals(mimeType)) {
            promise.reject("MIME_TYPE_ERROR","该文件不支持预览");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(MediaPickerModule.uriFromFilePath(getCurrentActivity(),filePath), mimeType);//intent.setData与intent.setType相互覆盖
            // setFlags replaces every flag, so it must come before addFlags. Otherwise the URI
            // grants that let the viewer app read and write the file would be wiped.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getCurrentActivity().startActivity(intent);
                promise.resolve("ok");
            } catch (ActivityNotFoundException e) {
                promise.reject("MIME_TYPE_ERROR","该文件不支持预览", e);
            }
        }

    }

    @Override
    public String getName() {
        return "DocViewModule";
    }
}
