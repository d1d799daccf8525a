// Stand-in for Android-PickerView's WheelView (com.contrarywind.view): a vertical wheel of text items
// that is dragged (or tapped) to choose the centre item and reports it to OnItemSelectedListener.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.interfaces.IPickerViewData;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 7;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelAdapter<?> mAdapter;
    private OnItemSelectedListener mListener;
    private boolean mCyclic = true;
    private boolean mAlphaGradient;
    private float mLineSpacingMultiplier = 1.6f;
    private int mTextColorOut = 0xFFA8A8A8;
    private int mTextColorCenter = 0xFF2A2A2A;
    private int mDividerColor = 0xFFD5D5D5;
    private int mCurrentItem;
    private int mDownItem;
    private float mDownY;
    private float mOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(18);
    }

    public void setTextSize(float sp) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setAdapter(WheelAdapter<?> adapter) {
        mAdapter = adapter;
        setCurrentItem(mCurrentItem);
        requestLayout();
    }

    public void setCurrentItem(int currentItem) {
        int count = count();
        mCurrentItem = count == 0 ? 0 : Math.max(0, Math.min(currentItem, count - 1));
        mOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        mLineSpacingMultiplier = lineSpacingMultiplier;
        requestLayout();
    }

    public void setAlphaGradient(boolean alphaGradient) {
        mAlphaGradient = alphaGradient;
        invalidate();
    }

    public void setTextColorOut(int textColorOut) {
        mTextColorOut = textColorOut;
        invalidate();
    }

    public void setTextColorCenter(int textColorCenter) {
        mTextColorCenter = textColorCenter;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        mDividerColor = dividerColor;
        invalidate();
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private float itemHeight() {
        return mPaint.getTextSize() * mLineSpacingMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (itemHeight() * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float center = getHeight() / 2f;
        mPaint.setColor(mDividerColor);
        canvas.drawLine(0, center - itemHeight / 2, getWidth(), center - itemHeight / 2, mPaint);
        canvas.drawLine(0, center + itemHeight / 2, getWidth(), center + itemHeight / 2, mPaint);
        int count = count();
        float textOffset = -(mPaint.descent() + mPaint.ascent()) / 2;
        for (int i = -VISIBLE_ITEMS / 2 - 1; count > 0 && i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = center + i * itemHeight + mOffset;
            float distance = Math.abs(y - center) / itemHeight;
            mPaint.setColor(distance < 0.5f ? mTextColorCenter : mTextColorOut);
            if (mAlphaGradient) {
                mPaint.setAlpha((int) (255 * Math.max(0.2f, 1 - distance / (VISIBLE_ITEMS / 2f + 1))));
            }
            Object item = mAdapter.getItem(index);
            String text = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
            canvas.drawText(text, getWidth() / 2f, y + textOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = count();
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mDownY = event.getY();
                mDownItem = mCurrentItem;
                return true;
            case MotionEvent.ACTION_MOVE:
                float moved = event.getY() - mDownY;
                int steps = Math.round(moved / itemHeight);
                mCurrentItem = mDownItem - steps;
                mOffset = moved - steps * itemHeight;
                if (mCyclic && count > 0) {
                    mCurrentItem = ((mCurrentItem % count) + count) % count;
                } else if (mCurrentItem < 0 || mCurrentItem > count - 1) {
                    mCurrentItem = Math.max(0, Math.min(mCurrentItem, count - 1));
                    mOffset = 0;
                }
                invalidate();
                return true;
            // There is no fling or settling animation: on release the wheel jumps straight to the
            // item under the centre. The library's WheelView keeps scrolling with inertia after a
            // fling and then eases onto an item.
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getY() - mDownY) < itemHeight / 4) {
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    int target = mDownItem + rows;
                    mCurrentItem = mCyclic && count > 0 ? ((target % count) + count) % count : Math.max(0, Math.min(target, count - 1));
                }
                setCurrentItem(mCurrentItem);
                // The selection is reported at once on release. The library's WheelView reports it
                // only after its scroll has settled.
                if (mListener != null && mCurrentItem != mDownItem) {
                    mListener.onItemSelected(mCurrentItem);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setCurrentItem(mCurrentItem);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
