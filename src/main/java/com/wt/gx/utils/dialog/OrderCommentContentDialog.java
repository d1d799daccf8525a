/*
 * Shows a centred, full-width dialog with one edit field and a confirm button. initView binds the
 * field, and initData registers the confirm button. On confirm, the trimmed text goes to the
 * optional OnClick and the dialog dismisses. Empty input is not rejected; it is delivered as an
 * empty string.
 */
package com.wt.gx.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.wt.gx.R;

/**
 *   评价内容
 */
public class OrderCommentContentDialog extends BaseDialog {

    private OnClick onClick;

    public OrderCommentContentDialog(@NonNull Context context,OnClick click) {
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

        mEditText = getView(R.id.edit_content);
    }

    @Override
    protected void initData() {

        setOnClickListener(R.id.btn_confirm);
    }

    private EditText mEditText = null;


    @Override
    protected int initLayoutId() {
        return R.layout.dialog_order_comment_content;
    }

    @Override
    protected void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_confirm) {

            // Trimmed, so whitespace-only input arrives as "".
            String editTextMsg = getEditTextMsg();

            if (onClick != null) {
                onClick.click(editTextMsg);
            }
            // Dismisses whether or not a callback is set.
            dismiss();
        }
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    public void setShowEditHint(String hint){
        // Precondition: hint is non-null. An empty hint leaves the layout's existing hint in
        // place.
        if (hint.isEmpty()) {
            return;
        }
        // Requires initView to have bound mEditText first.
        mEditText.setHint(hint);
    }

    public void setShowEditText(String text){
        // Empty text is ignored rather than clearing the field; null is not accepted.
        if (text.isEmpty()) {
            return;
        }
        mEditText.setText(text);
    }

    private String getEditTextMsg(){
        return mEditText.getText().toString().trim();
    }

    public interface OnClick {

        void click(String content);
    }
}
