/*
 * Declares a view interface that adds no members of its own to IBaseView.
 */
package com.wt.gx.pro

import com.valtavia.library.base.IBaseView

interface IProView : IBaseView
