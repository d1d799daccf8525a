// Stand-in for YCVideoPlayer's BaseToast (com.yc.video.tool): a short toast; the controllers hand it
// the application context.
package com.yc.video.tool;

import android.content.Context;
import android.widget.Toast;

public final class BaseToast {
    private static Context sContext;

    private BaseToast() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void showRoundRectToast(String notice) {
        if (sContext != null) {
            Toast.makeText(sContext, notice, Toast.LENGTH_SHORT).show();
        }
    }
}
