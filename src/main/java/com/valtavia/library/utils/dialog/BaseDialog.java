/*
 * Subclasses provide a layout and four hooks. When the platform calls onCreate, it strips the
 * title, sets the layout, clears the window background and calls the hooks in order. Clicks all
 * funnel through one shared listener into onViewClick, where a subclass tells views apart by id.
 */
package com.valtavia.library.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valtavia.library.utils.toast.ToastManager;

/**
 * Dialog on a transparent window: onCreate sets initLayoutId as content, then runs initWindow,
 * initView and initData (so setters work right after show()). Views registered with
 * setOnClickListener(id) report to onViewClick.
 */
public abstract class BaseDialog extends Dialog {

    private final View.OnClickListener mClickListener = v -> onViewClick(v);

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected abstract int initLayoutId();

    protected abstract void initWindow();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void onViewClick(View v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because requesting a window feature after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(initLayoutId());
        // With a transparent window background, only what the layout itself draws is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // initWindow runs after the content is set, so windowDeploy changes apply to the finished
        // window.
        initWindow();
        initView();
        initData();
    }

    protected <T extends View> T getView(int id) {
        return findViewById(id);
    }

    protected void setOnClickListener(int viewId) {
        // The id must exist in the layout set in onCreate. Otherwise findViewById returns null and
        // this throws, so call it from initView or later.
        findViewById(viewId).setOnClickListener(mClickListener);
    }

    /**
     * Window width and height in pixels or MATCH_PARENT (-1) / WRAP_CONTENT (-2), and its gravity.
     */
    protected void windowDeploy(int width, int height, int gravity) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        getWindow().setAttributes(params);
    }

    protected void windowDeploy(float width, float height, int gravity) {
        // The casts truncate, so 300.9f becomes 300, while -1f and -2f keep their MATCH_PARENT and
        // WRAP_CONTENT meanings.
        windowDeploy((int) width, (int) height, gravity);
    }

    public void showToast(String msg) {
        ToastManager.showShortText(getContext(), msg);
    }
}
