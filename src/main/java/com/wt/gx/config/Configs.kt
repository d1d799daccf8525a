/*
 * Collects mutable strings in a companion object named BaseKey: an app id, plus key names for
 * login, user profile, contact and search record values.
 */
package com.wt.gx.config

class Configs {

    companion object BaseKey {
        var WX_APPID = "YOUR_WX_APP_ID"
        var isAgreement = "isAgreement"
        var isLogin = "isLogin"
        var UID = "uid"
        var TOKEN = "token"
        var USER_NAME = "userName"
        var USER_TYPE = "userType"
        var USER_PHONE = "userPhone"
        var USER_HEADER = "userHeader"
        var INVITE_CODE = "inviteCode"
        var KEFU_PHONE = "kefuPhone"

        var SEARCH_RECORD = "searchRecord"
    }
}
