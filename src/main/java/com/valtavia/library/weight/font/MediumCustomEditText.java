/*
 * Text changes and focus changes both call updateClearIcon. It puts the icon in the right compound
 * drawable slot or removes it, keeping the other three slots. onTouchEvent treats a lift within
 * one icon width of the right padding as a tap on the icon.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Medium-weight EditText with a clear icon at its end while it has focus and text; tapping the
 * icon empties it.
 */
public class MediumCustomEditText extends EditText {

    private Drawable mClearIcon;
    private boolean isShowClearIcon = true;

    public MediumCustomEditText(Context context) {
        this(context, null);
    }

    public MediumCustomEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MediumCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.getFont(context, getTypeface() == null ? 0 : getTypeface().getStyle()));
        // An 18 dp icon. setCompoundDrawables draws with the bounds already set, so they must be
        // set here.
        int size = (int) (18 * getResources().getDisplayMetrics().density);
        mClearIcon = context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        mClearIcon.setBounds(0, 0, size, size);
    }

    public void setShowClearIcon(boolean show) {
        isShowClearIcon = show;
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checks that the icon is actually shown (slot 2 is the right one) and that the lift lands
        // within one icon width left of the right padding. Example: width 600, padding 30, icon 54
        // → x ≥ 516.
        if (event.getAction() == MotionEvent.ACTION_UP && mClearIcon != null && getCompoundDrawables()[2] == mClearIcon
                && event.getX() >= getWidth() - getPaddingRight() - mClearIcon.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // This also runs from the EditText constructor, before the field initialisers have run.
        // The null check and the flag keep any icon from showing then.
        boolean show = isShowClearIcon && mClearIcon != null && hasFocus() && length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearIcon : null, drawables[3]);
    }
}
