/*
 * Shows a course catalog as sections, each holding a nested RecyclerView whose entries are bound
 * by ChildAdapter. When a section is bound, the outer isBuy flag is copied into a fresh
 * ChildAdapter, so isBuy must be set before binding, or the list refreshed, for it to take effect.
 * A click on a child row or its collect icon goes to ICatalogItemClickListener with both the
 * parent section and the child entry. ChildAdapter picks, for each entry, a playing, unlocked,
 * trial or locked look from isBuy, the user type read through SPUtils and the entry's own fields.
 */
package com.wt.gx.ui.course.adapter

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.music.CourseCatalogResp
import com.valtavia.library.utils.music.CourseCatalogResp.CatalogChildResp
import com.wt.gx.R
import com.wt.gx.config.Configs

class CourseCatalogAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<CourseCatalogResp>(recyclerView, R.layout.fragment_course_catalog_item) {

    /**
     * Read only inside fillData, so changing it later affects only sections bound after the
     * change.
     */
    var isBuy = false
    /**
     * While this is null, child clicks are dropped.
     */
    var mListener: ICatalogItemClickListener? = null

    fun setOnCatalogItemClickListener(listener: ICatalogItemClickListener) {
        this.mListener = listener
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CourseCatalogResp) {
        val title = model.title
        helper.setText(R.id.text_title_ver, title)

        // A new ChildAdapter is built on every bind, so recycled section rows never keep the child
        // state or the listener of an earlier section.
        val recyclerView: RecyclerView = helper.getView(R.id.recyclerView)
        recyclerView.let {
            it.setHasFixedSize(true)
            // Turned off so the nested list does not take scroll gestures from the outer list.
            it.setNestedScrollingEnabled(false)
            it.isFocusableInTouchMode = false
            it.layoutManager = LinearLayoutManager(mContext)

            val adapter = ChildAdapter(it)
            adapter.isBuy = isBuy
            it.adapter = adapter
            it.itemAnimator = DefaultItemAnimator()

            // The callback captures this bind's section model, and position indexes the child
            // adapter's own data.
            adapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
                override fun onItemChildClick(parent: ViewGroup?, childView: View, position: Int) {
                    val item = adapter.data[position]
                    // ChildAdapter registers exactly these two ids, so every registered child
                    // click passes this check.
                    if (childView.id == R.id.itemLayout || childView.id == R.id.text_collect) {
                        mListener?.let {
                            it.onItemClickListener(childView, model, item)
                        }
                    }
                }
            })

            // Data is set after the listener is attached, so clicks work on the first entries
            // shown.
            adapter.setData(model.childList)
        }

    }

    class ChildAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<CatalogChildResp>(recyclerView, R.layout.fragment_course_catalog_child_item)  {

        var isBuy = false
        /**
         * Read once when the adapter is built, defaulting to 1; a new value is seen only on the
         * next section bind, because that builds a new adapter.
         */
        var mUserType = SPUtils.get(Configs.BaseKey.USER_TYPE, 1)

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.text_collect)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: CatalogChildResp
        ) {
            val tvTitle: TextView = helper.getTextView(R.id.text_title_ver)
            tvTitle.text = model.title

            val collectText: ImageView = helper.getImageView(R.id.text_collect)
            // course_type 2 hides the collect icon, and the same value switches the trial label to
            // its listen wording below.
            if (model.course_type == 2) {
                collectText.visibility = View.GONE
            } else {
                collectText.visibility = View.VISIBLE
                // is_collect 1 shows the selected icon; any other value shows the plain black one.
                if (model.is_collect == 1) {
                    collectText.setImageResource(R.mipmap.pic_collect_select)
                } else {
                    collectText.setImageResource(R.mipmap.pic_collect_normal_black)
                }
            }

            // A playing entry gets a red title and the playing layout, and no lock or trial state
            // is checked.
            if (model.isPlaying) {
                tvTitle.setTextColor(Color.parseColor("#C43939"))
                helper.setVisibility(R.id.play_status_layout, View.GONE)
                helper.setVisibility(R.id.playing_layout, View.VISIBLE)
            } else {
                helper.setVisibility(R.id.play_status_layout, View.VISIBLE)
                helper.setVisibility(R.id.playing_layout, View.GONE)
                // Without purchase (and not user type 2) only trial items are unlocked
                if (!isBuy && mUserType != 2) {
                    // For example, with isBuy false, user type 1 and try_see 0, the title turns
                    // grey, the lock shows, and the status text and arrow are hidden.
                    if (model.try_see == 1) {
                        tvTitle.setTextColor(Color.parseColor("#070707"))
                        helper.setVisibility(R.id.text_catalog_status, View.VISIBLE)
                        helper.setVisibility(R.id.img_catalog_right, View.VISIBLE)
                        helper.setVisibility(R.id.img_lock, View.GONE)
                        if (model.course_type == 2) {
                            helper.setText(R.id.text_catalog_status, "可试听")
                        } else {
                            helper.setText(R.id.text_catalog_status, "可试看")
                        }
                    } else {
                        tvTitle.setTextColor(Color.parseColor("#999999"))
                        helper.setVisibility(R.id.text_catalog_status, View.GONE)
                        helper.setVisibility(R.id.img_catalog_right, View.GONE)
                        helper.setVisibility(R.id.img_lock, View.VISIBLE)
                    }
                } else {
                    // Bought courses, or user type 2, show every entry unlocked with an arrow and
                    // no status label.
                    tvTitle.setTextColor(Color.parseColor("#070707"))
                    helper.setVisibility(R.id.text_catalog_status, View.GONE)
                    helper.setVisibility(R.id.img_catalog_right, View.VISIBLE)
                    helper.setVisibility(R.id.img_lock, View.GONE)
                }
            }
        }

    }

    /**
     * Receives the clicked view together with the parent section and the child entry, so callers
     * need no position lookups.
     */
    interface ICatalogItemClickListener {
        fun onItemClickListener(view: View, catalog: CourseCatalogResp, catalogChild: CatalogChildResp)
    }

}
