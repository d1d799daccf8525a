/*
 * A control view that adds one white title line along the top, full width, on a half-transparent
 * black background; setTitle replaces its text.
 */
package com.wt.gx.ui.course.video.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yc.video.tool.PlayerUtils;
import com.yc.video.ui.view.InterControlView;

/** The video's title line along the top. */
public class CustomTitleView extends FrameLayout implements InterControlView {
    private final TextView mTitle;

    public CustomTitleView(Context context) {
        this(context, null);
    }

    public CustomTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTitle = new TextView(context);
        mTitle.setTextColor(0xFFFFFFFF);
        // The one-argument setTextSize takes sp units.
        mTitle.setTextSize(16);
        mTitle.setBackgroundColor(0x80000000);
        // The 10 dp padding is turned into pixels through PlayerUtils.dp2px with this context, so
        // on a density-3 screen each side gets about 30 px.
        int padding = PlayerUtils.dp2px(context, 10);
        mTitle.setPadding(padding, padding, padding, padding);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
