/*
 * Renders purchased-course orders: image, title, pay time and end date. It also shows three
 * amounts formatted by the model's StringFormatToTwo: list price, deduction with a leading minus,
 * and amount paid. The text_status view acts as the refund control, and its label, text colour and
 * framed background are all picked from refund_status. Taps on it or on the whole row reach the
 * owning screen through item-child clicks.
 */
package com.wt.gx.ui.user.adapter

import android.graphics.Color
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.CourseOrderResp

class UserCourseOrderAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CourseOrderResp>(recyclerView, R.layout.fragment_user_course_order_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.text_status)
    }

    override fun fillData(helper: BGAViewHolderHelper,
                          position: Int,
                          model: CourseOrderResp) {

        val courseImg = helper.getImageView(R.id.img_course)
        ImageUtil.getInstance().loadImage(mContext, courseImg, model.icon)
        helper.setText(R.id.text_name, model.title)
        helper.setText(R.id.text_price, "￥"+model.StringFormatToTwo(model.price))
        helper.setText(R.id.text_pay_time, model.pay_time)
        val dkPrice = helper.getTextView(R.id.text_dk_price)
        // The deduction text is shown even when zero, as "-￥" followed by the formatted value. The
        // comparison below greys zero or negative values, so only a positive deduction is red.
        var fdkPrice = model.dk_price
        dkPrice.setText("-￥"+model.StringFormatToTwo(fdkPrice.toString()))
        if(fdkPrice<=0){
            dkPrice.setTextColor(Color.parseColor("#999999"))
        }else{
            dkPrice.setTextColor(Color.parseColor("#CB4141"))
        }

        helper.setText(R.id.text_money, "￥"+model.StringFormatToTwo(model.pay_price))
        helper.setText(R.id.text_end_date, model.end_time)

        val statusView: TextView = helper.getTextView(R.id.text_status)
        // 0申请 1审核中 2审核通过  3审核不通过  4已撤销

        when(model.refund_status) {
            0->{
                statusView.text = "申请退款"
                statusView.setTextColor(Color.parseColor("#000000"))
                statusView.setBackgroundResource(R.drawable.base_radius_frame_black_5)
            }
            // Status 1 is the only red style and 2 the only grey one; 0, 3 and 4 share the black
            // frame and differ only in label.
            1->{
                statusView.text = "退款中"
                statusView.setTextColor(Color.parseColor("#DE3B3B"))
                statusView.setBackgroundResource(R.drawable.base_radius_frame_red_5)
            }
            2->{
                statusView.text = "退款成功"
                statusView.setTextColor(Color.parseColor("#999999"))
                statusView.setBackgroundResource(R.drawable.base_radius_frame_dcdcdc_5)
            }
            3->{
                statusView.text = "拒绝退款"
                statusView.setTextColor(Color.parseColor("#000000"))
                statusView.setBackgroundResource(R.drawable.base_radius_frame_black_5)
            }
            4->{
                statusView.text = "已撤销"
                statusView.setTextColor(Color.parseColor("#000000"))
                statusView.setBackgroundResource(R.drawable.base_radius_frame_black_5)
            }
        }

    }

}
