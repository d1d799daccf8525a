/*
 * A serializable user profile with token and account codes; editType and verifyCode sit beside the
 * response fields and are not transient, so they are serialized too.
 */
package com.wt.gx.http.bean

import java.io.Serializable

class UserInfoResp(
    var uid: Int = 0,
    var token: String = "",
    var user_type: Int = 0,
    var is_bang: Int = 0,
    var username: String = "",
    var head_icon: String = "",
    var mobile: String = "",
    var sex: Int = 0,
    var birthday: String = "",
    var area: String = "",
    var reg_time: String = "",
    var valid_time: String = "",
    var wx_openid: String = "",
    var share_url: String = "",
    var kefu_mobile: String = "",
    var kefu_ewm: String = "",
    var cancel_user: Int = 0,
    var editType: Int = 0,
    var verifyCode: String = ""
) : Serializable
