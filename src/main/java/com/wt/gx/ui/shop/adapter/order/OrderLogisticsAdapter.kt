/*
 * Draws logistics tracking records as a vertical timeline in a RecyclerView. For each row,
 * fillData puts the time on the left, split at spaces, and the tracking text beside it. The row's
 * position then decides how the connector lines and the dot look, so that the lines join up into
 * one continuous track.
 */
package com.wt.gx.ui.shop.adapter.order

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.gx.R
import com.wt.gx.http.bean.LogisticsResp

class OrderLogisticsAdapter(recyclerView: RecyclerView)
    : BGARecyclerViewAdapter<LogisticsResp>(recyclerView, R.layout.act_order_logistics_item){

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: LogisticsResp) {
        // Every space becomes a line break, so a date and a time separated by one space stack into
        // two lines.
        helper.setText(R.id.text_time, model.time.replace(" ","\n"))
        helper.setText(R.id.text_content, model.context)
        val top_line = helper.getView<View>(R.id.top_line)
        val point = helper.getView<View>(R.id.point)
        val bottom_line = helper.getView<View>(R.id.bottom_line)
        when{
            // The first row starts the track. It has no line above it and gets the highlighted
            // yellow dot.
            position == 0 -> {
                top_line.visibility = View.INVISIBLE
                point.setBackgroundResource(R.drawable.base_point_yellow)
                bottom_line.visibility = View.VISIBLE
            }
            // This is checked after position 0. So in a one-item list the first branch wins, and
            // the bottom line stays visible.
            position == mData.size - 1 -> {
                top_line.visibility = View.VISIBLE
                point.setBackgroundResource(R.drawable.base_point_gray)
                bottom_line.visibility = View.INVISIBLE
            }
            else -> {
                top_line.visibility = View.VISIBLE
                point.setBackgroundResource(R.drawable.base_point_gray)
                bottom_line.visibility = View.VISIBLE
            }
        }
    }

    /**
     * No child views are registered, so taps inside these rows raise no item-child click events.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {

    }

}
