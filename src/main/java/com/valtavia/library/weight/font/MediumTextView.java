/*
 * A TextView whose constructors all end in the three-argument one with textViewStyle, which then
 * replaces the typeface with MediumManager.getFont, keeping any bold or italic already resolved.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the medium weight.
 */
public class MediumTextView extends TextView {

    public MediumTextView(Context context) {
        this(context, null);
    }

    public MediumTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With no typeface set yet, style 0 (NORMAL) is passed.
        setTypeface(MediumManager.getFont(context, getTypeface() == null ? 0 : getTypeface().getStyle()));
    }
}
