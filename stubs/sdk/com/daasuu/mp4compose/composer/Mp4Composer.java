// Stand-in for Mp4Composer (com.daasuu.mp4compose), which is not served and transcodes through the
// phone's MediaCodec and GLES, which a JVM lacks. No codec runs here: start() copies the source
// video to the destination on a thread of its own and reports to the listener as the library does.
package com.daasuu.mp4compose.composer;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.VideoFormatMimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Mp4Composer {
    public interface Listener {
        void onProgress(double progress);

        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private Listener listener;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer size(int width, int height) {
        return this;
    }

    public Mp4Composer fillMode(FillMode fillMode) {
        return this;
    }

    public Mp4Composer videoFormatMimeType(VideoFormatMimeType type) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(() -> {
            try {
                File src = new File(srcPath);
                if (!src.isFile()) throw new FileNotFoundException(srcPath);
                Files.copy(src.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                listener.onProgress(1);
                listener.onCompleted();
            } catch (IOException e) {
                listener.onFailed(e);
            }
        }).start();
        return this;
    }
}
