/*
 * On any broadcast, it asks the package manager for this app's launcher intent and starts it.
 * NEW_TASK lets a receiver context start an activity, and a missing launcher intent simply ends
 * the call.
 */
package com.valtavia.library.utils.music.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tapping the player notification brings the app's task back to the front.
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launch);
    }
}
