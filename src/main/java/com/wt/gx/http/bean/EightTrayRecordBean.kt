/*
 * A saved chart record: name, sex, birth date parts as strings, a lunar flag, and result kept as
 * an unparsed Gson JsonElement, null by default.
 */
package com.wt.gx.http.bean

import com.google.gson.JsonElement

class EightTrayRecordBean(
    var id: Int = 0,
    var name: String = "",
    var sex: Int = 0,
    var year: String = "",
    var month: String = "",
    var day: String = "",
    var hour: String = "",
    var minute: String = "",
    var islunar: Int = 0,
    var result: JsonElement? = null
)
