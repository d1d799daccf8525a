// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): hosts one content view; pulling
// it down past 60dp at its top refreshes, pulling it up at its bottom (or the user scrolling it to the
// bottom, with auto load-more, API 23+) loads more. No header or footer is drawn; the content follows the finger.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mEnableLoadMore = true;
    private boolean mEnableAutoLoadMore = true;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mNoMoreData;
    private final int mTouchSlop;
    private final float mTriggerDistance;
    private float mDownY;
    /** 1 while pulling down to refresh, -1 while pulling up to load more, 0 otherwise. */
    private int mDragMode;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 60 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getChildAt(0);
        if (content != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View.OnScrollChangeListener listener = (v, x, y, oldX, oldY) -> {
                if (mEnableAutoLoadMore && userScroll(v, y, oldY) && !mRefreshing && canLoadMore() && !v.canScrollVertically(1)) {
                    loadMore();
                }
            };
            content.setOnScrollChangeListener(listener);
        }
    }

    /**
     * Whether the content's scroll change comes from the user: a list dragged or flung, or another view that moved. A
     * RecyclerView reports a change with no move each time it lays out new rows; that one is not the user's.
     */
    private static boolean userScroll(View content, int y, int oldY) {
        if (content instanceof RecyclerView) {
            return ((RecyclerView) content).getScrollState() != RecyclerView.SCROLL_STATE_IDLE;
        }
        return y != oldY;
    }

    private boolean canLoadMore() {
        return mEnableLoadMore && mLoadMoreListener != null && !mNoMoreData && !mLoading;
    }

    private void refresh() {
        mRefreshing = true;
        mNoMoreData = false;
        mRefreshListener.onRefresh(this);
    }

    private void loadMore() {
        mLoading = true;
        mLoadMoreListener.onLoadMore(this);
    }

    private boolean startDrag(MotionEvent ev) {
        View content = getChildAt(0);
        float dy = ev.getY() - mDownY;
        if (content == null || mRefreshing || mLoading) {
            mDragMode = 0;
        } else if (dy > mTouchSlop && mRefreshListener != null && !content.canScrollVertically(-1)) {
            mDragMode = 1;
        } else if (dy < -mTouchSlop && canLoadMore() && !content.canScrollVertically(1)) {
            mDragMode = -1;
        }
        return mDragMode != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDragMode = 0;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragMode = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragMode != 0 || startDrag(ev)) {
                    float offset = (ev.getY() - mDownY) / 2;
                    content.setTranslationY(mDragMode > 0 ? Math.max(0, offset) : Math.min(0, offset));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragMode != 0) {
                    boolean reached = Math.abs(content.getTranslationY()) >= mTriggerDistance;
                    // The content springs back as soon as the finger lifts, even when this starts
                    // a refresh or a load. The library holds its header or footer open until
                    // finishRefresh or finishLoadMore is called.
                    content.animate().translationY(0);
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && reached) {
                        if (mDragMode > 0) {
                            refresh();
                        } else {
                            loadMore();
                        }
                    }
                    mDragMode = 0;
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        mEnableAutoLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        mRefreshing = false;
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        mLoading = false;
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        mLoading = false;
        mNoMoreData = true;
        return this;
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        mNoMoreData = false;
        return this;
    }
}
