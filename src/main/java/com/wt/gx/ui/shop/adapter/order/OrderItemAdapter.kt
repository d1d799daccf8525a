/*
 * Binds one product row of an order: a product image, a title, an optional spec line, the price,
 * an "x n" quantity and a refund button. The image uses spec_icon and falls back to icon when
 * spec_icon is empty. The refund button depends on two fields that fillData reads at bind time, so
 * set them before data is assigned, as OrderListAdapter does. Taps on product_layout and
 * text_refund go to whatever item child click listener the owner registers.
 */
package com.wt.gx.ui.shop.adapter.order

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.OrderProductInfo

class OrderItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<OrderProductInfo>(recyclerView, R.layout.item_order_product) {

    /**
     * Checked first in fillData. While false, the refund button is hidden whatever the order or
     * after-sale status.
     */
    var isShowRefundBtn = false
    /**
     * Starts at -1, which matches neither 2 nor 3, so the refund button stays hidden until a real
     * status is set.
     */
    var mOrderStatus = -1

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.product_layout)
        helper.setItemChildClickListener(R.id.text_refund)
    }

    fun setOrderStatus( status: Int){
        this.mOrderStatus = status
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderProductInfo) {
        val productInfo = model.info_json
        val productImage = helper.getImageView(R.id.image_product)

        var icon = productInfo.spec_icon
        if (icon.isEmpty()){
            icon = productInfo.icon
        }

        ImageUtil.getInstance().loadImage(mContext, productImage, icon)
        helper.setText(R.id.text_product_title, productInfo.title)

        val specTitle = productInfo.spec_title
        if (specTitle.isEmpty())
            helper.setVisibility(R.id.text_spec, View.GONE)
        else{
            helper.setVisibility(R.id.text_spec, View.VISIBLE)
            helper.setText(R.id.text_spec, specTitle)
        }
        helper.setText(R.id.text_price, productInfo.price)
        helper.setText(R.id.text_num, "x ${model.num}")

        val mRefundBtn = helper.getTextView(R.id.text_refund)
        // Every path sets visibility explicitly, so a recycled view never keeps the previous row's
        // button.
        if (isShowRefundBtn){
            if (mOrderStatus == 2 || mOrderStatus == 3){
                mRefundBtn.visibility = View.VISIBLE
                val afterStatus = model.buyafter_info
                // An after_status of 0 shows a fixed apply-for-refund label, and 1 to 3 show the
                // server text msg2. Any other value hides the button, even for order status 2 or
                // 3.
                if (afterStatus.after_status == 0){
                    mRefundBtn.text = "申请退款"
                }else if (afterStatus.after_status == 1){
                    mRefundBtn.text = afterStatus.msg2
                }else if (afterStatus.after_status == 2){
                    mRefundBtn.text = afterStatus.msg2
                }else if (afterStatus.after_status == 3){
                    mRefundBtn.text = afterStatus.msg2
                }else{
                    mRefundBtn.visibility = View.GONE
                }
            }else{
                mRefundBtn.visibility = View.GONE
            }
        }else{
            mRefundBtn.visibility = View.GONE
        }
    }
}
