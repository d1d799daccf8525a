/*
 * Binds each CouponInfo to an item_coupon row. The price, title, type label and end-date text are
 * copied from the model. The text_status label is chosen from c_type, is_get, get_type and the
 * isMyCoupon flag. Taps on text_status go to the owning screen through the base adapter's
 * item-child click listener.
 */
package com.wt.gx.ui.user.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.gx.R
import com.wt.gx.http.bean.CouponInfo

class CouponListAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CouponInfo>(recyclerView, R.layout.item_coupon) {
    /**
     * Set this before binding, because every row reads it; when true, a row shows only "立即分享" or
     * "去使用".
     */
    var isMyCoupon = false

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper?.setItemChildClickListener(R.id.text_status)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CouponInfo) {

        helper?.setText(R.id.text_price,model?.StringFormatToTwo(model.`val`.toDouble().toString()))
        helper?.setText(R.id.text_content,model?.title)
        helper?.setText(R.id.text_label,model?.type_title)
        helper?.setText(R.id.text_end_date,model?.ftitle)

        val tvStatus = helper?.getTextView(R.id.text_status)

        if(isMyCoupon){

            if(model?.c_type==2){
                tvStatus?.text = "立即分享"
            }else{
                tvStatus?.text = "去使用"
            }
        }else{
            // c_type 2 gives "立即分享" in both modes, before is_get or get_type is looked at.
            if(model?.c_type==2){
                tvStatus?.text = "立即分享"
            }else{
                if(model?.is_get==0){
                    tvStatus?.text = "立即领取"
                }else{
                    // Reached only when is_get is not 0: get_type 1 or 3 shows "去使用", and any
                    // other get_type, e.g. 2, shows "邀请好友".
                    if(model?.get_type==1||model?.get_type==3){
                        tvStatus?.text = "去使用"
                    }else{
                        tvStatus?.text = "邀请好友"
                    }
                }
            }
        }


    }
}
