// Stand-in for YCVideoPlayer's GestureVideoController (com.yc.video.controller): the gesture settings
// are accepted; the stand-in has no seek / volume / brightness gestures.
package com.yc.video.controller;

import android.content.Context;
import android.util.AttributeSet;

public abstract class GestureVideoController extends BaseVideoController {
    public GestureVideoController(Context context) {
        super(context);
    }

    public GestureVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCanChangePosition(boolean canChangePosition) {
    }

    public void setEnableInNormal(boolean enableInNormal) {
    }

    public void setGestureEnabled(boolean gestureEnabled) {
    }
}
