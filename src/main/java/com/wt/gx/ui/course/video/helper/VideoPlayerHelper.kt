/*
 * Attaches a horizontal controller to the given video player, applies fixed playback defaults, and
 * lets the user pick a playback speed from a dialog opened by tapping the controller's speed
 * label. Construction runs the setup once, after which onStartVideo can be called for each new
 * URL. The speed dialog is created on the first tap and reused afterwards, and its callback writes
 * the choice to both the label and the player.
 */
package com.wt.gx.ui.course.video.helper

import android.text.TextUtils
import android.widget.TextView

import com.valtavia.library.utils.log.HHLog
import com.wt.gx.R
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.video.controller.BasisHorizontalVideoController
import com.wt.gx.ui.course.video.controller.IVideoPlayingListener
import com.wt.gx.utils.dialog.CourseSpeedDialog
import com.yc.video.config.VideoInfoBean
import com.yc.video.player.VideoPlayer

/**
 * 视频播放帮助类
 */
class VideoPlayerHelper(activity: ProAct, videoPlayer: VideoPlayer<*>, playListener: IVideoPlayingListener?) {
    /**
     * Property initializers run before the init block, so these fields are already set from the
     * constructor arguments when initVideoPlayer dereferences them with !!.
     */
    var mActivity: ProAct? = activity
    var mVideoPlayer: VideoPlayer<*>? = videoPlayer
    var mIVideoPlayingListener: IVideoPlayingListener? = playListener
    var mVideoController: BasisHorizontalVideoController? = null
    var mTvSpeed: TextView? = null
    var mSpeedDialog: CourseSpeedDialog? = null

    init {
        initVideoPlayer()
    }

    /**
     * 初始化视频播放器
     */
    private fun initVideoPlayer() {
        mVideoController = BasisHorizontalVideoController(mActivity!!)
        mVideoController!!.setCustomPlayListener(mIVideoPlayingListener)
        mVideoPlayer!!.setController(mVideoController)
        mVideoPlayer!!.setScreenScaleType(0)
        mVideoPlayer!!.setLooping(false)
        // The speed label is looked up in the controller's bottom view, and the cast throws if
        // tv_speed is missing or is not a TextView.
        mTvSpeed = mVideoController!!.bottomView.findViewById(R.id.tv_speed) as TextView
        mTvSpeed!!.text = "倍速"
        mVideoPlayer!!.setSpeed(1f)
        mTvSpeed!!.setOnClickListener {
            // Each tap rebuilds the six-item list, and default index 2 selects its 1.0X entry,
            // which matches the initial label and speed of 1f.
            initSpeedDialog(getSpeedList(), 2)
        }
    }

    fun onStartVideo(videoUrl:String) {
        HHLog.e("播放视频地址：$videoUrl")
        mVideoController!!.setTitle("视频播放")
        // Releasing first stops any stream that is already playing before the new URL is set and
        // started.
        mVideoPlayer!!.release()
        mVideoPlayer!!.setUrl(videoUrl)
        mVideoPlayer!!.start()
    }

    /**
     * 解析地址中的文件名，为空时使用当前时间戳
     */
    private fun parseName(url: String): String {
        var name = ""
        try {
            name = url.substring(url.lastIndexOf("/") + 1)
        } finally {
            if (TextUtils.isEmpty(name)) {
                name = System.currentTimeMillis().toString()
            }
        }
        return name
    }
    /**
     * 倍速选择弹窗
     */
    fun initSpeedDialog(speedList: List<VideoInfoBean>, defaultSpeedIndex: Int) {
        // A list with fewer than two options opens no dialog.
        if (speedList.size > 1) {
            // The dialog is built only once, so the speedList and defaultSpeedIndex passed on
            // later calls are ignored, and the dialog is just shown again.
            if (mSpeedDialog == null) {
                mSpeedDialog =
                    CourseSpeedDialog(
                        mActivity!!,
                        object : CourseSpeedDialog.OnSpeedChangedListener {
                            override fun onSpeedChanged(speedItem: VideoInfoBean) {
                                mTvSpeed!!.text = speedItem.title
                                // The player speed comes from parsing the item's p string with
                                // toFloat, which throws if p is not numeric.
                                mVideoPlayer!!.setSpeed(speedItem.p.toFloat())
                            }

                            override fun onSpeedNotChanged() {
                            }
                        })
                mSpeedDialog!!.show()
                mSpeedDialog!!.setSpeedList(speedList, defaultSpeedIndex)
            } else {
                mSpeedDialog!!.show()
            }
        }
    }

    /**
     * 倍速选项
     */
    fun getSpeedList(): List<VideoInfoBean> {
        // The order of the entries fixes their indices, which defaultSpeedIndex depends on.
        val speedList: MutableList<VideoInfoBean> = ArrayList()
        speedList.add(VideoInfoBean("0.5X", "0.5X", "0.5f", ""))
        speedList.add(VideoInfoBean("0.75X", "0.75X", "0.75f", ""))
        speedList.add(VideoInfoBean("倍速", "1.0X", "1.0f", ""))
        speedList.add(VideoInfoBean("1.25X", "1.25X", "1.25f", ""))
        speedList.add(VideoInfoBean("1.5X", "1.5X", "1.5f", ""))
        speedList.add(VideoInfoBean("2.0X", "2.0X", "2.0f", ""))
        return speedList
    }
}
