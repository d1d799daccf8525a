/*
 * Binds CourseResp items into fragment_course_item rows, each holding a horizontal and a vertical
 * block, and shows just one of them per item based on img_type. fillData writes the same icon,
 * title, summary, price and learner count into both blocks, so a row needs no extra binding
 * whichever block is visible. Clicks on itemLayout are registered here so the host can receive
 * them through the base adapter's item-child click listener.
 */
package com.wt.gx.ui.course.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.CourseResp

class CourseAdapter(recyclerView: RecyclerView?):
    BGARecyclerViewAdapter<CourseResp>(recyclerView, R.layout.fragment_course_item) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CourseResp) {
        // Both visibilities are set on every bind because rows are recycled, so a row must not
        // keep the block chosen for an earlier item; 1 shows the horizontal block, while 2 and any
        // other value, such as 0, show the vertical one.
        when(model.img_type) {
            1 -> {
                helper.setVisibility(R.id.item_hor, View.VISIBLE)
                helper.setVisibility(R.id.item_ver, View.GONE)
            }
            2 -> {
                helper.setVisibility(R.id.item_hor, View.GONE)
                helper.setVisibility(R.id.item_ver, View.VISIBLE)
            }
            else -> {
                helper.setVisibility(R.id.item_hor, View.GONE)
                helper.setVisibility(R.id.item_ver, View.VISIBLE)
            }
        }

        val imageUrl: String? = model.icon
        val imageView: ImageView? = helper.getImageView(R.id.img_icon_small)
        // One URL feeds both the small icon and the background image below.
        ImageUtil.getInstance().loadImage(mContext, imageView, imageUrl)

        val imageBgView: ImageView? = helper.getImageView(R.id.course_bg)
        ImageUtil.getInstance().loadImage(mContext, imageBgView, imageUrl)

        val title: String? = model.title
        helper.setText(R.id.text_title_hor, title)
        helper.setText(R.id.text_title_ver, title)

        val bref: String? = model.bref
        helper.setText(R.id.text_remark_hor, bref)
        helper.setText(R.id.text_remark_ver, bref)

        val price: String? = model.price
        // The price string goes through the model's StringFormatToTwo before the ￥ prefix is
        // added, and both blocks get the same text.
        helper.setText(R.id.text_price_hor, "￥" + model.StringFormatToTwo(price))
        helper.setText(R.id.text_price_ver, "￥" + model.StringFormatToTwo(price))

        val studyNum: Int = model.study_num
        // The count is followed by a fixed Chinese suffix, so 12 shows as "12人学过".
        helper.setText(R.id.text_sales_hor, "${studyNum}人学过")
        helper.setText(R.id.text_sales_ver, "${studyNum}人学过")

    }

}
