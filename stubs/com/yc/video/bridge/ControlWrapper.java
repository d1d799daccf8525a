// Stand-in for YCVideoPlayer's ControlWrapper (com.yc.video.bridge): what a controller and its control
// views may ask of the player and the controller.
package com.yc.video.bridge;

import com.yc.video.controller.BaseVideoController;
import com.yc.video.player.VideoPlayer;

public class ControlWrapper {
    private final VideoPlayer<?> mPlayer;
    private final BaseVideoController mController;

    public ControlWrapper(VideoPlayer<?> player, BaseVideoController controller) {
        mPlayer = player;
        mController = controller;
    }

    public void start() {
        mPlayer.start();
    }

    /** The stand-in never enters full screen. */
    public boolean isFullScreen() {
        return false;
    }

    public void toggleLockState() {
        mController.setLocked(!mController.isLocked());
    }
}
