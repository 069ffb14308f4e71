// Stand-in for Mp4Composer (com.daasuu.mp4compose), which is not served: see composer/Mp4Composer.
package com.daasuu.mp4compose;

public enum FillMode {
    PRESERVE_ASPECT_FIT
}
