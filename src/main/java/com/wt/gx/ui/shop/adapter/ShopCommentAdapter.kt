/*
 * Binds review rows: a circular avatar, the user name, the time and the text. When isShowImg is
 * on, it also shows a nine-photo grid of the review's images. Tapping a photo opens
 * BGAPhotoPreviewActivity with that row's photos through a PhotoClickDelegate created on each
 * bind. The grid's add, delete and reorder callbacks do nothing, so the grid is display-only here.
 */
package com.wt.gx.ui.shop.adapter

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.CommentResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout

import java.io.File

class ShopCommentAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<CommentResp>(recyclerView, R.layout.act_shop_comment_item) {

    /**
     * Read in fillData. setIsShowImg does not redraw, so only rows bound after the change follow
     * the new value.
     */
    var isShowImg: Boolean = false

    fun setIsShowImg(isShow: Boolean) {
        isShowImg = isShow
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CommentResp) {
        //图片
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadCircleImage(mContext, imgHead, model.head_img, 0)
        helper.setText(R.id.text_nick_name, model.username)
        helper.setText(R.id.text_time, model.create_time)

        val textContent = helper.getTextView(R.id.text_content)
        textContent.text = model.content

        val mPhotosSnpl = helper.getView(R.id.layout_snpl_photos) as BGASortableNinePhotoLayout

        if (isShowImg) {
            mPhotosSnpl.visibility = View.VISIBLE
            val photoUrls = ArrayList<String>()
            // Copies each image's imgurl in order. An empty imgarr gives the grid an empty list.
            model.imgarr.map {
                photoUrls.add(it.imgurl)
            }
            // 设置展示数据
            mPhotosSnpl.setData(photoUrls)
            // A new delegate is attached on each bind so it holds the grid of the row now shown,
            // not the grid of an earlier row that used this view.
            mPhotosSnpl.setDelegate(PhotoClickDelegate(mContext, mPhotosSnpl))
        } else {
            mPhotosSnpl.visibility = View.GONE
        }
    }

    /**
     * Opens the preview screen for a tapped photo. It reads the photo list from the grid it was
     * built with, not from the callback arguments.
     */
    private class PhotoClickDelegate(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout) :
        BGASortableNinePhotoLayout.Delegate {
        override fun onClickNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            view: View?,
            position: Int,
            model: String?,
            models: ArrayList<String>?
        ) {
            val photoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val builder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                .saveImgDir(photoDir) // 保存图片的目录，如果传 null，则没有保存图片功能
            // One photo opens a single preview. With more, the whole list opens at the tapped
            // position; for example, tapping the third of five photos starts at index 2.
            if (mSnplPhotos.itemCount == 1) {
                // 预览单张图片
                builder.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                // 预览多张图片
                builder.previewPhotos(mSnplPhotos.data) // 当前预览的图片路径集合
                    .currentPosition(position) // 当前预览图片的索引
            }
            mContext.startActivity(builder.build())
        }

        /**
         * The add, delete and exchange callbacks are empty, so a review's photos cannot be edited
         * from its row.
         */
        override fun onClickAddNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            view: View?,
            position: Int,
            models: ArrayList<String>?
        ) {
        }

        override fun onClickDeleteNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            view: View?,
            position: Int,
            model: String?,
            models: ArrayList<String>?
        ) {
        }

        override fun onNinePhotoItemExchanged(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            fromPosition: Int,
            toPosition: Int,
            models: ArrayList<String>?
        ) {
        }
    }
}
