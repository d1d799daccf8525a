/*
 * A serializable image entry: image URL, a link type code and a target URL.
 */
package com.wt.gx.http.bean

import java.io.Serializable

class BannerResp(
    var imgurl: String = "",
    var linktype: Int = 0,
    var url: String = ""
) : Serializable
