/*
 * An overlay that builds its own centered white message on a black background and shows itself
 * only while the reported play state is -1, hiding for every other state.
 */
package com.wt.gx.ui.course.video.weight;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yc.video.ui.view.InterControlView;

/** Shown over the video while the player is in its error state (-1). */
public class CustomErrorView extends FrameLayout implements InterControlView {
    private final TextView mMessage;

    public CustomErrorView(Context context) {
        this(context, null);
    }

    public CustomErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0xFF000000);
        mMessage = new TextView(context);
        mMessage.setTextColor(0xFFFFFFFF);
        mMessage.setGravity(Gravity.CENTER);
        addView(mMessage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // An empty title leaves the fixed error text alone; a title such as "Lesson 3" would put
        // that title on the line above it.
        setTitle("");
    }

    public void setTitle(String title) {
        mMessage.setText(TextUtils.isEmpty(title) ? "视频播放异常" : title + "\n视频播放异常");
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Visibility depends only on the latest state passed in.
        setVisibility(playState == -1 ? VISIBLE : GONE);
    }
}
