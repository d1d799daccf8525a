/*
 * Edit screen for the buyer's order remark: the field is pre-filled from the remark extra, and
 * submit returns the trimmed text in the same intent with result code 6666.
 */
package com.wt.gx.ui.shop.act.order

import android.view.View
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularEditView
import com.wt.gx.R
import com.wt.gx.pro.ProAct

/**
 * 买家留言
 */
class OrderSubmitRemarkAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_order_submit_remark
    }

    override fun initView() {
        setTitle("买家留言")
        showRightLabel(R.mipmap.pic_title_icon2)

        findViewById<RegularEditView>(R.id.edit_remark).setText(getDefaultRemark())
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btn_submit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Assumes the launcher passed extras. Reusing that bundle returns every other
                // extra it carried along with the new remark.
                val bundle = intent.extras!!
                bundle.putString("remark",getEditRemark())
                intent.putExtras(bundle)
                setResult(6666,intent)
                finish()
            }

        })
    }

    private fun getEditRemark():String{
        return findViewById<RegularEditView>(R.id.edit_remark).text.toString().trim()
    }

    private fun getDefaultRemark():String{
        val bundle = intent.extras ?: return ""
        // An absent extras bundle and an absent remark key both give an empty field.
        return bundle.getString("remark","")
    }

    override fun initData() {

    }

}
