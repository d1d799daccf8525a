// Stand-in for YCVideoPlayer's CustomGestureView (com.yc.video.ui.view): the gesture feedback view: an empty view here.
package com.yc.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CustomGestureView extends FrameLayout implements InterControlView {
    public CustomGestureView(Context context) {
        super(context);
    }

    public CustomGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
