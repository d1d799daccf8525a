/*
 * Shows a centred, full-width dialog for editing a nickname, built on ProDialog. initView binds
 * the title and the edit field, and initData registers the save button. The optional setters
 * change the title, hint and prefilled text after initView, and each one ignores empty strings.
 * Save trims the input and rejects an empty result with a toast while keeping the dialog open;
 * otherwise it passes the text to OnClick and dismisses.
 */
package com.wt.gx.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wt.gx.R;
import com.wt.gx.pro.ProDialog;

/**
 *   用户昵称修改
 */
public class UserNickNameDialog extends ProDialog {

    private OnClick onClick;

    public UserNickNameDialog(@NonNull Context context, OnClick click) {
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
        mTextTitle = getView(R.id.text_title);
        mEditText = getView(R.id.editView);
    }

    @Override
    protected void initData() {

        setOnClickListener(R.id.text_save);
    }

    private TextView mTextTitle;
    private EditText mEditText = null;


    @Override
    protected int initLayoutId() {
        return R.layout.dialog_user_nickname;
    }

    @Override
    protected void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.text_save) {

            String editTextMsg = getEditTextMsg();

            // Whitespace-only names are refused: for example "   " trims to "" and only shows the
            // toast.
            if (editTextMsg.isEmpty()) {
                showToast("请输入内容");
                return;
            }

            if (onClick != null) {
                onClick.click(editTextMsg);
            }
            // Reached only with non-empty text.
            dismiss();
        }
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    public void setShowTitle(String title){
        // An empty title keeps the layout's default text; title must not be null.
        if (title.isEmpty()) {
            return;
        }
        mTextTitle.setText(title);
    }

    public void setShowEditHint(String hint){
        if (hint.isEmpty()) {
            return;
        }
        mEditText.setHint(hint);
    }

    public void setShowEditText(String text){
        if (text.isEmpty()) {
            return;
        }
        // Prefills the field; the text is trimmed only when it is read back on save.
        mEditText.setText(text);
    }

    private String getEditTextMsg(){
        return mEditText.getText().toString().trim();
    }

    public interface OnClick {

        void click(String content);
    }
}
