/*
 * Runtime error whose code -1 maps to E_ACTIVITY_DOES_NOT_EXIST, else SYSTEM_ERROR.
 */
package com.tallevik.media

class MediaException(var code: Int, message: String): RuntimeException(message) {
    var rnCode = if (code == -1) "E_ACTIVITY_DOES_NOT_EXIST" else "SYSTEM_ERROR"
}
