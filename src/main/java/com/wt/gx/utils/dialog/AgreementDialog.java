/*
 * Shows a centred, full-width confirmation dialog with a title, a styled tips body and two
 * buttons, cancel and agree. initView binds the four text views, sets the default button labels
 * and registers both buttons by id. The text setters use those bound views, so they must be called
 * after initView has run. Either button passes the clicked view to the optional OnClick callback
 * and then dismisses the dialog, so the caller tells the choice apart by the view's id.
 */
package com.wt.gx.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.wt.gx.R;

public class AgreementDialog extends BaseDialog {

    /**
     * Optional; when null the buttons only dismiss the dialog.
     */
    private OnClick onClick;

    public AgreementDialog(@NonNull Context context) {
        super(context);
    }
    public AgreementDialog(@NonNull Context context,OnClick click) {
        super(context);
        this.onClick = click;
    }

    /**
     * Replaces any callback given to the constructor; this is separate from the int overload that
     * initView uses to register button ids.
     */
    public void setOnClickListener(OnClick onClick) {
        this.onClick = onClick;
    }

    @Override
    protected void initWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full width with centred gravity; height is left as the layout gives it.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    protected void initView() {
        textTipTitle =getView(R.id.text_tip_title);
        tvTips = getView(R.id.tv_tips);
        tvCancel = getView(R.id.tv_cancel);
        // Default labels only; setCancelText and setConfirmText can override them afterwards.
        setCancelText("取消");
        tvConfirm = getView(R.id.tv_agree);
        setConfirmText("同意并继续");
        setOnClickListener(R.id.tv_cancel);
        setOnClickListener(R.id.tv_agree);
    }

    @Override
    protected void initData() {

    }

    /**
     * Null until initView binds them from the layout.
     */
    private TextView textTipTitle,tvTips,tvCancel,tvConfirm;


    @Override
    protected int initLayoutId() {
        return R.layout.dialog_agreement;
    }

    public void setTipsTitle(String tipsTitle){
        textTipTitle.setText(tipsTitle);
    }

    /**
     * Takes a SpannableString so that styled text can be shown in the body.
     */
    public void setTips(SpannableString tips){
        tvTips.setText(tips);
    }

    public void setCancelText(String cancelText) {
        tvCancel.setText(cancelText);
    }

    public void setConfirmText(String confirmText) {
        tvConfirm.setText(confirmText);
    }

    @Override
    protected void onViewClick(View v) {
        int id = v.getId();
        // Both buttons take the same path; the callback must check v.getId() to learn whether the
        // user agreed or cancelled.
        if (id == R.id.tv_agree || id == R.id.tv_cancel) {
            if (onClick != null) {
                onClick.click(v);
            }
            // Dismisses after the callback, and also when no callback is set.
            dismiss();
        }
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    public interface OnClick {

        void click(View v);
    }
}
