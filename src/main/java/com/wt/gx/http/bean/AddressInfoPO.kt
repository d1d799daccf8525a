/*
 * Picker row holding an id whose wheel label is its title.
 */
package com.wt.gx.http.bean

import com.contrarywind.interfaces.IPickerViewData

data class AddressInfoPO(
    val id: Int,
    val title: String
) : IPickerViewData {
    override fun getPickerViewText(): String {
        return title
    }
}
