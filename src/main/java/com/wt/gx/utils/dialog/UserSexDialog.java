/*
 * Shows a centred, full-width picker for one of two sex values, 1 or 2. The choice is held in
 * mSexType and shown by swapping check images on two ImageViews. Taps on either row, or
 * setDefaultSexType, update mSexType and call onCheckSexType to redraw. Save requires a non-zero
 * value, passes it to OnClick and dismisses. setDefaultSexType dereferences the image views, so it
 * must run after initView.
 */
package com.wt.gx.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wt.gx.R;
import com.wt.gx.pro.ProDialog;

/**
 *   用户性别
 */
public class UserSexDialog extends ProDialog {

    private OnClick onClick;

    public UserSexDialog(@NonNull Context context, OnClick click) {
        super(context);
        this.onClick = click;
    }

    @Override
    protected void initWindow() {
        windowDeploy(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    protected void initView() {

        imgBoy = getView(R.id.img_boy);
        imgGirl = getView(R.id.img_girl);
    }

    /**
     * Resets both images to unchecked first, so any value other than 1 or 2, including 0, shows
     * neither option checked.
     */
    public void onCheckSexType(){

        imgBoy.setImageResource(R.mipmap.pic_check_normal);
        imgGirl.setImageResource(R.mipmap.pic_check_normal);

        if (mSexType == 1) {
            imgBoy.setImageResource(R.mipmap.pic_check_select);
            imgGirl.setImageResource(R.mipmap.pic_check_normal);
        }else if (mSexType == 2) {
            imgGirl.setImageResource(R.mipmap.pic_check_select);
            imgBoy.setImageResource(R.mipmap.pic_check_normal);
        }
    }

    /**
     * Any int is stored: for example 3 shows nothing checked, and save still passes it on, because
     * only 0 is refused.
     */
    public void setDefaultSexType(int sexType){
        mSexType = sexType;
        onCheckSexType();
    }

    @Override
    protected void initData() {

        // Whole row layouts are registered, so a tap anywhere on a row selects it.
        setOnClickListener(R.id.boy_layout);
        setOnClickListener(R.id.girl_layout);
        setOnClickListener(R.id.text_save);
    }

    private ImageView imgBoy,imgGirl;
    /**
     * Starts at 0, meaning nothing is selected yet.
     */
    private int mSexType = 0;//1.男    2.女


    @Override
    protected int initLayoutId() {
        return R.layout.dialog_user_sex;
    }

    @Override
    protected void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.boy_layout) {
            // The selection stays until another tap or setDefaultSexType; nothing is sent until
            // save.
            mSexType = 1;
            onCheckSexType();
        }else if (id == R.id.girl_layout) {
            mSexType = 2;
            onCheckSexType();
        }else if (id == R.id.text_save) {

            // 0 means nothing has been chosen yet. Save is refused until a tap or setDefaultSexType
            // supplies a non-zero value.
            if (mSexType == 0) {
                showToast("请选择性别");
                return;
            }

            // The callback receives the raw int, which is 1 or 2 when it was set by taps.
            if (onClick != null) {
                onClick.click(mSexType);
            }
            // Dismisses only after a valid save; a save with nothing selected keeps the dialog
            // open.
            dismiss();
        }
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    public interface OnClick {

        void click(int sex);
    }
}
