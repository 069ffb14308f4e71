// Stand-in for a promise on the JS side: records how native code settled it.
package com.tallevik.stubs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JsPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile boolean resolved;
    public volatile Object value;
    public volatile String code;
    public volatile String message;
    public volatile Throwable error;

    public boolean isSettled() {
        return settled.getCount() == 0;
    }

    /** Waits up to the given seconds for a background thread to settle the promise. */
    public JsPromise await(long seconds) throws InterruptedException {
        settled.await(seconds, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public void resolve(Object value) {
        this.resolved = true;
        this.value = value;
        // A second resolve or reject overwrites these fields here, while React Native's promise
        // ignores every call after the first.
        settled.countDown();
    }

    private void fail(String code, String message, Throwable error) {
        this.code = code;
        this.message = message != null ? message : error != null ? error.getMessage() : null;
        this.error = error;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
        fail(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        fail(code, null, throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        fail(code, message, throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        fail(null, null, throwable);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        // The userInfo map is dropped here, while React Native's own promise passes it to JS with
        // the error.
        fail(null, null, throwable);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        fail(code, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        fail(code, null, throwable);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        fail(code, message, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        fail(code, message, throwable);
    }

    @Override
    @Deprecated
    public void reject(String message) {
        fail(null, message, null);
    }
}
