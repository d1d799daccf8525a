/*
 * View callback receiving the share URL that SharePresenter reads from its response.
 */
package com.wt.gx.interface_

import com.wt.gx.pro.IProView

interface IShareInterface : IProView {
    fun setShareUrl(shareUrl: String)
}
