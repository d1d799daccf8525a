/*
 * A Runnable on a main-looper Handler reposts itself on each run, which forms the repeating timer.
 * startThread and stopThread add and remove it.
 */
package com.valtavia.library.utils.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls the listener's onLoading on the main thread every threadDelayMillis (first call one delay
 * after startThread) until stopThread.
 */
public class TimingThread {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long threadDelayMillis = 1000;
    private ITimingThreadListener mListener;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Reposting before the listener runs lets onLoading call stopThread to end the loop.
            // The delay is read on every tick, so setThreadDelayMillis takes effect from the next
            // one.
            mHandler.postDelayed(this, threadDelayMillis);
            if (mListener != null) mListener.onLoading();
        }
    };

    public long getThreadDelayMillis() {
        return threadDelayMillis;
    }

    public void setThreadDelayMillis(long threadDelayMillis) {
        this.threadDelayMillis = threadDelayMillis;
    }

    public void setLoadListener(ITimingThreadListener listener) {
        mListener = listener;
    }

    public void startThread() {
        // Removing first keeps a single chain, so starting twice never doubles the rate.
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, threadDelayMillis);
    }

    public void stopThread() {
        mHandler.removeCallbacks(mTick);
    }

    public interface ITimingThreadListener {
        void onLoading();
    }
}
