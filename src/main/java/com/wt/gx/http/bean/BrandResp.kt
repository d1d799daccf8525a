package com.wt.gx.http.bean

import com.contrarywind.interfaces.IPickerViewData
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
) : Serializable, IPickerViewData {
    /**
     * The picker (courier companies) shows the title as this entry's label.
     */
    override fun getPickerViewText(): String {
        return title
    }
}
