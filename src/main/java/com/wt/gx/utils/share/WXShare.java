/*
 * Builds a WeChat web-page message (URL, title, description and an optional 150×150 thumbnail) and
 * sends it through one IWXAPI registered in the constructor. The two scene methods only choose
 * chat or timeline. shareUMengSessionAction first loads the thumbnail with Glide on a background
 * thread, then goes back to the activity's UI thread to send. Every path ends in the private share
 * method.
 */
package com.wt.gx.utils.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.wt.gx.config.Configs;

/** Shares a web page to a WeChat chat or to the WeChat timeline. */
public class WXShare {
    private final Context mContext;
    private final IWXAPI mWxapi;

    public WXShare(Context context) {
        mContext = context;
        // The third argument turns on the SDK's signature check.
        mWxapi = WXAPIFactory.createWXAPI(context, Configs.BaseKey.getWX_APPID(), true);
        mWxapi.registerApp(Configs.BaseKey.getWX_APPID());
    }

    public void shareWXSessionAction(String title, String desc, String url, Bitmap thumb) {
        share(SendMessageToWX.Req.WXSceneSession, title, desc, url, thumb);
    }

    public void shareWXTimelineAction(String title, String desc, String url, Bitmap thumb) {
        share(SendMessageToWX.Req.WXSceneTimeline, title, desc, url, thumb);
    }

    /** The same share with the thumbnail loaded from imageUrl first. */
    public void shareUMengSessionAction(Activity activity, SHARE_MEDIA media, String title, String desc, String url, String imageUrl) {
        // Only SHARE_MEDIA.WEIXIN maps to a chat; any other value, null included, goes to the
        // timeline.
        int scene = media == SHARE_MEDIA.WEIXIN ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        new Thread(() -> {
            Bitmap thumb = null;
            try {
                // submit(...).get() blocks, which is why this runs off the main thread; a failed
                // load leaves thumb null, and the share is sent without a picture.
                thumb = Glide.with(mContext).asBitmap().load(imageUrl).submit(150, 150).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into an effectively final variable so the lambda can capture it.
            Bitmap finalThumb = thumb;
            activity.runOnUiThread(() -> share(scene, title, desc, url, finalThumb));
        }).start();
    }

    private void share(int scene, String title, String desc, String url, Bitmap thumb) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        if (thumb != null) {
            // createScaledBitmap ignores the source's aspect ratio, so a non-square image is
            // stretched to 150×150.
            msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 150, 150, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string tags this request; the time-based suffix makes each one
        // different.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        mWxapi.sendReq(req);
    }
}
