/*
 * Top tier: id and title over CCodePO children, giving three nested levels.
 */
package com.wt.gx.http.bean

data class PCACodePO(
    val id: Int,
    val title: String,
    val two_list: List<CCodePO>
)
