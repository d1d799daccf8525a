/*
 * Shows short toasts through the application context rather than the caller's.
 */
package com.valtavia.library.utils.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

    public static void showShortText(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
