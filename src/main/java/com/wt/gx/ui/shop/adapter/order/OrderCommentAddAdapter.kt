/*
 * Shows editable rows where the user writes a comment for each ordered product. Each
 * OrderCommentItem holds product fields, a commentType, a remark and an imgList, and the row shows
 * them with a three-way good/center/bad selector and a sortable photo grid capped at six. A bind
 * without payloads fills the whole row and installs the photo delegate. A bind with any payload
 * refreshes only the selector, remark and photos, and leaves the product fields and the existing
 * delegate as they are. Deleting or reordering photos edits item.imgList directly, while add and
 * preview taps go to an IChildItemListener. This adapter never writes commentType or commentRemark
 * itself; those change elsewhere and reach the row through change notifications.
 */
package com.wt.gx.ui.shop.adapter.order

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.OrderCommentItem
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout

import java.text.DecimalFormat

class OrderCommentAddAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<OrderCommentItem>(recyclerView, R.layout.item_order_comment_add) {

    /**
     * Passing null clears the listener, after which add and preview taps are ignored.
     */
    fun setOnChildItemClickListener(listener: IChildItemListener?) {
        mChildItemListener = listener
    }

    /**
     * The delegates read this field when the tap happens, not at bind time, so a listener set
     * after binding still receives events.
     */
    private var mChildItemListener: IChildItemListener? = null

