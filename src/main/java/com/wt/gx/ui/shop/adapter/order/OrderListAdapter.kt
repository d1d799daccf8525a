/*
 * Renders each order as a card showing creation time, status text, a pay total formatted to two
 * decimals, a coupon and freight line, and a set of action buttons. The buttons are chosen first
 * by after-sale status and then by order status. A nested RecyclerView lists the order's products
 * through a new OrderItemAdapter on every bind. Row button taps go through the base adapter's item
 * child click listener. Inside the nested list, a product tap opens ShopDetailsAct with the
 * product id under "pId", and a refund tap is forwarded with the order status to
 * IProductAfterClickListener.
 */
package com.wt.gx.ui.shop.adapter.order

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.gx.R
import com.wt.gx.http.bean.OrderInfo
import com.wt.gx.http.bean.OrderProductInfo
import com.wt.gx.ui.shop.act.ShopDetailsAct

import java.text.DecimalFormat

class OrderListAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<OrderInfo>(recyclerView, R.layout.item_order) {

    /**
     * Registers ten child ids with the base adapter, and a tap on any of them reaches the owner's
     * item child click listener. Views that fillData sets to GONE receive no taps, so which
     * actions are reachable follows the status branches below.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.text_left)
        helper.setItemChildClickListener(R.id.text_right_one)
        helper.setItemChildClickListener(R.id.text_wl)
        helper.setItemChildClickListener(R.id.text_right_two)
        helper.setItemChildClickListener(R.id.text_refund)
        helper.setItemChildClickListener(R.id.text_pay)
        helper.setItemChildClickListener(R.id.text_del)
        helper.setItemChildClickListener(R.id.text_receive)
        helper.setItemChildClickListener(R.id.text_query_comment)
    }


    /**
     * Null until set, and refund taps from nested lists do nothing in that case. The field is read
     * at tap time, so setting it after rows are bound still takes effect.
     */
    private var mListener: IProductAfterClickListener? = null

