/*
 * Binds each BrandResp to an item_dream_unlock row, showing its name in angle brackets as the
 * title and its content parsed from HTML, and registers itemLayout for child clicks so the host
 * receives row taps.
 */
package com.wt.gx.ui.home.adapter

import android.text.Html
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.gx.R
import com.wt.gx.http.bean.BrandResp

class DreamUnlockAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.item_dream_unlock) {
    override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
        helper!!.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: BrandResp?) {
        helper!!.setText(R.id.text_title, "<" + model!!.name + ">")
        helper.setText(R.id.text_content, Html.fromHtml(model.content))
    }
}
