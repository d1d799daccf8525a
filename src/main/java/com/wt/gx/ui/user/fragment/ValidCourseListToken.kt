/*
 * Gson type token that describes a list of CourseResp, used to parse the valid course array.
 */
package com.wt.gx.ui.user.fragment

import com.google.gson.reflect.TypeToken
import com.wt.gx.http.bean.CourseResp

class ValidCourseListToken : TypeToken<List<CourseResp>>() {
}