    /**
     * Taps on the remark text and the three selector layouts go to the base adapter's item-child
     * click listener; that is where commentType and the remark are expected to change.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_content)
        helper.setItemChildClickListener(R.id.good_layout)
        helper.setItemChildClickListener(R.id.center_layout)
        helper.setItemChildClickListener(R.id.bad_layout)
    }

    /**
     * All binding happens in the two onBindViewHolder overrides, and neither of them calls this
     * method.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderCommentItem) {

    }

    /**
     * Any non-empty payload list, whatever it contains, takes the partial path. For example,
     * notifyItemChanged(pos, anything) updates the selector, remark and photos without reloading
     * the product image. The delegate from the last full bind stays in place.
     */
    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val item = mData[position]
            val helper = holder.viewHolderHelper
            val comment_good_img = helper.getImageView(R.id.img_good)
            val comment_good_text = helper.getTextView(R.id.text_good)
            val comment_center_img = helper.getImageView(R.id.img_center)
            val comment_center_text = helper.getTextView(R.id.text_center)
            val comment_bad_img = helper.getImageView(R.id.img_bad)
            val comment_bad_text = helper.getTextView(R.id.text_bad)
            // 0：未选择 1：好评 2：中评 3：差评
            if (item.commentType == 1) {
                //好评
                comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_select)
                // The chosen option gets its select icon and #B47E26 text, and the other two go
                // back to normal icons and #1F1F20. Every branch sets all six views, so no
                // highlight carries over from a recycled row.
                comment_good_text.setTextColor(Color.parseColor("#B47E26"))
                comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_normal)
                comment_center_text.setTextColor(Color.parseColor("#1F1F20"))
                comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_normal)
                comment_bad_text.setTextColor(Color.parseColor("#1F1F20"))
            } else if (item.commentType == 2) {
                //中评
                comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_normal)
                comment_good_text.setTextColor(Color.parseColor("#1F1F20"))
                comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_select)
                comment_center_text.setTextColor(Color.parseColor("#B47E26"))
                comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_normal)
                comment_bad_text.setTextColor(Color.parseColor("#1F1F20"))
            } else if (item.commentType == 3) {
                //差评
                comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_normal)
                comment_good_text.setTextColor(Color.parseColor("#1F1F20"))
                comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_normal)
                comment_center_text.setTextColor(Color.parseColor("#1F1F20"))
                comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_select)
                comment_bad_text.setTextColor(Color.parseColor("#B47E26"))
            } else {
                //未选择
                comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_normal)
                comment_good_text.setTextColor(Color.parseColor("#1F1F20"))
                comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_normal)
                comment_center_text.setTextColor(Color.parseColor("#1F1F20"))
                comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_normal)
                // Any commentType outside 1 to 3, such as 0, leaves all three options unselected.
                comment_bad_text.setTextColor(Color.parseColor("#1F1F20"))
            }

            //评论内容
            val comment_text = helper.getTextView(R.id.text_content)
            comment_text.text = item.commentRemark

            //添加照片
            //图片列表
            val snplPhotos = helper.getView(R.id.snpl_order_comment_photos) as BGASortableNinePhotoLayout
            // The grid settings are applied again on every bind: at most six photos, delete badges
            // shown, a plus cell for adding, and drag sorting on.
            snplPhotos.setMaxItemCount(6)
            snplPhotos.setEditable(true)
            snplPhotos.setPlusEnable(true)
            snplPhotos.setSortable(true)
            // The URL list is rebuilt from imgList in order, so grid index i matches imgList[i].
            // The delete and swap handlers below rely on that.
            val photoList = ArrayList<String>()
            for (i in item.imgList) {
                photoList.add(i.imgurl)
            }
            snplPhotos.setData(photoList)
        }
    }

    /**
     * A full bind: it sets the product fields, selector, remark and photos, then replaces the
     * photo delegate with one that captures this row's item and adapter position.
     */
    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        val item = getItem(position)
        val helper = viewHolder.viewHolderHelper
        val productImage = helper.getImageView(R.id.img_product_icon)
        ImageUtil.getInstance().loadImage(mContext, productImage, item.pImgUrl)
        helper.setText(R.id.text_product_title, item.pTitle)
        // pPrice is formatted through stringToFormat from its string form, so 12.5 shows as
        // "12.50".
        helper.setText(R.id.text_product_price, stringToFormat(item.pPrice.toString()))
        helper.setText(R.id.text_num, "x " + item.pCount)

        val comment_good_img = helper.getImageView(R.id.img_good)
        val comment_good_text = helper.getTextView(R.id.text_good)
        val comment_center_img = helper.getImageView(R.id.img_center)
        val comment_center_text = helper.getTextView(R.id.text_center)
        val comment_bad_img = helper.getImageView(R.id.img_bad)
        val comment_bad_text = helper.getTextView(R.id.text_bad)
        // 0：未选择 1：好评 2：中评 3：差评
        if (item.commentType == 1) {
            //好评
            comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_select)
            comment_good_text.setTextColor(Color.parseColor("#B47E26"))
            comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_normal)
            comment_center_text.setTextColor(Color.parseColor("#1F1F20"))
            comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_normal)
            comment_bad_text.setTextColor(Color.parseColor("#1F1F20"))
        } else if (item.commentType == 2) {
            //中评
            comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_normal)
            comment_good_text.setTextColor(Color.parseColor("#1F1F20"))
            comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_select)
            comment_center_text.setTextColor(Color.parseColor("#B47E26"))
            comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_normal)
            comment_bad_text.setTextColor(Color.parseColor("#1F1F20"))
        } else if (item.commentType == 3) {
            //差评
            comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_normal)
            comment_good_text.setTextColor(Color.parseColor("#1F1F20"))
            comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_normal)
            comment_center_text.setTextColor(Color.parseColor("#1F1F20"))
            comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_select)
            comment_bad_text.setTextColor(Color.parseColor("#B47E26"))
        } else {
            //未选择
            comment_good_img.setImageResource(R.mipmap.pic_order_comment_good_normal)
            comment_good_text.setTextColor(Color.parseColor("#1F1F20"))
            comment_center_img.setImageResource(R.mipmap.pic_order_comment_center_normal)
            comment_center_text.setTextColor(Color.parseColor("#1F1F20"))
            comment_bad_img.setImageResource(R.mipmap.pic_order_comment_bad_normal)
            comment_bad_text.setTextColor(Color.parseColor("#1F1F20"))
        }

        //评论内容
        val comment_text = helper.getTextView(R.id.text_content)
        comment_text.text = item.commentRemark

        //添加照片
        //图片列表
        val snplPhotos = helper.getView(R.id.snpl_order_comment_photos) as BGASortableNinePhotoLayout
        snplPhotos.setMaxItemCount(6)
        snplPhotos.setEditable(true)
        snplPhotos.setPlusEnable(true)
        snplPhotos.setSortable(true)
        val photoList = ArrayList<String>()
        for (i in item.imgList) {
            photoList.add(i.imgurl)
        }
        snplPhotos.setData(photoList)

        // This delegate captures item and the adapter position from this bind; later taps act on
        // those values.
        snplPhotos.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>) {
                // The layout swapped its own list; imgList swaps the same two so both stay aligned.
                java.util.Collections.swap(item.imgList, fromPosition, toPosition)
            }

            override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, photoPosition: Int, model: String, models: java.util.ArrayList<String>) {
                // Preview passes photoPosition, the tapped photo's index inside the grid.
                if (mChildItemListener != null) {
                    mChildItemListener!!.onPreViewClick(snplPhotos, photoPosition, item)
                }
            }

            override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, photoPosition: Int, models: java.util.ArrayList<String>) {
                if (mChildItemListener != null) {
                    // Add passes the adapter position of the row, not a photo index, so the same
                    // position parameter means different things in the two callbacks.
                    mChildItemListener!!.onAddImgClick(snplPhotos, position, item)
                }
            }

            override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, photoPosition: Int, model: String, models: java.util.ArrayList<String>) {
                // The entry is removed from imgList first and then from the grid, at the same
                // index, so both lists stay in step. Deleting index 1 of [a, b, c] leaves [a, c]
                // in both.
                item.imgList.removeAt(photoPosition)
                sortableNinePhotoLayout.removeItem(photoPosition)
            }

        })
    }

    fun stringToFormat(s: String): String {
        if (s.isEmpty()) {
            return "0.00"
        }
        val df = DecimalFormat("#0.00")
        return df.format(s.toDouble())
    }

    /**
     * Both callbacks receive the grid, so the host can read or change its photos. position is the
     * row's adapter position for onAddImgClick and the photo index within the grid for
     * onPreViewClick.
     */
    interface IChildItemListener {
        fun onAddImgClick(snplPhotos: BGASortableNinePhotoLayout, position: Int, item: OrderCommentItem)
        fun onPreViewClick(snplPhotos: BGASortableNinePhotoLayout, position: Int, item: OrderCommentItem)
    }

}
