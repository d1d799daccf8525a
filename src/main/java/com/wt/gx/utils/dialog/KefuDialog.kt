/*
 * Centred dialog, 40 dp narrower than the screen, that shows an image loaded from a URL and reacts
 * to a long press on it. initView sizes the image as a square 120 dp narrower than the screen. A
 * long press hands the image view to the optional OnClick and then dismisses. setKefuEwmUrl loads
 * the given URL into that same image view.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.app.Apps

class KefuDialog(context: Context?, var onClick: KefuDialog.OnClick?) : BaseDialog(context) {


	override fun initWindow() {
		getWindow()!!.apply {
			val params = attributes
			params.width = Apps.getPhoneWidth()-Apps.dp2px(40f)
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT
			attributes = params
		}
		getWindow()!!.setGravity(Gravity.CENTER)
	}

	interface OnClick {
		fun click(view: View)
	}

	fun setKefuEwmUrl(imgUrl:String){
		ImageUtil.getInstance().loadImage(context, findViewById<BGAImageView>(R.id.img_kefu),imgUrl)
	}

	override fun setCanceledOnTouchOutside(cancel: Boolean) {
		super.setCanceledOnTouchOutside(cancel)
	}


	override fun initView() {
		// Since the window is screen width minus 40 dp, this leaves an 80 dp gap between the
		// square image and the window edges.
		val w = Apps.getPhoneWidth()-Apps.dp2px(120f)
		//设置控件宽高 和图片相同 1:1
		var layoutParams : ViewGroup.LayoutParams = findViewById<BGAImageView>(R.id.img_kefu).layoutParams
		layoutParams.width = w
		layoutParams.height = w
		findViewById<BGAImageView>(R.id.img_kefu).layoutParams = layoutParams
		findViewById<BGAImageView>(R.id.img_kefu).setOnLongClickListener(object : View.OnLongClickListener{
			override fun onLongClick(v: View): Boolean {
				if (onClick!=null){
					onClick!!.click(v)
				}
				dismiss()
				// Returning true consumes the long press, so no ordinary click follows it.
				return true
			}
		})
	}

	override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
		super.setOnCancelListener(listener)
	}

	override fun initData() {

	}

	override fun onViewClick(v: View) {
	}


	override fun initLayoutId(): Int {
		return R.layout.dialog_kefu
	}
}
