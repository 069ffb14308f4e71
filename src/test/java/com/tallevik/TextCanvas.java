package com.tallevik;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's canvas draws no glyphs; this one records the text drawn, for tests that check it. */
@Implements(Canvas.class)
public class TextCanvas extends ShadowLegacyCanvas {
    public static final List<String> texts = new ArrayList<>();
    /** The baseline of each text drawn, in the same order. */
    public static final List<Float> ys = new ArrayList<>();

    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        ys.add(y);
    }
}
