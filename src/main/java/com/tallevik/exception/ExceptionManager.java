/*
 * React Native module, exposed to JavaScript as "Exception", that routes errors to
 * ExceptionActivity. initNativeExceptionHandler installs a native crash handler that turns the
 * throwable into its stack trace text. showError lets JavaScript send its own error text to the
 * same page. Both paths go through goToErrorPage, which adds the current time and starts the page
 * as a fresh task.
 */
package com.tallevik.exception;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerModule;
import com.tallevik.util.DateUtil;

public class ExceptionManager extends ReactContextBaseJavaModule {
    public ExceptionManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Exception";
    }

    public static void initNativeExceptionHandler(final Context context) {

        // The handler only opens the error page; the original handler it is given is never called.
        ReactNativeExceptionHandlerModule.setNativeExceptionHandler(
                (thread, throwable, originalHandler) -> goToErrorPage(context,Log.getStackTraceString(throwable))
        );
    }

    @ReactMethod
    public void showError(String errInfo) {
        // Uses the current activity as the context to start the page from.
        goToErrorPage(this.getCurrentActivity(), errInfo);
    }

    public static void goToErrorPage(Context context, String err) {
        Intent intent = new Intent(context, ExceptionActivity.class);
        intent.putExtra("stackTraceString", err);
        DateUtil dateUtil = new DateUtil();
        String curDate = dateUtil.curDate();
        intent.putExtra("errorTime",curDate);
        // NEW_TASK allows starting from a non-activity context such as the crash handler's;
        // CLEAR_TASK clears the existing task so the error page is the only activity left in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
