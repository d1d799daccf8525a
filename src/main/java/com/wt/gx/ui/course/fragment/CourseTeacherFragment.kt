/*
 * Shows the teachers of a course in a list, each linking to that teacher's details screen. The
 * teacher list is stored in the fragment arguments and read back through mTeacherList. initView
 * builds the RecyclerView and adapter. The adapter is then filled the first time the page becomes
 * visible. setTeacherList swaps between the list and an empty-state layout. Tapping a row's
 * itemLayout starts TeacherDetailsAct with that teacher's id.
 */
package com.wt.gx.ui.course.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.android.flexbox.FlexboxLayout
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.bean.TeacherResp
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.teacher.act.TeacherDetailsAct

class CourseTeacherFragment() : ProFragment() {
    /**
     * Callers pass the list through this constructor. The no-argument constructor stays so that
     * the system can re-create the fragment, which then reads the same list from the arguments.
     */
    constructor(teacherList: ArrayList<TeacherResp>) : this() { arguments = Bundle().apply { putSerializable("teacherList", teacherList) } }

    var mAdapter: TeacherAdapter? = null
    // Kept in the arguments, so a fragment the system re-creates still has it.
    @Suppress("UNCHECKED_CAST")
    var mTeacherList: ArrayList<TeacherResp>
        get() = requireArguments().getSerializable("teacherList") as ArrayList<TeacherResp>
        set(value) { requireArguments().putSerializable("teacherList", value) }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_course_catalog
    }

    override fun initData() {

    }

    override fun initView() {
        initRecyclerView()
        // Sets the text shown by the empty-state layout, which setTeacherList displays when there
        // are no teachers.
        requireView().findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无导师"
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()

        // The list is loaded only while the adapter is empty, so later visibility changes keep the
        // current data instead of resetting it. This relies on initView having created mAdapter
        // first.
        if (mAdapter!!.data.size == 0) {
            setTeacherList(mTeacherList)
        }
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        // The adapter receives the RecyclerView so that its child-click handling can resolve
        // clicks to adapter positions.
        mAdapter = TeacherAdapter(requireView().findViewById(R.id.recyclerView))

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        mAdapter?.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                parent: ViewGroup?,
                childView: View,
                position: Int
            ) {
                // position is an index into the adapter's current data, so the tapped row maps
                // straight to its TeacherResp.
                val teacherResp = mAdapter!!.data[position]

                when (childView.id) {
                    R.id.itemLayout -> {
                        val bundle = Bundle()
                        // The details screen receives the teacher's id and a fixed showType of 1.
                        bundle.putInt("teacherId", teacherResp.id)
                        bundle.putInt("showType", 1)
                        onIntent(TeacherDetailsAct::class.java, bundle)
                    }
                }
            }
        })
    }

    fun setTeacherList(teacherList: ArrayList<TeacherResp>) {
        // setData replaces the whole list. An empty list hides the RecyclerView and shows
        // base_empty_layout, while three teachers do the reverse.
        mAdapter!!.setData(teacherList)

        if (mAdapter!!.data.size == 0) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        }
    }

    class TeacherAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<TeacherResp>(
        recyclerView,
        R.layout.fragment_course_details_teacher_item
    ) {

        /**
         * Registers itemLayout as clickable, which routes taps to the fragment's onItemChildClick.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: TeacherResp
        ) {
            ImageUtil.getInstance()
                .loadImage(mContext, helper.getImageView(R.id.image_head), model.icon)
            helper.setText(R.id.text_name, model.title)
            helper.setText(R.id.text_content, model.bref)

            val flexbox = helper.getView(R.id.flexbox) as FlexboxLayout
            // Recycled rows still hold the previous teacher's labels, so clearing first stops them
            // piling up across binds.
            flexbox.removeAllViews()

            // Adds one inflated label view per string, so an empty label list leaves the flexbox
            // empty.
            model.label.forEach {
                val view =
                    LayoutInflater.from(mContext).inflate(R.layout.item_course_details_teacher_label, null)
                view.findViewById<TextView>(R.id.text_label).text = it
                flexbox.addView(view)
            }
        }
    }
}
