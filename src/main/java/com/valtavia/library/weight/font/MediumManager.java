package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The medium weight of the system sans-serif font, in the given style (Typeface.NORMAL...).
 */
public class MediumManager {

    public static Typeface getFont(Context context, int style) {
        return Typeface.create("sans-serif-medium", style);
    }
}
