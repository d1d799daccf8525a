/*
 * onDraw insets an oval by half the stroke, draws the full track, then draws the progress arc over
 * it. The setters only store the value and invalidate.
 */
package com.valtavia.library.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress ring: a grey track and an arc for progress / max, starting at twelve o'clock.
 */
public class RoundProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private long max = 100;
    private long progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke in pixels, e.g. 6 px at density 3.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mPaint.getStrokeWidth() / 2;
        // The stroke is centred on the oval's edge, so the half-stroke inset keeps it inside the
        // view bounds.
        mOval.set(half, half, getWidth() - half, getHeight() - half);
        mPaint.setColor(0xFFE5E5E5);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        if (max > 0) {
            mPaint.setColor(0xFFC8A063);
            // Sweep = 360 × min(progress, max) / max. Progress 25 of 100 gives 90°, ending at
            // three o'clock, and anything past max draws a full circle. The max > 0 check avoids
            // dividing by zero.
            canvas.drawArc(mOval, -90, 360f * Math.min(progress, max) / max, false, mPaint);
        }
    }
}
