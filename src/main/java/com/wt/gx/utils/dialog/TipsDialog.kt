/*
 * Shows a centered confirm dialog with a title, a message and cancel and confirm buttons. initView
 * writes default button texts, and the setters replace the title, message and button texts. Either
 * button passes the tapped view to the optional OnClick and then dismisses the dialog. The caller
 * tells cancel from confirm by the view's id.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wt.gx.R
import com.wt.gx.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_tips.*

class TipsDialog :ProDialog {
    // May stay null, in which case either button only dismisses the dialog.
    private var onClick:OnClick?=null

    constructor(context:Context?) : super(context) {

    }
    constructor(context: Context?, click: OnClick?)  : super(context) {
        onClick =click
    }

    // Replaces any listener given to the constructor; passing null removes it.
    fun setOnClickListener(click: OnClick?) {
        this.onClick =click
    }

    override fun initWindow() {
        val attributes: WindowManager.LayoutParams = window!!.attributes
        // Full width, content height, centered.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = attributes
        window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // setCancelText and setConfirmText replace these defaults when called after this.
        setCancelText("取消")
        setConfirmText("确定")

        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    override fun initData() {
    }

    fun setTipsTitle(title:String?){
        text_tip_title.text = title
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_tips
    }

    fun setTips(tips :String?){
        tv_tips.text =tips
    }

    fun setCancelText(cancelText: String?) {
        tv_cancel.text = cancelText
    }

    fun setConfirmText(confirmText: String?) {
        tv_confirm.text = confirmText
    }
    // Declared as a fun interface so callers can pass a lambda.
    fun interface OnClick{
        fun click(view: View)
    }

    override fun onViewClick(v: View) {
        when(v.id){
            R.id.tv_cancel,R.id.tv_confirm ->{
                // The callback runs before dismiss, while the dialog is still showing.
                onClick?.click(v)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }
}
