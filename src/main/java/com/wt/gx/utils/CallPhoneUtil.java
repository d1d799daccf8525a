/*
 * Places or prepares a phone call to a given number after two checks: hasSimCard must report a
 * usable SIM, and the CALL_PHONE permission must already be granted. Without a SIM it shows a
 * short toast. Without the permission it shows a toast, opens the system settings screen and sends
 * no call intent. callPhone places the call at once with ACTION_CALL, while callPhoneToDial only
 * opens the dialer with the number filled in through ACTION_DIAL.
 */
package com.wt.gx.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.valtavia.library.utils.log.HHLog;
import com.valtavia.library.utils.toast.ToastManager;

public class CallPhoneUtil {

    public static void callPhone(Context context,String phone) {
        if (hasSimCard(context)) {
            // The number is appended to the tel: scheme as given, with no trimming or escaping; a
            // null phone becomes the text "tel:null".
            Uri uri = Uri.parse("tel:" + phone);

            // The permission is only checked here, never requested, so the user has to grant it
            // from settings.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ToastManager.showShortText(context, "请到设置中打开电话权限");
                //用户取消了手机权限的授权
                Intent localIntent = new Intent(Settings.ACTION_SETTINGS);
                // Opens the general settings screen, not this app's details page; the return keeps
                // ACTION_CALL from being started without the permission, which would throw a
                // SecurityException.
                context.startActivity(localIntent);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(uri);
            context.startActivity(intent);
        } else {
            ToastManager.showShortText(context, "无SIM卡");
        }
    }

    public static void callPhoneToDial(Context context, String phone) {
        if (hasSimCard(context)) {
            Uri uri = Uri.parse("tel:" + phone);

            // Same gate as callPhone: without CALL_PHONE the dialer is not opened and settings are
            // shown instead.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ToastManager.showShortText(context, "请到设置中打开电话权限");
                //用户取消了手机权限的授权
                Intent localIntent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(localIntent);
                return;
            }

            // ACTION_DIAL only shows the dialer with the number filled in; the user still has to
            // press call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(uri);
            context.startActivity(intent);
        } else {
            ToastManager.showShortText(context, "无SIM卡");
        }
    }

    /**
     * 判断手机是否有SIM卡
     *
     * @return 有SIM卡返回true，没有返回false
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        boolean result = true;
        // Only ABSENT and UNKNOWN count as no SIM; every other state, such as one that needs a PIN
        // or is not ready, leaves result true.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        // Logs the outcome at error level on every check.
        HHLog.e(result ? "有SIM卡" : "无SIM卡");
        return result;
    }
}
