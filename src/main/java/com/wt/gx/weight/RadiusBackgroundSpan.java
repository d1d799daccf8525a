/*
 * Replaces a run of text with a rounded pill. getSize measures the text, adds the radius on both
 * sides and stores that width; draw paints a rounded rectangle of that width and then draws the
 * text inset by the radius.
 */
package com.wt.gx.weight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/** Draws its text on a rounded background of the given colour. */
public class RadiusBackgroundSpan extends ReplacementSpan {
    private final int mColor;
    private final int mRadius;
    /**
     * Written by getSize and read by draw; the layout calls getSize before draw, so the rectangle
     * matches the measured width.
     */
    private int mSize;

    public RadiusBackgroundSpan(int color, int radius) {
        mColor = color;
        mRadius = radius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Example: text 40 px wide with radius 6 gives a width of 52.
        mSize = (int) (paint.measureText(text, start, end) + 2 * mRadius);
        return mSize;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The Paint is shared with the surrounding text, so its colour is restored before the text
        // is drawn.
        int textColor = paint.getColor();
        paint.setColor(mColor);
        paint.setAntiAlias(true);
        // The rectangle runs from the font's ascent to its descent around the baseline y, not from
        // the line's top to its bottom.
        RectF rect = new RectF(x, y + paint.ascent(), x + mSize, y + paint.descent());
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + mRadius, y, paint);
    }
}
