// Stand-in for IndicatorSeekBar's Indicator (com.warkiz.widget): the bubble shown over the thumb while
// it is dragged; its content view is stubs/res/layout/isb_indicator.xml (TextView @id/text_seek).
package com.warkiz.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class Indicator {
    private final View mContentView;
    private final PopupWindow mPopup;

    Indicator(View contentView) {
        mContentView = contentView;
        mPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View getContentView() {
        return mContentView;
    }

    void show(View anchor, int thumbX) {
        mContentView.measure(0, 0);
        int x = thumbX - mContentView.getMeasuredWidth() / 2;
        int y = -anchor.getHeight() - mContentView.getMeasuredHeight();
        if (mPopup.isShowing()) {
            mPopup.update(anchor, x, y, -1, -1);
        } else {
            mPopup.showAsDropDown(anchor, x, y);
        }
    }

    void hide() {
        mPopup.dismiss();
    }
}
