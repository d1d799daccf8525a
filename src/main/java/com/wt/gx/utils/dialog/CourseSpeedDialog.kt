/*
 * Centred dialog, two fifths of the screen wide, that lists video grades as selectable text rows
 * and reports the one tapped. setSpeedList inflates one row per VideoInfoBean into parent_layout.
 * It marks the row at defaultChecked as selected and remembers that index in mCurrentCheckedIndex.
 * Tapping a row moves the selected state from the old row to the tapped one, passes its bean to
 * the listener, records the new index and dismisses.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.pro.ProDialog
import com.yc.video.config.VideoInfoBean

class CourseSpeedDialog(context: Context?, listener: OnSpeedChangedListener): ProDialog(context) {

    private var mCurrentCheckedIndex = 0
    private val mListener: OnSpeedChangedListener? = listener

    override fun initWindow() {
        // Integer division runs first: on a 1080 px screen, 1080 / 5 = 216, and times 2 gives 432
        // px.
        val width = Apps.getPhoneWidth() / 5 * 2
        windowDeploy(width,ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
    }

    override fun initData() {

    }

    override fun initView() {

    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun onViewClick(v: View?) {

    }


    fun setSpeedList(speedList: List<VideoInfoBean>, defaultChecked: Int) {
        mCurrentCheckedIndex = defaultChecked
        speedList.forEachIndexed { index, speedItem ->
            val tvSpeedItem = LayoutInflater.from(context).inflate(R.layout.custom_video_player_speed_dialog_item, null) as TextView
            tvSpeedItem.tag = index
            tvSpeedItem.text = speedItem.grade
            tvSpeedItem.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if (mListener == null){
                    }else{
                        // A default index outside the list has no row to clear.
                        findViewById<LinearLayout>(R.id.parent_layout).getChildAt(mCurrentCheckedIndex)?.isSelected = false
                        // The row is found by its list index, which matches its child position
                        // because rows are added to parent_layout in list order.
                        findViewById<LinearLayout>(R.id.parent_layout).getChildAt(index).isSelected = true
                        mListener.onSpeedChanged(speedList[index])
                        mCurrentCheckedIndex = index
                        dismiss()
                    }
                }

            })
            if (index == defaultChecked){
                tvSpeedItem.isSelected = true
            }else {
                tvSpeedItem.isSelected = false
            }
            findViewById<LinearLayout>(R.id.parent_layout).addView(tvSpeedItem)
        }
    }

    interface OnSpeedChangedListener {
        fun onSpeedChanged(speedItem: VideoInfoBean)
        fun onSpeedNotChanged()
    }

    override fun initLayoutId(): Int {
        return R.layout.custom_video_player_speed_dialog
    }

}
