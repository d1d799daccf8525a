/*
 * Callbacks for playback events: preparation, loading, pause, progress as current and total time,
 * errors, completion, loop play and seek finish.
 */
package com.valtavia.library.utils.music;

import com.ywl5320.wlmedia.enums.WlComplete;

public interface IMusicPlayerListener {
    void onPrepared();

    void onLoad(boolean load);

    void onPause(boolean pause);

    void onTimeInfo(double currt, double total);

    void onError(int code, String msg);

    void onComplete(WlComplete type, String msg);

    void onLoopPlay(int second);

    void onSeekFinish();
}
