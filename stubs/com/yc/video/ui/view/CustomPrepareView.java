// Stand-in for YCVideoPlayer's CustomPrepareView (com.yc.video.ui.view): the cover image with a play
// mark, shown until playback starts; setClickStart makes a tap start the player.
package com.yc.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.video.bridge.ControlWrapper;

public class CustomPrepareView extends FrameLayout implements InterControlView {
    private final ImageView mThumb;
    private ControlWrapper mControlWrapper;

    public CustomPrepareView(Context context) {
        this(context, null);
    }

    public CustomPrepareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPrepareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThumb = new ImageView(context);
        mThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mThumb, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        TextView play = new TextView(context);
        play.setText("▶");
        play.setTextSize(36);
        play.setTextColor(0xFFFFFFFF);
        addView(play, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ImageView getThumb() {
        return mThumb;
    }

    public void setClickStart() {
        setOnClickListener(v -> mControlWrapper.start());
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public void onPlayStateChanged(int playState) {
        setVisibility(playState == 0 ? VISIBLE : GONE);
    }
}
