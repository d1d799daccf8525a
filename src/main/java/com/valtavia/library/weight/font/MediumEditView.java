/*
 * An EditText that, once its default editTextStyle and XML attributes are applied, swaps the
 * typeface for MediumManager.getFont in the style those attributes resolved.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MediumEditView extends EditText {

    public MediumEditView(Context context) {
        this(context, null);
    }

    public MediumEditView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MediumEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A null typeface counts as style 0 (Typeface.NORMAL), so getFont still gets a valid
        // style.
        setTypeface(MediumManager.getFont(context, getTypeface() == null ? 0 : getTypeface().getStyle()));
    }
}
