// Stand-in for Umeng share's PlatformConfig (com.umeng.socialize): the platform keys, not used here
// because no platform is available.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setWXFileProvider(String authority) {
    }
}
