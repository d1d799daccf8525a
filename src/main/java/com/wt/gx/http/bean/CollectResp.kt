/*
 * A collected item: two ids plus a nested Info with the entry's display fields, which starts as an
 * empty Info, so info is non-null after construction.
 */
package com.wt.gx.http.bean

import com.wt.gx.pro.ProBean

class CollectResp(
    var return_id: Int = 0,
    var ml_id: Int = 0,
    var info: Info = Info()
) : ProBean() {
    class Info(
        var course_type: Int = 0,
        var id: Int = 0,
        var title: String = "",
        var file_url: String = "",
        var course_id: Int = 0,
        var icon: String = "",
        var bref: String = "",
        var price: String = "",
        var study_num: Int = 0
    ) : java.io.Serializable
}
