/*
 * Shows feedback entries with type, date, content, handling status and reason, and nests a
 * three-column image grid inside each item. For each bound row, the outer adapter builds a new
 * ImgAdapter and fills it with that entry's image list. It also wires image taps to open
 * BGAPhotoPreviewActivity over the whole list, with BaseSDPath.BASE_ALBUM_IMG_PATH passed as the
 * save directory. Only the outer itemLayout click reaches the owning screen; inner image taps are
 * handled inside this adapter.
 */
package com.wt.gx.ui.user.adapter

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.FeedbackResp
import com.wt.gx.http.bean.ImgResp
import com.wt.gx.pro.BaseSDPath

import java.io.File
import java.util.ArrayList

class UserFeedbackAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<FeedbackResp>(recyclerView, R.layout.act_user_feedback_list_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: FeedbackResp) {

        helper.setText(R.id.text_type, "【" + model.getType_title() + "】")
        helper.setText(R.id.text_date, model.getCreate_time())
        helper.setText(R.id.text_content, model.getContent())
        var dealType = helper.getTextView(R.id.text_deal_type)
        // check_status 1 gets the grey colour and every other value gets the gold one. The label
        // text itself comes from check_title.
        if (model.getCheck_status() == 1) {
            dealType.setTextColor(Color.parseColor("#969696"))
        } else {
            dealType.setTextColor(Color.parseColor("#B47E26"))
        }
        dealType.setText(model.getCheck_title())
        helper.setText(R.id.text_deal_result, model.getCheck_reason())

        val itemList = model.getImgarr()

        val rvImg = helper.getView<RecyclerView>(R.id.rv_item)
        // An entry with no images hides the grid so it takes no space. Otherwise the layout
        // manager, adapter and animator are set again on every bind, because the row view may be
        // recycled from another entry.
        if (itemList.size == 0) {
            rvImg.visibility = View.GONE
        } else {
            rvImg.visibility = View.VISIBLE
            rvImg.setLayoutManager(GridLayoutManager(mContext, 3))

            val imgAdapter = ImgAdapter(rvImg)
            imgAdapter.setData(itemList)
            rvImg.adapter = imgAdapter
            rvImg.itemAnimator = DefaultItemAnimator()

            imgAdapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
                override fun onItemChildClick(parent: ViewGroup?,
                                              childView: View?,
                                              position: Int) {
                    // The urls are collected at tap time from the same list the inner adapter
                    // shows, so the inner click position indexes into it directly.
                    val urls: ArrayList<String> = ArrayList()
                    itemList?.forEach {
                        urls.add(it.getImgurl())
                    }
                    // 图片预览
                    val photoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                    val previewBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                        .saveImgDir(photoDir)
                    // One image uses the single-photo preview. Several images use the multi-photo
                    // preview opened at the tapped position; e.g. tapping the third of five opens
                    // at index 2.
                    if (urls.size == 1) {
                        previewBuilder.previewPhoto(urls[0])
                    } else if (urls.size > 1) {
                        previewBuilder.previewPhotos(urls).currentPosition(position)
                    }
                    mContext!!.startActivity(previewBuilder.build())
                }
            })

        }

    }

    /**
     * Inner grid adapter: each ImgResp becomes one act_user_feedback_item_img cell. Its image is
     * loaded from getImgurl(), and the ImageView itself is the clickable child that the outer
     * adapter listens to.
     */
    class ImgAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<ImgResp>(recyclerView, R.layout.act_user_feedback_item_img) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_item)
        }


        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ImgResp) {

            val imgItem: ImageView = helper.getImageView(R.id.img_item)
            var imgUrl = model.getImgurl()
            ImageUtil.getInstance().loadImage(mContext, imgItem, imgUrl)
        }

    }
}
