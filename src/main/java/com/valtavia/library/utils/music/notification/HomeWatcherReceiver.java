package com.valtavia.library.utils.music.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtavia.library.utils.log.HHLog;

/**
 * Turns system-dialog, screen and unlock broadcasts into PhysicalKeyListener callbacks. With no
 * listener set, events are only logged.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
    private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
    private PhysicalKeyListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every check is written as constant.equals(value), so a null action or a null reason
        // matches nothing and calls nothing.
        String action = intent.getAction();
        HHLog.e("onReceive: action: " + action);
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS, its broadcast receiver will receive a reason as the key:
            // Home key is long pressed, and the reason its broadcast receiver received is the value: recentapps.
            // Home key is pressed, and the reason its broadcast receiver received is the value: homekey.
            // lock screen is pressed, and the reason its broadcast receiver received is the value: lock.
            // A assist action is detected, and the reason its broadcast receiver received is the value: assist.
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            HHLog.e("reason: " + reason);
            // A reason other than the four listed here is ignored.
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                HHLog.e("homekey");
                if (listener != null) {
                    listener.onHome();
                }
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                HHLog.e("long press home key or activity switch");
                if (listener != null) {
                    listener.onRecentApp();
                }
            } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                HHLog.e("lock");
                if (listener != null) {
                    listener.onLock();
                }
            } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                HHLog.e("assist");
                if (listener != null) {
                    listener.onAssist();
                }
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            HHLog.e("onReceive: 开屏");
            if (listener != null) {
                listener.onScreenOn();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            HHLog.e("onReceive: 锁屏");
            if (listener != null) {
                listener.onScreenOff();
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            HHLog.e("onReceive: 解锁");
            if (listener != null) {
                listener.onUserPresent();
            }
        }
    }

    /**
     * Holds only one listener, so this replaces the previous one. Passing null stops the
     * callbacks.
     */
    public void setListener(PhysicalKeyListener listener) {
        this.listener = listener;
    }
}
