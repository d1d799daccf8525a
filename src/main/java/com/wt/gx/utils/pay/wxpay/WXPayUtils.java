/*
 * Starts a WeChat payment: the server's order JSON is parsed into a PayReq field by field, the app
 * id from that JSON is registered, and the request is handed to the installed WeChat app.
 */
package com.wt.gx.utils.pay.wxpay;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valtavia.library.utils.log.HHLog;
import com.wt.gx.config.Configs;

import org.json.JSONObject;

/** WeChat pay: the server's prepay data as a PayReq, sent through the WeChat app. */
public class WXPayUtils {
    private final IWXAPI mWxapi;

    public WXPayUtils(Activity activity) {
        // Made with the app id from Configs; onWXPayAction then registers the app id taken from
        // the order.
        mWxapi = WXAPIFactory.createWXAPI(activity, Configs.BaseKey.getWX_APPID());
    }

    public static boolean isWxAppInstalled(Context context) {
        return WXAPIFactory.createWXAPI(context, Configs.BaseKey.getWX_APPID()).isWXAppInstalled();
    }

    public void onWXPayAction(String orderInfo) {
        try {
            // Text that is not JSON throws JSONException, which the catch below only logs; a
            // missing key becomes an empty string through optString.
            JSONObject json = new JSONObject(orderInfo);
            PayReq req = new PayReq();
            req.appId = json.optString("appid");
            req.partnerId = json.optString("partnerid");
            req.prepayId = json.optString("prepayid");
            req.packageValue = json.optString("package");
            req.nonceStr = json.optString("noncestr");
            req.timeStamp = json.optString("timestamp");
            req.sign = json.optString("sign");
            // The order's app id is registered just before sending, so the request goes out under
            // that id.
            mWxapi.registerApp(req.appId);
            mWxapi.sendReq(req);
        } catch (Exception e) {
            HHLog.e("微信支付参数错误：" + e.getMessage());
        }
    }
}
