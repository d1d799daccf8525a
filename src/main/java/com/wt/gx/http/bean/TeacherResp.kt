/*
 * A serializable teacher: labels, bg_icon as banner entries, price as a Double and course_info as
 * CourseResp items.
 */
package com.wt.gx.http.bean

import java.io.Serializable

class TeacherResp(
    var id: Int = 0,
    var icon: String = "",
    var title: String = "",
    var bref: String = "",
    var label: List<String> = ArrayList(),
    var bg_icon: List<BannerResp> = ArrayList(),
    var content: String = "",
    var price: Double = 0.0,
    var course_info: List<CourseResp> = ArrayList()
) : Serializable
