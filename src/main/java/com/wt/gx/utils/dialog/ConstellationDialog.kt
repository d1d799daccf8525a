/*
 * Shows a list of strings on a bottom-anchored, non-cyclic wheel and reports the index the user
 * confirms. The wheel's selection listener keeps mSelectPosition up to date while the user
 * scrolls. The confirm button passes that index to the OnClick callback and then dismisses, while
 * cancel only dismisses. setDataList copies the given list into mList and sets a new adapter, so
 * mList must already exist, which means initView has to run first.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.pro.ProDialog

class ConstellationDialog(context: Context?, click: ConstellationDialog.OnClick) : ProDialog(context) {

	private val onClick: ConstellationDialog.OnClick? = click
	private var mList: ArrayList<String>? = null
	/**
	 * This starts at 0, so confirming an untouched wheel reports the first item.
	 */
	private var mSelectPosition: Int = 0

	override fun initWindow() {
		// Full width and content height.
		windowDeploy(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
	}


	override fun initView() {
		mList = ArrayList()
		findViewById<WheelView>(R.id.wheelView).setCyclic(false)
		findViewById<WheelView>(R.id.wheelView).setLineSpacingMultiplier(2f)
		findViewById<WheelView>(R.id.wheelView).setTextColorOut(Color.parseColor("#666666"))
		findViewById<WheelView>(R.id.wheelView).setTextColorCenter(ContextCompat.getColor(context, R.color.select_color))
		// A fully transparent colour hides the divider lines around the centre row.
		findViewById<WheelView>(R.id.wheelView).setDividerColor(Color.parseColor("#00000000"))
		findViewById<WheelView>(R.id.wheelView).setOnItemSelectedListener(object : OnItemSelectedListener{
			override fun onItemSelected(index: Int) {
				mSelectPosition = index
			}

		})
	}

	interface OnClick {
		fun click(position: Int)
	}

	fun setTipsTitle(tipsTitle: String) {
		findViewById<MediumTextView>(R.id.text_tips_title).text =tipsTitle
	}

	fun setDataList(list: List<String>) {
		mList!!.clear()
		mList!!.addAll(list)
		findViewById<WheelView>(R.id.wheelView).setAdapter(ArrayWheelAdapter<String?>(mList!!))
	}

	override fun initData() {
		setOnClickListener(R.id.text_cancel)
		setOnClickListener(R.id.text_confirm)
	}

	override fun onViewClick(v: View) {
		when (v.id) {
			R.id.text_cancel -> dismiss()
			R.id.text_confirm -> {
				if (onClick!=null){
					// The index is a position in the list last passed to setDataList.
					onClick.click(mSelectPosition)
				}
				dismiss()
			}
		}
	}

	override fun initLayoutId(): Int {
		return R.layout.dialog_constellation
	}

}
