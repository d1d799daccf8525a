// Stand-in for IndicatorSeekBar's SeekParams (com.warkiz.widget): what onSeeking reports.
package com.warkiz.widget;

public class SeekParams {
    public IndicatorSeekBar seekBar;
    public int progress;
    /** The tick the thumb is on, when the bar has ticks. */
    public int thumbPosition;
    /** False when the change came from setProgress. */
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
