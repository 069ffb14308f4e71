/*
 * A React Native module that shows a toast with a custom layout. It inflates rn_toast, sets the
 * text, and places the toast at the bottom centre. The promise resolves as soon as show has been
 * called, without waiting for the toast to appear or close.
 */
package com.tallevik.toast;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallevik.R;
import com.tallevik.mediapicker.MediaManager;

public class ToastModule extends ReactContextBaseJavaModule {
    public ToastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void show(String text, int duration, int offsetTop, Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();

        View view = LayoutInflater.from(context).inflate(R.layout.rn_toast, null);
        TextView textView = view.findViewById(R.id.rn_toast_text);
        textView.setText(text);
        Toast toast = new Toast(context);
        int gravity = Gravity.BOTTOM|Gravity.CENTER;
        // The vertical offset is offsetTop minus 30, in dp, converted to pixels by
        // MediaManager.dpToPx. For example, offsetTop 50 gives 20dp.
        toast.setGravity(gravity, 0, MediaManager.dpToPx(context, -30 + offsetTop));
        // Any non-zero duration selects LENGTH_LONG. Only 0 gives LENGTH_SHORT.
        toast.setDuration(duration != 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
        promise.resolve(null);
    }

    @NonNull
    @Override
    public String getName() {
        return "ToastModule";
    }
}
