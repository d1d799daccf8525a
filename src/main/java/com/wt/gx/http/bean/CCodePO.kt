/*
 * Middle tier pairing an id and title with its AddressInfoPO children.
 */
package com.wt.gx.http.bean

data class CCodePO(
    val id: Int,
    val title: String,
    val three_list: List<AddressInfoPO>
)
