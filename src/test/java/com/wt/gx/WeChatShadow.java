package com.wt.gx;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The WeChat app, present or not, as the SDK's API sees it; it records what the app sends. */
@Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
public class WeChatShadow {
    public static boolean installed;
    public static final List<BaseReq> sent = new ArrayList<>();

    @Implementation
    protected boolean isWXAppInstalled() {
        return installed;
    }

    @Implementation
    protected boolean sendReq(BaseReq req) {
        sent.add(req);
        return true;
    }
}
