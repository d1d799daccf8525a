/*
 * Lists refund progress entries as rows showing each BrandResp's content and create_time. The
 * whole row, itemLayout, is registered so the host's item-child click listener receives row taps.
 */
package com.wt.gx.ui.shop.adapter.order

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.gx.R
import com.wt.gx.http.bean.BrandResp

class OrderRefundTimeAdapter(recyclerView: RecyclerView)
    : BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.act_order_refund_time_item){

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
        helper.setText(R.id.text_title, model.content)
        helper.setText(R.id.text_time, model.create_time)
    }

}
