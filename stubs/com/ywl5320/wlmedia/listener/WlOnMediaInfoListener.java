// Stand-in for WlMedia's WlOnMediaInfoListener (com.ywl5320.wlmedia.listener): the player's callbacks.
package com.ywl5320.wlmedia.listener;

import com.ywl5320.wlmedia.enums.WlComplete;

public interface WlOnMediaInfoListener {
    void onPrepared();

    void onError(int code, String msg);

    void onComplete(WlComplete type, String msg);

    /** Times in seconds. */
    void onTimeInfo(double currentTime, double bufferTime);

    byte[] readBuffer(int readSize);

    void onSeekFinish();

    void onLoopPlay(int loopCount);

    void onLoad(boolean load);

    void onPause(boolean pause);

    byte[] decryptBuffer(byte[] encryptBuffer);
}
