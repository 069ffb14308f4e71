/*
 * A full-screen splash image for React Native. The view casts its context to ThemedReactContext
 * and the current activity to MainActivity. It shows that activity's splash bitmap, or the bundled
 * splash drawable when there is none. It then posts setDefaultBackground to the view's message
 * queue.
 */
package com.tallevik.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.tallevik.MainActivity;
import com.tallevik.R;

public class SplashView extends AppCompatImageView {
    public SplashView(@NonNull Context context) {
        this(context, null);
    }

    public SplashView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setScaleType(ImageView.ScaleType.CENTER_CROP);

        ThemedReactContext themedReactContext = (ThemedReactContext) context;
        final MainActivity activity = (MainActivity) themedReactContext.getCurrentActivity();
        // With no current activity the view stays empty and no background change is posted.
        if (activity == null) {
            return;
        }
        Bitmap bitmap = activity.getSplashBitmap();
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageResource(R.drawable.splash);
        }

        post(new Runnable() {
            @Override
            public void run() {
                activity.setDefaultBackground();
            }
        });
    }
}
