package com.wt.gx.http.bean

import java.io.Serializable

class BrandResp(
    var id: Int = -1,
    var title: String = "",
    var type: Int = 0,
    var icon: String = "",
    var name: String = "",
    var content: String = "",
    var hot_name: String = "",
    var create_time: String = ""
) : Serializable
