/*
 * Shows read-only rows for comments already left on an order, one OrderCommentResp per row, with
 * product details from info_json and the review from comment_info. fillData loads the product
 * icon, title, price, count and review text, turns comment_type into a label and icon, and fills
 * the nine-photo grid with the image URLs. Tapping a photo opens a preview screen. Taps on the
 * product area and the delete text are only registered as item-child clicks, so whatever listener
 * the base adapter holds handles them.
 */
package com.wt.gx.ui.shop.adapter.order

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.OrderCommentResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout

import java.io.File

class OrderCommentAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<OrderCommentResp>(recyclerView, R.layout.item_order_comment) {
    /**
     * These two ids are registered so that their taps reach the adapter's item-child click
     * listener; nothing here reacts to them directly.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.product_layout)
        helper.setItemChildClickListener(R.id.comment_del_text)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderCommentResp) {
        val info_json = model.info_json
        val productImage = helper.getImageView(R.id.img_product_icon)
        ImageUtil.getInstance().loadImage(mContext, productImage, info_json.icon)

        helper.setText(R.id.text_product_title, info_json.title)
        // The model's StringFormatToTwo formats the price, which is passed in its string form.
        helper.setText(R.id.text_product_price, model.StringFormatToTwo(info_json.price.toString()))
        helper.setText(R.id.text_num, "x " + info_json.num)

        val comment_info = model.comment_info
        val commentTypeText = helper.getTextView(R.id.text_comment_type)
        val commentTypeImage = helper.getImageView(R.id.img_comment_type)
        helper.setText(R.id.text_comment_content, comment_info.content)

        // Only 1 and 2 are matched explicitly, so any other value, including 0 or an unknown code,
        // shows the bad-review label and icon.
        if (comment_info.comment_type == 1) {
            commentTypeText.text = "好评"
            commentTypeImage.setImageResource(R.mipmap.pic_order_comment_good_select)
        } else if (comment_info.comment_type == 2) {
            commentTypeText.text = "中评"
            commentTypeImage.setImageResource(R.mipmap.pic_order_comment_center_select)
        } else {
            commentTypeText.text = "差评"
            commentTypeImage.setImageResource(R.mipmap.pic_order_comment_bad_select)
        }


        //图片列表
        val snplPhotos = helper.getView(R.id.snpl_order_comment_photos) as BGASortableNinePhotoLayout
        val photoList = ArrayList<String>()
        // Only imgurl is kept from each imgarr entry; an empty imgarr leaves the grid with no
        // photos.
        for (i in comment_info.imgarr) {
            photoList.add(i.imgurl)
        }
        snplPhotos.setData(photoList)

        // A new delegate is set on every bind and replaces the one left by the row this recycled
        // view showed before. Exchange, add and delete events do nothing here.
        snplPhotos.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>) {

            }

            override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: java.util.ArrayList<String>) {
                // Photos saved from the preview screen go into BASE_ALBUM_IMG_PATH.
                val savePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val intentBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext).saveImgDir(savePhotoDir)
                // 预览评价图片
                if (snplPhotos.itemCount == 1) {
                    intentBuilder.previewPhoto(snplPhotos.data.get(0)) // 当预览照片只有一张时，使用previewPhoto方法指定预览照片
                } else if (snplPhotos.itemCount > 1) {
                    intentBuilder.previewPhotos(snplPhotos.data).currentPosition(position) // 当预览照片有多张时，使用previewPhotos(List<String>)方法指定预览照片集合，并使用currentPosition(int)方法指定默认预览照片在预览照片集合中的位置
                }
                mContext.startActivity(intentBuilder.build())
            }

            override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: java.util.ArrayList<String>) {

            }

            override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: java.util.ArrayList<String>) {

            }

        })

    }

}
