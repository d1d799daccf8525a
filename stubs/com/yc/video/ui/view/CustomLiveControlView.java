// Stand-in for YCVideoPlayer's CustomLiveControlView (com.yc.video.ui.view): the live-stream control bar: an empty view here.
package com.yc.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CustomLiveControlView extends FrameLayout implements InterControlView {
    public CustomLiveControlView(Context context) {
        super(context);
    }

    public CustomLiveControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLiveControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
