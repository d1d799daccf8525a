/*
 * Callbacks receiving forwarded playback progress and play-state changes from a video controller.
 */
package com.wt.gx.ui.course.video.controller;

public interface IVideoPlayingListener {
    void setProgress(long duration, long position);

    void onPlayStateChanged(int playState);
}
