/*
 * Extends the library's BasisVideoController only to pass each progress update, after the parent
 * has handled it, to an optional listener; with no listener set it behaves like the parent.
 */
package com.wt.gx.ui.course.video.controller;

import android.content.Context;
import android.util.AttributeSet;

import com.yc.video.ui.view.BasisVideoController;

/**
 * 默认视频控制器，回调播放进度
 */
public class DefaultVideoController extends BasisVideoController {

    public DefaultVideoController(Context context) {
        super(context);
    }

    public DefaultVideoController(Context context, AttributeSet attrs) {
        // Passes defStyleAttr 0 straight to the parent's three-argument constructor.
        super(context, attrs, 0);
    }

    public DefaultVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private IPlayProgressListener mProgressListener = null;

    public interface IPlayProgressListener {
        void setPlayProgress(int duration, int position);
    }

    @Override
    protected void setProgress(int duration, int position) {
        super.setProgress(duration, position);
        if (mProgressListener != null) {
            mProgressListener.setPlayProgress(duration, position);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the progress callbacks.
     */
    public void setProgressListener(IPlayProgressListener mProgressListener) {
        this.mProgressListener = mProgressListener;
    }
}
