/*
 * Lists the cart items being submitted in an order. Each row shows the spec icon, title, formatted
 * price, quantity and spec title. Taps on the whole row go to the host through the item-child
 * click listener.
 */
package com.wt.gx.ui.shop.adapter.order

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.ShopCarBean

class OrderSubmitAdapter(recyclerView: RecyclerView)
    : BGARecyclerViewAdapter<ShopCarBean>(recyclerView, R.layout.act_order_submit_item){

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ShopCarBean) {
        val image = helper.getImageView(R.id.image)
        ImageUtil.getInstance().loadImage(mContext, image, model.spec_icon)
        helper.setText(R.id.text_title, model.title)
        // The price is turned into a string and passed through the bean's own StringFormatToTwo
        // before it is displayed.
        helper.setText(R.id.text_price, model.StringFormatToTwo(model.price.toString()))
        // A quantity of 3 shows as "x 3".
        helper.setText(R.id.text_num, "x ${model.num}")
        helper.setText(R.id.text_spec, model.spec_title)
    }

}
