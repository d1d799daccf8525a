/*
 * A TextView that sets the platform serif family at bold style once, in its constructor.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the system serif bold (no Source Han Serif font file is shipped).
 */
public class SourceHanSerifCNBoldTextView extends TextView {

    public SourceHanSerifCNBoldTextView(Context context) {
        this(context, null);
    }

    public SourceHanSerifCNBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SourceHanSerifCNBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This runs after super has applied the XML attributes, so any android:textStyle or
        // typeface given there is overridden; later setTypeface calls can still change it.
        setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    }
}
