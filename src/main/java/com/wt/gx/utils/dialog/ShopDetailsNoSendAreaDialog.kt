/*
 * Shows a bottom sheet that tells the user about areas the product can't be sent to. The caller
 * passes the text through setNoAreaInfo. Both the close icon and the acknowledge button only
 * dismiss it.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.valtavia.library.utils.dialog.BaseDialog
import com.wt.gx.R
import kotlinx.android.synthetic.main.dialog_shop_no_send_area.*

class ShopDetailsNoSendAreaDialog(context: Context) : BaseDialog(context) {
    override fun initWindow() {
        // Full width, content height, pinned to the bottom.
        windowDeploy(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {


    }
    override fun initLayoutId(): Int {
        return R.layout.dialog_shop_no_send_area
    }
    override fun initData() {
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.btn_know)
    }

    fun setNoAreaInfo(noArea:String){
        // Shows the caller's text as given, with no formatting.
        text_no_area.text = noArea
    }


    override fun onViewClick(v: View) {
        when(v.id){
            // Neither button reports back to the caller; tapping either one only dismisses the
            // dialog.
            R.id.img_close,R.id.btn_know->dismiss()
        }
    }

}
