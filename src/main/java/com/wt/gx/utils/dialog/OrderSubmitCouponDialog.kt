/*
 * Shows a bottom dialog that lists coupons for an order and lets the user pick one with a tap on
 * its row. initView builds the RecyclerView and its ItemAdapter. setCouponList, setSelectCouponId
 * and getSelectCoupon all reach the adapter through mAdapter!!, so they throw until initView has
 * run. Selection lives in each CouponInfo's isSelect flag, which the adapter draws as a check
 * image. The confirm button hands the selected coupon, or null, to the OnClick callback.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.bean.CouponInfo
import com.wt.gx.pro.ProDialog

class OrderSubmitCouponDialog(context: Context,click:OnClick) : ProDialog(context){
    private val onClick: OnClick? = click
    private var mAdapter: ItemAdapter? = null
    override fun initWindow() {
        // Height is two thirds of the phone height, and the integer division runs first, so a
        // height of 1000 gives 333 * 2 = 666.
        windowDeploy(WindowManager.LayoutParams.MATCH_PARENT,Apps.getPhoneHeight()/3*2,Gravity.BOTTOM)

    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View, position: Int) {
                var couponInfo=mAdapter!!.data[position]
                when(childView.id){
                    R.id.itemLayout->{
                        // Toggle the tapped coupon and clear all others
                        for (item in mAdapter!!.data){
                            if (couponInfo.id==item.id){
                                // couponInfo is the tapped row itself, so this flips its flag:
                                // tapping an already selected coupon leaves nothing selected, and
                                // tapping another selects it while the loop clears the rest.
                                item.isSelect=!couponInfo.isSelect
                            }else
                                item.isSelect=false
                        }
                        // Any row's flag may have changed, so all rows are rebound to redraw their
                        // check images.
                        mAdapter!!.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    fun setCouponList(couponList:ArrayList<CouponInfo>){
        // Replaces the adapter's list, and later selection changes are written into the CouponInfo
        // objects of this list.
        mAdapter!!.data=couponList
    }

    /**
     * Selects the coupons whose id equals couponId and clears all others; if none matches, nothing
     * stays selected and getSelectCoupon returns null.
     */
    fun setSelectCouponId(couponId:Int){
       for (item in mAdapter!!.data){
           item.isSelect=false
           if (couponId==item.id)item.isSelect=true
       }
        mAdapter!!.notifyDataSetChanged()
    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.btn_confirm)
    }

    override fun onViewClick(v: View) {
        when(v.id){
            R.id.img_close->{
                dismiss()
            }
            R.id.btn_confirm->{
                // The dialog stays open after confirm, so it only closes through the callback or
                // img_close.
                onClick?.click(getSelectCoupon())
            }
        }
    }

    /**
     * Returns the first coupon with isSelect set, or null when the list is empty or nothing is
     * selected.
     */
    fun getSelectCoupon():CouponInfo?{
        for (item in mAdapter!!.data){
            if (item.isSelect)return item
        }
        return null
    }

    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CouponInfo>(recyclerView, R.layout.dialog_order_submit_coupon_item){
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CouponInfo) {
            // val is turned into a Double and then into text, so 5 becomes "5.0", before
            // StringFormatToOne formats it.
            helper.setText(R.id.text_coupon_money, model.StringFormatToOne(model.`val`.toDouble().toString()))
            helper.setText(R.id.text_coupon_type,model.type_title)
            helper.setText(R.id.text_coupon_content,model.title)
            helper.setText(R.id.text_endtime, model.end_time)
            val imageView= helper.getImageView(R.id.img_select)
            // The check image follows isSelect, which the click handler and setSelectCouponId set
            // before they rebind the rows.
            if (model.isSelect){
                imageView.setImageResource(R.mipmap.pic_check_select)
            }else
                imageView.setImageResource(R.mipmap.pic_check_normal)
        }
    }

    interface OnClick {
        fun click(coupon: CouponInfo?)
    }
    override fun initLayoutId(): Int {
        return R.layout.dialog_order_submit_coupon
    }
}
