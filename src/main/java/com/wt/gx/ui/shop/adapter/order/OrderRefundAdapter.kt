/*
 * Shows refund orders in a RecyclerView. Each row has a refund number, the product's icon, title,
 * price and quantity, and an after-sale status tag. The product fields come from the nested
 * info_json object. The status tag's text comes from after_status.msg1, and its colour depends on
 * after_status.status. The tag is also registered for child clicks, so the host screen can react
 * to it.
 */
package com.wt.gx.ui.shop.adapter.order

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.OrderRefundResp

class OrderRefundAdapter(recyclerView: RecyclerView)
    : BGARecyclerViewAdapter<OrderRefundResp>(recyclerView, R.layout.act_order_refund_item){

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Taps on the status tag go to whatever item-child click listener the host sets on this
        // adapter.
        helper.setItemChildClickListener(R.id.text_after_status)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderRefundResp) {
        helper.setText(R.id.text_order_number, "退款编号：${model.order_number}")
        val pInfo = model.info_json
        val after = helper.getTextView(R.id.text_after_status)
        val image = helper.getImageView(R.id.image)
        // Visibility is set on every bind because view holders are reused across rows.
        image.visibility = View.VISIBLE
        ImageUtil.getInstance().loadImage(mContext, image, pInfo.icon)
        helper.setText(R.id.text_title, pInfo.title)
        helper.setText(R.id.text_num, "x ${model.num}")
        helper.setText(R.id.text_price, pInfo.price)
        // This must be reset here. The else branch below sets the tag to GONE, and a reused holder
        // would otherwise keep it hidden for a row with a valid status.
        after.visibility = View.VISIBLE
        val status = model.after_status
        // Statuses -2, 2 and 5 get grey #999999 text with a grey frame. Statuses 1, 3 and 4 get
        // red #DE3B3B text with a red frame. All of them show msg1. Any other value, such as 0,
        // hides the tag.
        when{
            status.status == -2 -> {
                after.text = status.msg1
                after.setTextColor(Color.parseColor("#999999"))
                after.setBackgroundResource(R.drawable.base_radius_frame_gray_5)
            }
            status.status == 1 -> {
                after.text = status.msg1
                after.setTextColor(Color.parseColor("#DE3B3B"))
                after.setBackgroundResource(R.drawable.base_radius_frame_red_5)
            }
            status.status == 2 -> {
                after.text = status.msg1
                after.setTextColor(Color.parseColor("#999999"))
                after.setBackgroundResource(R.drawable.base_radius_frame_gray_5)
            }
            status.status == 3 -> {
                after.text = status.msg1
                after.setTextColor(Color.parseColor("#DE3B3B"))
                after.setBackgroundResource(R.drawable.base_radius_frame_red_5)
            }
            status.status == 4 -> {
                after.text = status.msg1
                after.setTextColor(Color.parseColor("#DE3B3B"))
                after.setBackgroundResource(R.drawable.base_radius_frame_red_5)
            }
            status.status == 5 -> {
                after.text = status.msg1
                after.setTextColor(Color.parseColor("#999999"))
                after.setBackgroundResource(R.drawable.base_radius_frame_gray_5)
            }
            else -> {
                after.visibility = View.GONE
            }
        }
    }

}
