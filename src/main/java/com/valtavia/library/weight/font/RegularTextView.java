/*
 * A TextView whose constructors all end in the three-argument one; it sets no typeface, so the
 * theme's font applies.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RegularTextView extends TextView {

    public RegularTextView(Context context) {
        this(context, null);
    }

    public RegularTextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle rather than 0 keeps the theme's default TextView styling.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public RegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
