// Stand-in for WlMedia (com.ywl5320.wlmedia), an audio decoder: it plays no sound. prepared() reads the
// source's duration (MediaMetadataRetriever, off the main thread; 0 when unknown) and reports
// onPrepared; while started, a clock reports onTimeInfo every second (scaled by the speed) and
// onComplete(WL_COMPLETE_EOF) at the duration. Callbacks come on the main thread; times in seconds.
package com.ywl5320.wlmedia;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.ywl5320.wlmedia.enums.WlComplete;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.listener.WlOnMediaInfoListener;

import java.util.HashMap;

/**
 * mClock stands in for decoded playback, which drives these times in the library. Each tick adds
 * mSpeed seconds. With speed 1.5 and a 4-second source, ticks report 1.5 and 3.0, then 4.5 is
 * clamped to 4.0, reported, and followed by onComplete. With a duration of 0 the clock never ends.
 */
public class WlMedia {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WlOnMediaInfoListener mListener;
    private String mSource;
    private double mDuration;
    private double mCurrentTime;
    private double mSpeed = 1;
    private boolean mPlaying;
    private boolean mPause;
    private final Runnable mClock = new Runnable() {
        @Override
        public void run() {
            mCurrentTime += mSpeed;
            if (mDuration > 0 && mCurrentTime >= mDuration) {
                mCurrentTime = mDuration;
                mPlaying = false;
                mListener.onTimeInfo(mCurrentTime, mDuration);
                mListener.onComplete(WlComplete.WL_COMPLETE_EOF, "");
            } else {
                mListener.onTimeInfo(mCurrentTime, mDuration);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /** Audio only either way: nothing is shown. */
    public void setPlayModel(WlPlayModel playModel) {
    }

    /** No sound is made, so there is nothing to time-stretch. */
    public void setUseSoundTouch(boolean useSoundTouch) {
    }

    public void setOnMediaInfoListener(WlOnMediaInfoListener listener) {
        mListener = listener;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void prepared() {
        stop();
        String source = mSource;
        new Thread(() -> {
            double duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (source.startsWith("http")) {
                    retriever.setDataSource(source, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(source);
                }
                String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = millis == null ? 0 : Long.parseLong(millis) / 1000.0;
                retriever.release();
            } catch (Exception e) {
                duration = 0;
            }
            double result = duration;
            mHandler.post(() -> {
                if (source.equals(mSource)) {
                    mDuration = result;
                    mListener.onPrepared();
                }
            });
        }).start();
    }

    public void start() {
        mPlaying = true;
        mPause = false;
        mHandler.removeCallbacks(mClock);
        mHandler.postDelayed(mClock, 1000);
    }

    /** Plays the source set since: prepares it again. */
    public void next() {
        prepared();
    }

    public void pause() {
        if (mPlaying && !mPause) {
            mPause = true;
            mHandler.removeCallbacks(mClock);
            mListener.onPause(true);
        }
    }

    public void resume() {
        if (mPlaying && mPause) {
            mPause = false;
            mHandler.postDelayed(mClock, 1000);
            mListener.onPause(false);
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mClock);
        mPlaying = false;
        mPause = false;
        mCurrentTime = 0;
    }

    public void release() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
    }

    public void seek(double seconds) {
        mCurrentTime = seconds;
        mHandler.post(() -> mListener.onSeekFinish());
    }

    public double getDuration() {
        return mDuration;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isPause() {
        return mPause;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public void setSpeed(double speed) {
        mSpeed = speed;
    }
}
