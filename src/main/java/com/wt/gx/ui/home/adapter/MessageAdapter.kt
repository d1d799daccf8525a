/*
 * Fills a message row from MessageResp. The time always shows, and the icon shows only for type 1
 * with a non-empty icon. When pt_type is 1, type 1 shows the title and other types show plain
 * content. For any other pt_type, type 1 still shows the title, while other types show content
 * followed by a hint chosen by type and colored by a span.
 */
package com.wt.gx.ui.home.adapter

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.MessageResp

class MessageAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<MessageResp>(recyclerView, R.layout.item_message) {
    override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
        helper!!.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: MessageResp?) {
        helper!!.setText(R.id.text_time, model!!.create_time)

        val imgView = helper!!.getImageView(R.id.img_icon)

        if (model.type == 1 && model.icon.isNotEmpty()) {
            // Visibility is set in both branches because recycled rows keep whatever state they
            // were last bound with.
            imgView.visibility = View.VISIBLE
            ImageUtil.getInstance().loadImage(mContext, imgView, model!!.icon)
        } else {
            imgView.visibility = View.GONE
        }

        val textContent = helper!!.getTextView(R.id.text_content)

        if (model.pt_type == 1) {
            if (model.type == 1) {
                textContent.text = model.title
            } else {
                textContent.text = model.content
            }
        } else {
            // Highlighted hint appended to the content, depending on the message type
            var tips = ""
            // Types 1 and 6, and any value outside 1 to 7, leave the hint empty.
            when (model.type) {
                1 -> tips = ""
                2 -> tips = "点击跳转至课程详情>>"
                3 -> tips = "点击查看详情>>"
                4 -> tips = "点此续费>>"
                5 -> tips = "点此查看>>"
                6 -> tips = ""
                7 -> tips = "点击查看详情>>"
            }

            if (model.type == 1) {
                textContent.text = model.title
            } else {
                val len = model.content.length
                val end = len + tips.length
                var spannable = SpannableString(model.content + tips)
                // The span covers exactly the appended hint, from len up to end exclusive; content
                // of 10 chars with a 6-char hint colors indices 10 to 15.
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#21207D")), len, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                textContent.text = spannable
            }
        }

    }
}
