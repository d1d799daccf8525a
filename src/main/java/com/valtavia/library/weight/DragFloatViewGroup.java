/*
 * Both touch callbacks feed trackDrag, which holds the gesture state: start point, last point, and
 * whether the slop was crossed. Once a drag starts, onInterceptTouchEvent takes the gesture from
 * the children. onTouchEvent then moves the view by each raw-coordinate step, clamped inside the
 * parent.
 */
package com.valtavia.library.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container the finger can drag around inside its parent; a touch that does not move past the
 * touch slop stays a click (on the container or its children).
 */
public class DragFloatViewGroup extends FrameLayout {

    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean isDragging;

    public DragFloatViewGroup(Context context) {
        this(context, null);
    }

    public DragFloatViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragFloatViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackDrag(ev);
        // Returning true on the move that crosses the slop makes the framework send the children a
        // cancel, so a child's press ends without a click.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Read before trackDrag, so the move that first crosses the slop can be told apart from
        // later ones.
        boolean wasDragging = isDragging;
        if (trackDrag(ev)) {
            if (wasDragging) {
                View parent = (View) getParent();
                // Example: parent 1080 wide, view 200 wide, x 870, step +30. min(900, 880) = 880,
                // so the view stops at the right edge.
                setX(Math.max(0, Math.min(getX() + ev.getRawX() - mLastX, parent.getWidth() - getWidth())));
                setY(Math.max(0, Math.min(getY() + ev.getRawY() - mLastY, parent.getHeight() - getHeight())));
            } else {
                // This is the first dragging move with no child involved. Cancelling the
                // container's own press means lifting the finger is not a click. There is no move
                // on this event, because trackDrag just reset the last point.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        } else if (!isDragging) {
            // Events that are not part of a drag go to FrameLayout for normal press and click
            // handling; once dragging, the up event is swallowed.
            super.onTouchEvent(ev);
        }
        mLastX = ev.getRawX();
        mLastY = ev.getRawY();
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isDragging = false;
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true;
    }

    /**
     * Records the touch and tells whether it has become a drag.
     */
    private boolean trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getRawX();
                mDownY = mLastY = ev.getRawY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && Math.hypot(ev.getRawX() - mDownX, ev.getRawY() - mDownY) > mTouchSlop) {
                    isDragging = true;
                    // Measuring later steps from the crossing point keeps the view from jumping by
                    // the slop distance.
                    mLastX = ev.getRawX();
                    mLastY = ev.getRawY();
                }
                break;
        }
        return isDragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }
}
