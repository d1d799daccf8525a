/*
 * Shows a centered, full-width confirmation dialog from R.layout.dialog_tips_label, with a title,
 * a message and cancel and confirm buttons. initView puts default cancel and confirm labels on the
 * buttons and registers both button ids with the base class's id-based setOnClickListener, which
 * is a different overload from the one taking an OnClick. A click on either button passes that
 * view to the optional OnClick and then dismisses the dialog, so callers tell cancel from confirm
 * by the view id.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.pro.ProDialog

class TipsDialogLabel : ProDialog {
    private var onClick: OnClick? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, click: OnClick?) : super(context) {
        onClick = click
    }

    /**
     * Replacing the listener takes effect on the next click; with null, a button click only
     * dismisses.
     */
    fun setOnClickListener(click: OnClick?) {
        onClick = click
    }

    override fun initWindow() {
        val window = window!!
        val attributes = window.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        this.window!!.attributes = attributes
        this.window!!.setGravity(Gravity.CENTER)
    }

    override fun initData() {}
    override fun initLayoutId(): Int {
        return R.layout.dialog_tips_label
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    fun setTipsTitle(title: String?) {
        findViewById<BoldTextView>(R.id.text_tip_title).text = title
    }

    fun setTips(tips: String?) {
        findViewById<MediumTextView>(R.id.tv_tips).text = tips
    }

    fun setCancelText(cancelText: String?) {
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
    }

    fun setConfirmText(confirmText: String?) {
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
    }

    override fun onViewClick(v: View) {
        val id = v.id
        if (id == R.id.tv_cancel || id == R.id.tv_confirm) {
            if (onClick != null) {
                onClick!!.click(v)
            }
            // Dismissal follows the listener call for both buttons, so the listener cannot keep
            // the dialog open.
            dismiss()
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick {
        fun click(view: View?)
    }
}