    fun setOnProductAfterClickListener(listener: IProductAfterClickListener){
        this.mListener = listener
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderInfo) {
        val statusInfo = model.status_info
        //加载数据、设置显示
        helper.setText(R.id.text_orderTime, model.create_time)
        val mOrderStatus = helper.getTextView(R.id.text_status)
        mOrderStatus.setText(statusInfo.msg1)

        val mTotalMoney = helper.getTextView(R.id.text_total_money)
        // The total goes through stringToFormat. For example, a pay_price of 12.5 becomes "12.5"
        // and then shows as "¥12.50".
        mTotalMoney.setText("¥" + stringToFormat(model.pay_price.toString()))
        // Coupon and freight are formatted the same way. For example, coupon 5 and freight 0 show
        // as -￥5.00 and ￥0.00 inside the parentheses.
        helper.setText(R.id.text_discount, "(优惠券：-￥${stringToFormat(model.coupon_price.toString())}   运费：￥${stringToFormat(model.send_price.toString())})")

        val bLeft = helper.getTextView(R.id.text_left)
        val bRightOne = helper.getTextView(R.id.text_right_one)
        val bRightThree = helper.getTextView(R.id.text_wl)

        val bRightRefundDetail = helper.getTextView(R.id.text_refund)
        // The text is reset on every bind, but only the after-sale branch makes this button
        // visible.
        bRightRefundDetail.text = "查看详情"

        val bRightTwo = helper.getTextView(R.id.text_right_two)
        val bPay = helper.getTextView(R.id.text_pay)
        val bDelete = helper.getTextView(R.id.text_del)
        val bReceive = helper.getTextView(R.id.text_receive)
        val bQueryComment = helper.getTextView(R.id.text_query_comment)

        //根据售后状态和订单状态设置按钮显示
        if (model.after_status > 0) {
            // Sets both colours and every button too, as the status branches do, so a recycled row
            // keeps no pay, delete, receive or other button and no red total.
            mOrderStatus.setTextColor(Color.parseColor("#999999"))
            mTotalMoney.setTextColor(Color.parseColor("#090909"))
            bLeft.visibility = View.GONE
            bRightOne.visibility = View.GONE
            bRightThree.visibility = View.GONE
            bRightTwo.visibility = View.GONE
            bRightRefundDetail.visibility = View.VISIBLE
            bPay.visibility = View.GONE
            bDelete.visibility = View.GONE
            bReceive.visibility = View.GONE
            bQueryComment.visibility = View.GONE
        }else{
            // Each branch sets both colours and all nine buttons, so rows never inherit state.
            // Status 1 shows text_right_one, text_right_two and text_pay with the total in the
            // same colour as the status. Status 2 shows only text_right_two. Status 3 shows
            // text_wl, text_right_two and text_del. Status 4 shows text_left, text_right_two and
            // text_receive. Status 5 shows text_left, text_right_two and text_query_comment.
            // Status 6, status 7 and any other value show only text_left and text_right_two.
            if (statusInfo.status == 1){
                mOrderStatus.setTextColor(Color.parseColor("#DC3B40"))
                mTotalMoney.setTextColor(Color.parseColor("#DC3B40"))
                bLeft.visibility = View.GONE
                bRightOne.visibility = View.VISIBLE
                bRightThree.visibility = View.GONE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.VISIBLE
                bDelete.visibility = View.GONE
                bReceive.visibility = View.GONE
                bQueryComment.visibility = View.GONE
            }else if (statusInfo.status == 2) {
                mOrderStatus.setTextColor(Color.parseColor("#DC3B40"))
                mTotalMoney.setTextColor(Color.parseColor("#090909"))
                bLeft.visibility = View.GONE
                bRightOne.visibility = View.GONE
                bRightThree.visibility = View.GONE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.GONE
                bDelete.visibility = View.GONE
                bReceive.visibility = View.GONE
                bQueryComment.visibility = View.GONE
            }else if (statusInfo.status == 3){
                mOrderStatus.setTextColor(Color.parseColor("#DC3B40"))
                mTotalMoney.setTextColor(Color.parseColor("#090909"))
                bLeft.visibility = View.GONE
                bRightOne.visibility = View.GONE
                bRightThree.visibility = View.VISIBLE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.GONE
                bDelete.visibility = View.VISIBLE
                bReceive.visibility = View.GONE
                bQueryComment.visibility = View.GONE
            }else if (statusInfo.status == 4) {
                mOrderStatus.setTextColor(Color.parseColor("#DC3B40"))
                mTotalMoney.setTextColor(Color.parseColor("#090909"))
                bLeft.visibility = View.VISIBLE
                bRightOne.visibility = View.GONE
                bRightThree.visibility = View.GONE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.GONE
                bDelete.visibility = View.GONE
                bReceive.visibility = View.VISIBLE
                bQueryComment.visibility = View.GONE
            }else if (statusInfo.status == 5) {
                // From status 5 on, including the final else, the status text switches from the
                // colour used for 1 to 4 to the one used in the after-sale branch.
                mOrderStatus.setTextColor(Color.parseColor("#999999"))
                mTotalMoney.setTextColor(Color.parseColor("#090909"))
                bLeft.visibility = View.VISIBLE
                bRightOne.visibility = View.GONE
                bRightThree.visibility = View.GONE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.GONE
                bDelete.visibility = View.GONE
                bReceive.visibility = View.GONE
                bQueryComment.visibility = View.VISIBLE
            }else if (statusInfo.status == 6) {
                mOrderStatus.setTextColor(Color.parseColor("#999999"))
                mTotalMoney.setTextColor(Color.parseColor("#090909"))
                bLeft.visibility = View.VISIBLE
                bRightOne.visibility = View.GONE
                bRightThree.visibility = View.GONE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.GONE
                bDelete.visibility = View.GONE
                bReceive.visibility = View.GONE
                bQueryComment.visibility = View.GONE
            }else if (statusInfo.status == 7) {
                mOrderStatus.setTextColor(Color.parseColor("#999999"))
                mTotalMoney.setTextColor(Color.parseColor("#090909"))
                bLeft.visibility = View.VISIBLE
                bRightOne.visibility = View.GONE
                bRightThree.visibility = View.GONE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.GONE
                bDelete.visibility = View.GONE
                bReceive.visibility = View.GONE
                bQueryComment.visibility = View.GONE
            }else{
                mOrderStatus.setTextColor(Color.parseColor("#999999"))
                mTotalMoney.setTextColor(Color.parseColor("#090909"))
                bLeft.visibility = View.VISIBLE
                bRightOne.visibility = View.GONE
                bRightThree.visibility = View.GONE
                bRightTwo.visibility = View.VISIBLE
                bRightRefundDetail.visibility = View.GONE
                bPay.visibility = View.GONE
                bDelete.visibility = View.GONE
                bReceive.visibility = View.GONE
                bQueryComment.visibility = View.GONE
            }
        }

        // The nested list is fully reconfigured on every bind, so a recycled row drops the
        // previous order's adapter, listener and products.
        val recyclerView = helper.getView(R.id.item_recyclerView) as RecyclerView
        recyclerView.setHasFixedSize(true)
        // With nested scrolling disabled, the outer list handles the scrolling gestures.
        recyclerView.setNestedScrollingEnabled(false)
        recyclerView.setFocusableInTouchMode(false)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        val adapter = OrderItemAdapter(recyclerView)
        // With this flag false, OrderItemAdapter hides its refund button for every product. The
        // status is still passed, so the button logic there depends only on this flag.
        adapter.isShowRefundBtn = false
        adapter.setOrderStatus(statusInfo.status)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The listener captures this order's statusInfo and this adapter. The position indexes
        // adapter.data, which is the son_list assigned below.
        adapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, childView: View, position: Int) {
                val mProductInfo = adapter.data.get(position)
                if (childView.getId() == R.id.product_layout) {
                    val args = Bundle()
                    args.putInt("pId", mProductInfo.product_id)
                    val intent = Intent(mContext, ShopDetailsAct::class.java)
                    intent.putExtras(args)
                    mContext.startActivity(intent)
                }else if (childView.getId() == R.id.text_refund) {//申请退款
                    // Fires only if a listener was set. The owner receives this order's status and
                    // the tapped product, not the after-sale state.
                    mListener?.onProductClick(statusInfo.status, mProductInfo)
                }
            }
        })
        // Data is assigned last, after the flags and listener are in place, so every product row
        // binds with them.
        adapter.data = model.son_list
    }

    fun stringToFormat(str: String) :String {
        if (str.isEmpty()) {
            return "0.00"
        }
        val decimalFormat = DecimalFormat("#0.00")
        return decimalFormat.format(str.toDouble())
    }
    
    /**
     * Implemented by the screen hosting the list, which decides what a refund tap on a product
     * does. It gets the order status alongside the product because the product data does not
     * include it.
     */
    interface IProductAfterClickListener{
        fun onProductClick(orderStatus: Int, product: OrderProductInfo)
    }
}
