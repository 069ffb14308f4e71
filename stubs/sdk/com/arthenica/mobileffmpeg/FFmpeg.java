// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which is not served and runs the native
// ffmpeg (.so) of the phone. No codec runs here: a command "-i <input> ... <output>" copies the
// input to the output on a thread of its own and reports the return code as ffmpeg would.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executions = new AtomicLong();

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long id = executions.incrementAndGet();
        new Thread(() -> {
            int input = Arrays.asList(arguments).indexOf("-i") + 1;
            int code = 1;
            if (input > 0 && input < arguments.length - 1 && new File(arguments[input]).isFile()) {
                try {
                    Files.copy(new File(arguments[input]).toPath(), new File(arguments[arguments.length - 1]).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                    code = Config.RETURN_CODE_SUCCESS;
                } catch (IOException ignored) {
                    // the code stays 1, as for a failed command
                }
            }
            callback.apply(id, code);
        }).start();
        return id;
    }
}
