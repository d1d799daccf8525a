// Stand-in for YCVideoPlayer's CustomCompleteView (com.yc.video.ui.view): shown when playback has
// completed; holds the share row @id/ll_share.
package com.yc.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CustomCompleteView extends FrameLayout implements InterControlView {
    public CustomCompleteView(Context context) {
        this(context, null);
    }

    public CustomCompleteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0x99000000);
        LinearLayout share = new LinearLayout(context);
        share.setId(com.wt.gx.R.id.ll_share);
        addView(share, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void onPlayStateChanged(int playState) {
        setVisibility(playState == 5 ? VISIBLE : GONE);
    }
}
