// Stand-in for BGABadgeView's BGABadgeRelativeLayout (cn.bingoogolapple.badgeview): a RelativeLayout
// that draws a red text badge at its top right corner.
package cn.bingoogolapple.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BGABadgeRelativeLayout extends RelativeLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mBadgeText;

    public BGABadgeRelativeLayout(Context context) {
        this(context, null);
    }

    public BGABadgeRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGABadgeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void showTextBadge(String badgeText) {
        mBadgeText = badgeText;
        invalidate();
    }

    public void hiddenBadge() {
        mBadgeText = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mBadgeText == null) {
            return;
        }
        float height = mPaint.getTextSize() * 1.5f;
        float width = Math.max(height, mPaint.measureText(mBadgeText) + height / 2);
        float right = getWidth();
        mPaint.setColor(Color.RED);
        canvas.drawRoundRect(right - width, 0, right, height, height / 2, height / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawText(mBadgeText, right - width / 2, height / 2 - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
