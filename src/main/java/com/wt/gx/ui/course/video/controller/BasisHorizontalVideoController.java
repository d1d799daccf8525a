/*
 * A full-screen-capable gesture video controller that builds its own set of control components and
 * switches between live and on-demand controls according to the static IS_LIVE flag. initView
 * finds the lock button and loading spinner, enables gestures and orientation handling, then
 * clears and rebuilds the components through addDefaultControlComponent, which calls
 * changePlayType. Player-mode and play-state callbacks keep the lock button and spinner in step
 * with playback, and play state and progress are also forwarded to an optional
 * IVideoPlayingListener. Because IS_LIVE is only read inside changePlayType, it must be set before
 * that call for the matching controls to appear.
 */
package com.wt.gx.ui.course.video.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wt.gx.R;
import com.wt.gx.ui.course.video.weight.CustomCourseBottomView;
import com.wt.gx.ui.course.video.weight.CustomErrorView;
import com.wt.gx.ui.course.video.weight.CustomTitleView;
import com.yc.video.controller.GestureVideoController;
import com.yc.video.tool.BaseToast;
import com.yc.video.tool.PlayerUtils;
import com.yc.video.ui.view.CustomCompleteView;
import com.yc.video.ui.view.CustomGestureView;
import com.yc.video.ui.view.CustomLiveControlView;
import com.yc.video.ui.view.CustomOncePlayView;
import com.yc.video.ui.view.CustomPrepareView;

public class BasisHorizontalVideoController extends GestureVideoController implements View.OnClickListener {

    /**
     * Set in initView and used to build every control component and to read toast strings, so
     * addDefaultControlComponent must not run before initView.
     */
    private Context mContext;

    private ImageView mLockButton;
    private ProgressBar mLoadingProgress;
    private ImageView thumb;
    /**
     * Created lazily on the first non-live changePlayType and kept afterwards, so switching modes
     * re-adds the same instance instead of building a new one.
     */
    private CustomCourseBottomView vodControlView;
    private TextView tvLiveWaitMessage;
    private CustomTitleView titleView;
    private CustomOncePlayView customOncePlayView;
    private CustomLiveControlView liveControlView;
    /**
     * Static, so every instance shares it; changing it has no visible effect until changePlayType
     * is called again.
     */
    public static boolean IS_LIVE;

    /**
     * Optional receiver of forwarded play state and progress; while null, nothing is forwarded.
     */
    private IVideoPlayingListener mPlayListener = null;

    public void setCustomPlayListener(IVideoPlayingListener mPlayListener) {
        this.mPlayListener = mPlayListener;
    }

    public BasisHorizontalVideoController(Context context) {
        this(context, null);
    }

