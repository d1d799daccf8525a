/*
 * Bottom-anchored dialog with a seek bar whose thumb positions map to playback speeds. Each
 * seeking event stores the thumb position and reports the mapped speed at once, so the caller
 * hears every change while the user drags. The confirm button reports the last speed again and
 * dismisses. getSelectSpeed does the mapping for both paths.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import com.wt.gx.R
import com.wt.gx.pro.ProDialog

class MusicSpeedDialog(context: Context?, click: MusicSpeedDialog.OnClick) : ProDialog(context) {

	private val onClick: MusicSpeedDialog.OnClick? = click
	/**
	 * This starts at 1, the position that maps to the normal speed of 1.0.
	 */
	private var mSelectPosition: Int = 1

	override fun initWindow() {
		getWindow()!!.apply {
			val params = attributes
			params.width = WindowManager.LayoutParams.MATCH_PARENT
			params.height = WindowManager.LayoutParams.WRAP_CONTENT
			attributes = params
		}
		getWindow()!!.setGravity(Gravity.BOTTOM)
	}

	interface OnClick {
		fun click(speed: Double)
	}

	override fun initView() {
		findViewById<IndicatorSeekBar>(R.id.music_speed_seekbar).setOnSeekChangeListener(object :
			OnSeekChangeListener {
			override fun onSeeking(seekParams: SeekParams?) {
				mSelectPosition = seekParams!!.thumbPosition
				if (onClick != null) {
					onClick.click(getSelectSpeed(mSelectPosition))
				}
			}

			override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {}
			override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {}
		})
	}

	fun setTipsTitle(tipsTitle: String) {
		findViewById<SourceHanSerifCNBoldTextView>(R.id.text_tips_title).text =tipsTitle
	}


	override fun initData() {
		setOnClickListener(R.id.btn_confirm)
	}

	override fun onViewClick(v: View) {
		if (v.id == R.id.btn_confirm) {
			if (onClick != null) {
				// The speed is sent even when it equals what seeking already reported.
				onClick.click(getSelectSpeed(mSelectPosition))
			}
			dismiss()
		}
	}

	/**
	 * Positions 0 to 3 map to 0.5, 1.0, 1.5 and 2.0, and any other position falls back to 1.0.
	 */
	fun getSelectSpeed(position: Int): Double {
		var r = 1.0
		when (position) {
			0 -> {
				r = 0.5
			}
			1 -> {
				r = 1.0
			}
			2 -> {
				r = 1.5
			}
			3 -> {
				r = 2.0
			}
		}
		return r
	}

	override fun initLayoutId(): Int {
		return R.layout.dialog_speed
	}
}
