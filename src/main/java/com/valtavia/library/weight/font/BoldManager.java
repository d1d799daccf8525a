package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The bold weight of the default font, plus the given style (Typeface.ITALIC...).
 */
public class BoldManager {

    public static Typeface getFont(Context context, int style) {
        return Typeface.create(Typeface.DEFAULT, style | Typeface.BOLD);
    }
}
