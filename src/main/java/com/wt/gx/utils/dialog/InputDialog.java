/*
 * Shows a full-width text entry dialog pinned to the bottom of the screen, using the
 * InputDialogTheme style. After every text change the send icon switches between its normal and
 * selected images, depending on whether the trimmed text is empty, and the optional change
 * listener receives the trimmed text. Tapping send, or the keyboard's send action, which simulates
 * that tap, passes the trimmed, non-empty text to OnClick; empty input shows a toast instead.
 * Sending does not dismiss the dialog.
 */
package com.wt.gx.utils.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.library.utils.toast.ToastManager;
import com.wt.gx.R;

public class InputDialog extends BaseDialog {

    /**
     * Fixed at construction; when null, send only validates the input.
     */
    private OnClick onClick;
    /**
     * Set through setOnEditChangeListener; while null, text changes notify no one.
     */
    private onEditChangeListener mListener;
    /**
     * Null until initView; setInitContent and getEditContent both dereference it.
     */
    private EditText etSendContent = null;
    private ImageView imgSend = null;

    public InputDialog(Context context, OnClick onClick) {
        super(context, R.style.InputDialogTheme);
        this.onClick = onClick;
    }

    @Override
    protected void initWindow() {
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.BOTTOM);
    }


    @Override
    protected void initView() {
        etSendContent = getView(R.id.et_send_content);
        imgSend = getView(R.id.img_send);

        setOnClickListener(R.id.img_send);


        etSendContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the trimmed text, so whitespace-only input keeps the normal icon: for
                // example "  " trims to "" and shows pic_send_normal.
                if (getEditContent().isEmpty()) {
                    imgSend.setImageResource(R.mipmap.pic_send_normal);
                } else {
                    imgSend.setImageResource(R.mipmap.pic_send_select);
                }
                if (mListener != null) {
                    // Fires on every edit, including text set through setInitContent.
                    mListener.changeListener(getEditContent());
                }
            }
        });

        etSendContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Reuses the send button's click path so both kinds of input are validated the
                    // same way; returning true consumes the action.
                    imgSend.callOnClick();
                    return true;
                }
                // Other IME actions fall through to the default handling.
                return false;
            }
        });
    }

    /**
     * Must be called after initView; setting the text triggers afterTextChanged, which updates the
     * icon and notifies the listener.
     */
    public void setInitContent(String content) {
        etSendContent.setText(content);
    }

    @Override
    protected void initData() {

    }

    public String getEditContent() {
        // Trims leading and trailing whitespace, so "  hi " yields "hi".
        return etSendContent.getText().toString().trim();
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_input;
    }

    @Override
    protected void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.img_send) {
            String content = getEditContent();
            // Whitespace-only input counts as empty here too.
            if (content.isEmpty()) {
                ToastManager.showShortText(getContext(), "请输入内容");
                return;
            }
            if (onClick != null) {
                // The dialog stays open after sending; the caller decides whether to dismiss it or
                // clear it.
                onClick.click(content);
            }
        }
    }

    /**
     * 设置某控件TextChanged事件监听器
     */
    public void setOnEditChangeListener(onEditChangeListener listener) {
        mListener = listener;
    }

    /**
     * 自定义监听
     */
    public interface onEditChangeListener {
        void changeListener(String content);
    }

    public interface OnClick {

        void click(String content);
    }

}
