/*
 * A player control view that inflates its own layout and drives two progress bars and two time
 * labels: setProgress pushes the same duration and position into both bars and both labels, while
 * onVisibilityChanged shows the full container when controls are visible and, when they hide,
 * leaves only the thin bottom bar if showBottomProgress allowed it.
 */
package com.wt.gx.ui.course.video.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wt.gx.R;
import com.yc.video.tool.PlayerUtils;
import com.yc.video.ui.view.InterControlView;

/** The course video's bottom bar: play times, progress and the speed label (tv_speed). */
public class CustomCourseBottomView extends FrameLayout implements InterControlView {
    private final View mBottomContainer;
    private final ProgressBar mSeekProgress;
    private final ProgressBar mBottomProgress;
    private final TextView mCurrTime;
    private final TextView mTotalTime;
    private boolean mIsShowBottomProgress = true;

    public CustomCourseBottomView(Context context) {
        this(context, null);
    }

    public CustomCourseBottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCourseBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true makes this FrameLayout the parent, so the findViewById
        // calls below find the children.
        LayoutInflater.from(context).inflate(R.layout.own_video_bottom_view, this, true);
        mBottomContainer = findViewById(R.id.own_bottom_container);
        mSeekProgress = findViewById(R.id.own_seek_progress);
        mBottomProgress = findViewById(R.id.own_bottom_progress);
        mCurrTime = findViewById(R.id.own_curr_time);
        mTotalTime = findViewById(R.id.own_total_time);
    }

    /** Whether the thin progress line shows while the bar is hidden. */
    public void showBottomProgress(boolean isShow) {
        mIsShowBottomProgress = isShow;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        mBottomContainer.setVisibility(isVisible ? VISIBLE : GONE);
        // Hidden controls with the flag true show the thin bar; visible controls hide it, so this
        // method never shows both at once.
        mBottomProgress.setVisibility(!isVisible && mIsShowBottomProgress ? VISIBLE : GONE);
    }

    @Override
    public void setProgress(int duration, int position) {
        // setMax runs before setProgress so each position is clamped against the new duration, not
        // the old one.
        mSeekProgress.setMax(duration);
        mSeekProgress.setProgress(position);
        mBottomProgress.setMax(duration);
        mBottomProgress.setProgress(position);
        mTotalTime.setText(PlayerUtils.formatTime(duration));
        mCurrTime.setText(PlayerUtils.formatTime(position));
    }
}
