// Stand-in for YCVideoPlayer's BaseVideoController (com.yc.video.controller): inflates getLayoutId(),
// holds the control views and passes them the player's play states (-1 error, 0 idle, 1 preparing,
// 2 prepared, 3 playing, 4 paused, 5 completed), player states (1001 normal, 1002 full screen), the
// lock state and show / hide (a tap toggles); no orientation handling, never full screen.
package com.yc.video.controller;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.yc.video.bridge.ControlWrapper;
import com.yc.video.player.VideoPlayer;
import com.yc.video.tool.BaseToast;
import com.yc.video.tool.PlayerUtils;
import com.yc.video.ui.view.InterControlView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's controller, which hides its controls again after a timeout and passes fade
 * animations, this stub stays shown until the next tap or hide() and always passes a null
 * animation; it also ignores setEnableOrientation and answers false or 0 from stopFullScreen,
 * hasCutout and getCutoutHeight.
 */
public abstract class BaseVideoController extends FrameLayout {
    protected ControlWrapper mControlWrapper;
    protected Activity mActivity;
    private final List<InterControlView> mControlComponents = new ArrayList<>();
    private boolean mShowing;
    private boolean mLocked;

    public BaseVideoController(Context context) {
        this(context, null);
    }

    public BaseVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        BaseToast.init(context);
        mActivity = PlayerUtils.scanForActivity(context);
        setOnClickListener(v -> {
            if (mShowing) {
                hide();
            } else {
                show();
            }
        });
        initView(context);
    }

    protected abstract int getLayoutId();

    protected void initView(Context context) {
        if (getLayoutId() != 0) {
            LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        }
    }

    /** Called by VideoPlayer.setController. */
    public void setMediaPlayer(VideoPlayer<?> player) {
        mControlWrapper = new ControlWrapper(player, this);
        for (InterControlView component : mControlComponents) {
            component.attach(mControlWrapper);
        }
    }

    public void addControlComponent(InterControlView... components) {
        for (InterControlView component : components) {
            mControlComponents.add(component);
            if (mControlWrapper != null) {
                component.attach(mControlWrapper);
            }
            addView(component.getView(), 0);
        }
    }

    public void removeControlComponent(InterControlView component) {
        removeView(component.getView());
        mControlComponents.remove(component);
    }

    public void removeAllControlComponent() {
        for (InterControlView component : mControlComponents) {
            removeView(component.getView());
        }
        mControlComponents.clear();
    }

    public void setEnableOrientation(boolean enableOrientation) {
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        mShowing = true;
        for (InterControlView component : mControlComponents) {
            component.onVisibilityChanged(true, null);
        }
        onVisibilityChanged(true, null);
    }

    public void hide() {
        mShowing = false;
        for (InterControlView component : mControlComponents) {
            component.onVisibilityChanged(false, null);
        }
        onVisibilityChanged(false, null);
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
        for (InterControlView component : mControlComponents) {
            component.onLockStateChanged(locked);
        }
        onLockStateChanged(locked);
    }

    public boolean stopFullScreen() {
        return false;
    }

    public boolean hasCutout() {
        return false;
    }

    public int getCutoutHeight() {
        return 0;
    }

    /** Called by VideoPlayer. */
    public void setPlayState(int playState) {
        for (InterControlView component : new ArrayList<>(mControlComponents)) {
            component.onPlayStateChanged(playState);
        }
        onPlayStateChanged(playState);
    }

    /** Called by VideoPlayer. */
    public void setPlayerState(int playerState) {
        for (InterControlView component : new ArrayList<>(mControlComponents)) {
            component.onPlayerStateChanged(playerState);
        }
        onPlayerStateChanged(playerState);
    }

    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    protected void onLockStateChanged(boolean isLocked) {
    }

    protected void onPlayStateChanged(int playState) {
    }

    protected void onPlayerStateChanged(int playerState) {
    }

    /** Play progress in milliseconds; the stand-in player reports none. */
    protected void setProgress(int duration, int position) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void destroy() {
    }
}
