// Stand-in for YCVideoPlayer's CustomOncePlayView (com.yc.video.ui.view): a centred message line for
// live streams.
package com.yc.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CustomOncePlayView extends FrameLayout implements InterControlView {
    private final TextView mTvMessage;

    public CustomOncePlayView(Context context) {
        this(context, null);
    }

    public CustomOncePlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomOncePlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTvMessage = new TextView(context);
        mTvMessage.setTextColor(0xFFFFFFFF);
        addView(mTvMessage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public TextView getTvMessage() {
        return mTvMessage;
    }
}