    public BasisHorizontalVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasisHorizontalVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.custom_video_player_standard;
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        mContext = context;
        initFindViewById();
        initListener();
        initConfig();
    }

    private void initFindViewById() {
        mLockButton = findViewById(R.id.lock);
        mLoadingProgress = findViewById(R.id.loading);
    }

    private void initListener() {
        mLockButton.setOnClickListener(this);
    }

    /**
     * Components are cleared before the defaults are added so that running this setup again does
     * not leave two sets of views attached.
     */
    private void initConfig() {
        setEnableOrientation(true);
        setCanChangePosition(true);
        setEnableInNormal(true);
        setGestureEnabled(true);
        removeAllControlComponent();
        addDefaultControlComponent("");
    }

    /**
     * Adds the completion view (share row hidden), error view, prepare view, title view, the
     * mode-specific controls and finally the gesture view; completion, error and title start
     * hidden, while the prepare view stays visible and its thumbnail is kept for getThumb. Calling
     * this again without removeAllControlComponent attaches a second completion, error, prepare
     * and title view and overwrites thumb and titleView.
     */
    public void addDefaultControlComponent(String title) {
        CustomCompleteView completeView = new CustomCompleteView(mContext);
        completeView.setVisibility(GONE);
        LinearLayout llshare = completeView.findViewById(R.id.ll_share);
        llshare.setVisibility(GONE);
        addControlComponent(completeView);
        CustomErrorView errorView = new CustomErrorView(mContext);
        errorView.setTitle(title);
        errorView.setVisibility(GONE);
        addControlComponent(errorView);
        CustomPrepareView prepareView = new CustomPrepareView(mContext);
        thumb = prepareView.getThumb();
        prepareView.setClickStart();
        addControlComponent(prepareView);
        titleView = new CustomTitleView(mContext);
        titleView.setTitle(title);
        titleView.setVisibility(GONE);
        addControlComponent(titleView);
        changePlayType();

        //手势控制
        addControlComponent(new CustomGestureView(mContext));
    }

    /**
     * Each component is removed before it is added, so repeated calls never attach it twice, and
     * the other mode's components are detached; for example, with IS_LIVE true the live bar and
     * once-play view are attached, the on-demand bar is removed and seeking is turned off.
     */
    public void changePlayType() {
        if (IS_LIVE) {
            if (liveControlView == null) {
                liveControlView = new CustomLiveControlView(mContext);
            }
            removeControlComponent(liveControlView);
            addControlComponent(liveControlView);
            if (customOncePlayView == null) {
                customOncePlayView = new CustomOncePlayView(mContext);
                // Only captured when the once-play view is first created, so getTvLiveWaitMessage
                // returns null until live mode has been used.
                tvLiveWaitMessage = customOncePlayView.getTvMessage();
            }
            removeControlComponent(customOncePlayView);
            addControlComponent(customOncePlayView);
            if (vodControlView != null) {
                removeControlComponent(vodControlView);
            }
        } else {
            if (vodControlView == null) {
                vodControlView = new CustomCourseBottomView(mContext);
                vodControlView.showBottomProgress(true);
            }
            removeControlComponent(vodControlView);
            addControlComponent(vodControlView);
            if (liveControlView != null) {
                removeControlComponent(liveControlView);
            }
            if (customOncePlayView != null) {
                removeControlComponent(customOncePlayView);
            }
        }
        setCanChangePosition(!IS_LIVE);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onClick(View v) {
        // Only the lock button is given this listener; the toggle goes through mControlWrapper,
        // and the button's selected look is updated in onLockStateChanged.
        int id = v.getId();
        if (id == R.id.lock) {
            mControlWrapper.toggleLockState();
        }
    }

    @Override
    protected void onLockStateChanged(boolean isLocked) {
        // The button's selected state mirrors the lock, and a toast announces each change.
        if (isLocked) {
            mLockButton.setSelected(true);
            BaseToast.showRoundRectToast(mContext.getResources().getString(R.string.locked));
        } else {
            mLockButton.setSelected(false);
            BaseToast.showRoundRectToast(mContext.getResources().getString(R.string.unlocked));
        }
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
        // The lock button is only shown or hidden in full screen; in normal mode it keeps the GONE
        // set by the player-mode callback. When controls appear it is animated only if it was
        // hidden, so an already visible button does not replay the animation.
        if (mControlWrapper.isFullScreen()) {
            if (isVisible) {
                if (mLockButton.getVisibility() == GONE) {
                    mLockButton.setVisibility(VISIBLE);
                    if (anim != null) {
                        mLockButton.startAnimation(anim);
                    }
                }
            } else {
                mLockButton.setVisibility(GONE);
                if (anim != null) {
                    mLockButton.startAnimation(anim);
                }
            }
        }
    }

    @Override
    protected void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        switch (playerState) {
            // 普通模式
            case 1001:
                setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mLockButton.setVisibility(GONE);
                break;
            // 全屏模式
            case 1002:
                // In full screen the lock button follows whether the controls are currently
                // showing.
                if (isShowing()) {
                    mLockButton.setVisibility(VISIBLE);
                } else {
                    mLockButton.setVisibility(GONE);
                }
                break;
        }
        //全面屏适配
        if (mActivity != null && hasCutout()) {
            int orientation = mActivity.getRequestedOrientation();
            int sideMargin = PlayerUtils.dp2px(getContext(), 24);
            int cutoutHeight = getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                //竖屏
                FrameLayout.LayoutParams lblp = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lblp.setMargins(sideMargin, 0, sideMargin, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                //横屏
                FrameLayout.LayoutParams lblp = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lblp.setMargins(cutoutHeight + sideMargin, 0, cutoutHeight + sideMargin, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                //反向横屏
                FrameLayout.LayoutParams lblp = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lblp.setMargins(sideMargin, 0, sideMargin, 0);
            }
        }
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        // The listener is told after the parent has handled the state and before the spinner and
        // lock button are updated here.
        if (mPlayListener != null) {
            mPlayListener.onPlayStateChanged(playState);
        }
        // States -1, 2, 3, 4 and 7 only hide the spinner; 0 also clears the lock selection; 1 and
        // 6 show the spinner; 5 hides both spinner and lock button and clears the selection. Any
        // other value leaves both views unchanged.
        switch (playState) {
            case -1:
            case 2:
            case 3:
            case 4:
            case 7:
                mLoadingProgress.setVisibility(GONE);
                break;
            case 0:
                mLockButton.setSelected(false);
                mLoadingProgress.setVisibility(GONE);
                break;
            case 1:
            case 6:
                mLoadingProgress.setVisibility(VISIBLE);
                break;
            case 5:
                mLoadingProgress.setVisibility(GONE);
                mLockButton.setVisibility(GONE);
                mLockButton.setSelected(false);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Checked in order: a locked player consumes Back, shows the controls and a hint; full
        // screen exits full screen and returns its result; otherwise the hosting activity is
        // finished if still alive before the parent's handling runs.
        if (isLocked()) {
            show();
            BaseToast.showRoundRectToast(mContext.getResources().getString(R.string.lock_tip));
            return true;
        }
        if (mControlWrapper.isFullScreen()) {
            return stopFullScreen();
        }
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (PlayerUtils.isActivityLiving(activity)) {
            activity.finish();
        }
        return super.onBackPressed();
    }

    @Override
    protected void setProgress(int duration, int position) {
        super.setProgress(duration, position);
        if (mPlayListener != null) {
            // The listener takes long values, so the int duration and position are widened without
            // change.
            mPlayListener.setProgress(duration, position);
        }
    }

    public ImageView getThumb() {
        return thumb;
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setTitle(title);
        }
    }

    public CustomTitleView getTitleView() {
        return titleView;
    }

    public void setVisibilityTitle(int visibility) {
        // Unlike setTitle, there is no null check, so this requires addDefaultControlComponent to
        // have created the title view.
        getTitleView().setVisibility(visibility);
    }

    public CustomCourseBottomView getBottomView() {
        // Null if only live mode has been set up, since the on-demand bar is created only for
        // non-live playback.
        return vodControlView;
    }

    public TextView getTvLiveWaitMessage() {
        return tvLiveWaitMessage;
    }

}
