/*
 * Robolectric tests for the error screen, reached two ways. One calls the ExceptionManager module
 * directly; the other fires the default uncaught-exception handler that
 * ReactNativeExceptionHandlerModule installs. Both read the Intent the app starts through
 * Robolectric shadows and check that it targets ExceptionActivity.
 */
package com.tallevik.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerModule;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExceptionManagerTest {
    @Test
    public void showErrorOpensTheErrorScreenThatRestarts() {
        // showError starts the error screen from this activity, so this activity's shadow holds
        // the queued Intent.
        MainActivity main = Start.launch().get();
        ((ExceptionManager) JsSide.nativeModule("Exception")).showError("TypeError: x is undefined");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), started.getComponent().getClassName());

        // Building the screen from the captured Intent gives it the module's extras, so it shows
        // the message passed to showError.
        ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class, started).setup().get();
        TextView trace = screen.findViewById(R.id.stack_trace_text_view);
        assertEquals("TypeError: x is undefined", trace.getText().toString());
        // The trace starts hidden, and the details button reveals it.
        assertEquals(View.GONE, trace.getVisibility());
        screen.findViewById(R.id.show_details_button).performClick();
        assertEquals(View.VISIBLE, trace.getVisibility());

        screen.findViewById(R.id.restart_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Restart starts MainActivity and then kills the process; ShadowProcess only records the
        // kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aNativeCrashGoesToTheErrorScreen() {
        MainActivity main = Start.launch().get();
        // Installing the module's handler replaces the process-wide default, so the previous
        // handler is kept and restored in finally. Without that, later tests in the same JVM would
        // inherit it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        JavaOnlyArray toJs = new JavaOnlyArray();
        ReactNativeExceptionHandlerModule handler = JsSide.nativeModule("ReactNativeExceptionHandler");
        // The callback gets what the module sends toward JS; its first argument is collected in
        // toJs for the last check.
        handler.setHandlerforNativeException(false, false, args -> toJs.pushString((String) args[0]));
        try {
            // This calls the installed handler directly, as the runtime would, without throwing on
            // the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("native boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // This start goes through the application, so it is read from the application's shadow.
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("stackTraceString").contains("native boom"));
        assertTrue(toJs.getString(0).contains("native boom"));
    }
}
