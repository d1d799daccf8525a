/*
 * An EditText whose constructors all end in the three-argument one; it sets no typeface, so the
 * theme's font applies.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RegularEditView extends EditText {

    public RegularEditView(Context context) {
        this(context, null);
    }

    public RegularEditView(Context context, AttributeSet attrs) {
        // Passing editTextStyle rather than 0 keeps the theme's EditText styling, such as its
        // background.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public RegularEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
