/*
 * Keeps the style the EditText was inflated with and swaps in the bold default typeface.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BoldEditView extends EditText {

    public BoldEditView(Context context) {
        this(context, null);
    }

    public BoldEditView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public BoldEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A null typeface counts as style 0. Italic (2) becomes 2 | BOLD = 3, bold italic.
        setTypeface(BoldManager.getFont(context, getTypeface() == null ? 0 : getTypeface().getStyle()));
    }
}
