/*
 * initWindow makes the window full width, content height and pinned to the bottom. initView
 * registers three views for clicks, and onViewClick routes them.
 */
package com.valtavia.library.utils.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.valtavia.library.R;

/**
 * Bottom sheet offering the camera (R.id.text_camera) or the album (R.id.text_photo); the clicked
 * view goes to OnClick, which dismisses the dialog itself.
 */
public class PhotoDialog extends BaseDialog {

    private final OnClick onClick;

    public PhotoDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.library_dialog_photo;
    }

    @Override
    protected void initWindow() {
        windowDeploy(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    }

    @Override
    protected void initView() {
        setOnClickListener(R.id.text_camera);
        setOnClickListener(R.id.text_photo);
        setOnClickListener(R.id.library_photo_cancel);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onViewClick(View v) {
        // Cancel is handled here. Camera and album clicks are passed on without dismissing, so the
        // callback decides whether to close; with a null callback they do nothing.
        if (v.getId() == R.id.library_photo_cancel) {
            dismiss();
        } else if (onClick != null) {
            onClick.click(v);
        }
    }

    public interface OnClick {
        void click(View view);
    }
}
