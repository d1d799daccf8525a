/*
 * View callback receiving auth text together with the type it was requested for.
 */
package com.wt.gx.interface_

import com.wt.gx.pro.IProView

interface IAuthInfoInterface : IProView {
    fun setAuthInfo(type: Int, authContent: String)
}
