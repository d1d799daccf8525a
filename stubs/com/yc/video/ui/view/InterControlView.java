// Stand-in for YCVideoPlayer's InterControlView (com.yc.video.ui.view): a control view a controller
// holds; it is told of the controller's and the player's state changes (all optional here).
package com.yc.video.ui.view;

import android.view.View;
import android.view.animation.Animation;

import com.yc.video.bridge.ControlWrapper;

public interface InterControlView {
    default void attach(ControlWrapper controlWrapper) {
    }

    /** The view added to the controller; by default the implementing View itself. */
    default View getView() {
        return (View) this;
    }

    default void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    default void onPlayStateChanged(int playState) {
    }

    default void onPlayerStateChanged(int playerState) {
    }

    default void setProgress(int duration, int position) {
    }

    default void onLockStateChanged(boolean isLocked) {
    }
}
