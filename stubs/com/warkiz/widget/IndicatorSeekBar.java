// Stand-in for IndicatorSeekBar 2.x (com.warkiz.widget): a seek bar over a float range (max; XML
// app:isb_max, default 100) with an optional number of ticks (app:isb_ticks_count; the thumb then snaps
// to them) and a start value (app:isb_progress); it reports every progress change to OnSeekChangeListener
// (SeekParams.fromUser false for setProgress) and shows its indicator over the thumb while dragged.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Unlike the library's own-drawn View, which supports a minimum (isb_min) and float progress, this
 * stub wraps a platform SeekBar, so the range starts at 0 in whole steps: without ticks a max of
 * 10.5 gives a bar max of 10; with 5 ticks and max 100 the bar runs 0 to 4, and setProgress(60)
 * lands on tick 2, which getProgress reports as 50.
 */
public class IndicatorSeekBar extends FrameLayout {
    private final SeekBar mSeekBar;
    private final Indicator mIndicator;
    private final int mTicksCount;
    private float mMax;
    private OnSeekChangeListener mListener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, com.wt.gx.R.styleable.IndicatorSeekBar);
        mTicksCount = a.getInt(com.wt.gx.R.styleable.IndicatorSeekBar_isb_ticks_count, 0);
        float max = a.getFloat(com.wt.gx.R.styleable.IndicatorSeekBar_isb_max, 100);
        float progress = a.getFloat(com.wt.gx.R.styleable.IndicatorSeekBar_isb_progress, 0);
        a.recycle();
        mIndicator = new Indicator(LayoutInflater.from(context).inflate(com.wt.gx.R.layout.isb_indicator, null));
        mSeekBar = new SeekBar(context);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        setMax(max);
        setProgress(progress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (mListener != null) {
                    SeekParams params = new SeekParams(IndicatorSeekBar.this);
                    params.progress = getProgress();
                    params.thumbPosition = mTicksCount > 1 ? value : 0;
                    params.fromUser = fromUser;
                    mListener.onSeeking(params);
                }
                if (fromUser) {
                    showIndicator();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showIndicator();
                if (mListener != null) {
                    mListener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIndicator.hide();
                if (mListener != null) {
                    mListener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    private void showIndicator() {
        if (isAttachedToWindow()) {
            mIndicator.show(this, mSeekBar.getThumb().getBounds().centerX() + mSeekBar.getPaddingLeft());
        }
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    public float getMax() {
        return mMax;
    }

    public void setMax(float max) {
        mMax = max;
        mSeekBar.setMax(mTicksCount > 1 ? mTicksCount - 1 : (int) max);
    }

    public int getProgress() {
        int value = mSeekBar.getProgress();
        return mTicksCount > 1 ? Math.round(value * mMax / (mTicksCount - 1)) : value;
    }

    public void setProgress(float progress) {
        mSeekBar.setProgress(mTicksCount > 1 && mMax > 0 ? Math.round(progress * (mTicksCount - 1) / mMax) : (int) progress);
    }

    public Indicator getIndicator() {
        return mIndicator;
    }
}
