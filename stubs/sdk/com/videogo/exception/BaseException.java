// Stand-in for the Ezviz open SDK (com.videogo), which is not served: the checked error its
// calls throw.
package com.videogo.exception;

public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }
}
