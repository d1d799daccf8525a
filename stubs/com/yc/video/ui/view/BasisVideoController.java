// Stand-in for YCVideoPlayer's BasisVideoController (com.yc.video.ui.view): a gesture controller with no
// layout of its own.
package com.yc.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.yc.video.controller.GestureVideoController;

public class BasisVideoController extends GestureVideoController {
    public BasisVideoController(Context context) {
        super(context);
    }

    public BasisVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasisVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
