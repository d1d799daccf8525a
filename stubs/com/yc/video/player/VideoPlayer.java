// Stand-in for YCVideoPlayer's VideoPlayer (com.yc.video.player): hosts the controller and walks it
// through the play states (start: preparing, prepared, playing; pause / resume; release: idle). It
// decodes nothing, so it shows no picture and reports no progress.
package com.yc.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yc.video.controller.BaseVideoController;

public class VideoPlayer<P> extends FrameLayout {
    private BaseVideoController mController;
    private String mUrl;
    private int mPlayState;

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0xFF000000);
    }

    public void setController(BaseVideoController controller) {
        removeView(mController);
        mController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            addView(controller, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            controller.setPlayerState(1001);
        }
    }

    private void setPlayState(int playState) {
        mPlayState = playState;
        if (mController != null) {
            mController.setPlayState(playState);
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void start() {
        if (mUrl != null && (mPlayState == 0 || mPlayState == 5 || mPlayState == -1)) {
            setPlayState(1);
            setPlayState(2);
            setPlayState(3);
        }
    }

    public void pause() {
        if (mPlayState == 3) {
            setPlayState(4);
        }
    }

    public void resume() {
        if (mPlayState == 4) {
            setPlayState(3);
        }
    }

    public void release() {
        if (mPlayState != 0) {
            setPlayState(0);
        }
    }

    public long getCurrentPosition() {
        return 0;
    }

    public boolean onBackPressed() {
        return mController != null && mController.onBackPressed();
    }

    /** Not used: the stand-in draws no picture. */
    public void setScreenScaleType(int screenScaleType) {
    }

    /** Not used: the stand-in never completes. */
    public void setLooping(boolean looping) {
    }

    /** Not used: the stand-in has no playback clock. */
    public void setSpeed(float speed) {
    }
}
