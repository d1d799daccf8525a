/*
 * Shows a full-width share dialog at the bottom of the screen with two targets, wechat_layout and
 * circle_layout. A tap on either one passes the tapped view to the OnClick callback, which tells
 * them apart by the view's id, and then the dialog closes. The callback comes from the constructor
 * and is stored by the init block, and it can be replaced later through the public onClick
 * property.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.valtavia.library.utils.dialog.BaseDialog
import com.wt.gx.R

class ShareDialog(context: Context?, onClick: ShareDialog.OnClick?) : BaseDialog(context) {
    var onClick: OnClick? = null
    override fun initLayoutId(): Int {
        return R.layout.dialog_share
    }

    override fun initWindow() {
        windowDeploy(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setOnClickListener(R.id.wechat_layout)
        setOnClickListener(R.id.circle_layout)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.wechat_layout -> {
                if (onClick != null) {
                    onClick!!.click(v)
                }
            }
            R.id.circle_layout -> {
                if (onClick != null) {
                    onClick!!.click(v)
                }
            }
        }
        // This runs after either target is tapped, so the dialog closes even when no callback is
        // set.
        dismiss()
    }

    override fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(onCancelListener)
    }

    override fun initData() {}



    interface OnClick {
        fun click(v: View?)
    }

    init {
        this.onClick = onClick
    }
}
