/*
 * Nineteen String properties of lunar and calendar data for one day, each defaulting to an empty
 * string, so a newly built instance has no null fields.
 */
package com.wt.gx.http.bean

class ZodiacResp(
    var lubarmonth: String = "",
    var lunarday: String = "",
    var tiangandizhiyear: String = "",
    var tiangandizhimonth: String = "",
    var tiangandizhiday: String = "",
    var shengxiao: String = "",
    var fitness: String = "",
    var taboo: String = "",
    var lmonthname: String = "",
    var jieqi: String = "",
    var lunar_festival: String = "",
    var festival: String = "",
    var chongsha: String = "",
    var suisha: String = "",
    var shenwei: String = "",
    var jianshen: String = "",
    var taishen: String = "",
    var pengzu: String = "",
    var xingsu: String = ""
)
