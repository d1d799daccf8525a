/*
 * Keeps one loading dialog per Context in a static map: show reuses or creates it, applies the
 * cancel flags, shows it and then fills the message view, hidden when the message is empty;
 * dismiss removes the entry and hides the dialog if it is showing.
 */
package com.valtavia.library.weight.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtavia.library.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Spinner dialog with an optional message, at most one per context.
 */
public class LoadingDialog extends Dialog {

    private static final Map<Context, LoadingDialog> DIALOGS = new WeakHashMap<>();

    private LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.library_dialog_loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static void show(Context context, String msg, boolean touchOutside, boolean cancelable) {
        LoadingDialog dialog = DIALOGS.get(context);
        if (dialog == null) {
            dialog = new LoadingDialog(context);
            DIALOGS.put(context, dialog);
        }
        dialog.setCanceledOnTouchOutside(touchOutside);
        dialog.setCancelable(cancelable);
        // show must come before findViewById: Dialog runs onCreate, and so setContentView, during
        // the first show, and before that the message view does not exist.
        dialog.show();
        TextView text = dialog.findViewById(R.id.library_loading_text);
        text.setText(msg);
        text.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    public static void dismiss(Context context) {
        LoadingDialog dialog = DIALOGS.remove(context);
        // The entry is removed even when the dialog was not showing, so the next show builds a new
        // dialog.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
