package com.wt.gx.ui.course.music

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.widget.TextView

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.music.IMusicPlayerListener
import com.valtavia.library.utils.music.MusicHelper
import com.valtavia.library.utils.music.MusicManager
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.interface_.IShareInterface
import com.wt.gx.presenter.SharePresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.StringUtils
import com.wt.gx.utils.dialog.MusicSpeedDialog
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare
import com.ywl5320.wlmedia.enums.WlComplete

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.act_music_play.*

import org.json.JSONObject

class MusicPlayAct : ProAct(), IShareInterface {

    var musicUrl: String = ""
    var mCourseId: Int = -1
    var mLastMusicId: String = ""
    var mNextMusicId: String = ""

    var mMusicManager: MusicManager? = null
    var mMusicHelper: MusicHelper? = null

    var mIndicatorProgressView: TextView? = null
    var mSpeedDialog: MusicSpeedDialog? = null

    override fun getLayoutId(): Int = R.layout.act_music_play

    override fun initView() {
        hideToolbar()
        isInterceptBack(true)
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        // Stays hidden until the first detail response arrives and makes it visible.
        nestedScrollView.visibility = View.GONE
        initMusicPlayer()
        initSeekBar()
        initWebView()
    }

    override fun initListener() {

        img_back.setOnClickListener {
            onFinishThisAct()
            finish()
        }

        img_share.setOnClickListener {
            // Sharing requires the WeChat app; without it only a tip dialog is shown.
            if (!WXPayUtils.isWxAppInstalled(getContext())) {
                showErrorDialog()
            } else {
                SharePresenter(this).loadDataAction()
            }
        }

        img_collect.setOnClickListener {
            // This assumes initMusicPlayer has already set mMusicManager.
            onCollectAction(mMusicManager!!.mCurtCatalogId)
        }

        img_last.setOnClickListener {
            onLastAction()
        }

        img_play.setOnClickListener {
            onPlayAction()
        }

        img_next.setOnClickListener {
            onNextAction()
        }

        img_seek.setOnClickListener {
            onSpeedAction()
        }
    }

    override fun initData() {
        HHLog.e("开始加载>>>>>>>>>>")
        loadCourseCatalogDetailsAction(getCatalogId().toString())
    }

    private fun initWebView() {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        webView.settings.textZoom = 100
    }

    fun initMusicPlayer() {
        // Player state lives in the singleton, not in this activity, so it survives the activity
        // being recreated.
        mMusicManager = MusicManager.getInstance()
        mMusicManager!!.isShowPlayAct = true
        mMusicHelper = mMusicManager!!.musicHelper
        mMusicHelper!!.setMusicPlayerListener(object : IMusicPlayerListener {
            override fun onPrepared() {
                HHLog.e(">>>>>>>>>异步准备好>>>>>>>>>>" + mMusicHelper!!.getDuration())
                // The seek bar's max and progress use the player's time units directly. seekTo
                // gets the same units back, and formatTime treats them as seconds.
                indicatorSeekBar.max = mMusicHelper!!.getDuration().toFloat()
                updatePlayIcon()
            }

            override fun onError(code: Int, msg: String?) {
                HHLog.e("错误信息>>>>>>>>>>" + code + ">>>>" + msg)
            }

            override fun onComplete(type: WlComplete?, msg: String?) {
                HHLog.e("播放完成>>>>>>>>>>>>>$msg>>>>>>>>>>>$type")
                if (type == WlComplete.WL_COMPLETE_EOF) {
                    setProgressAndSpeedDefult()
                    img_play.setImageResource(R.mipmap.pic_music_play)
                    // Continue with the next track, if there is one
                    if (mNextMusicId.isNotEmpty()) {
                        // Clearing the current id first is what lets setMusicInfo start the next
                        // track; without it the old track id stays and nothing new plays.
                        mMusicManager!!.mCurtCatalogId = -1
                        mMusicHelper!!.onStopMusic()
                        loadCourseCatalogDetailsAction(mNextMusicId)
                    }
                }
                updatePlayIcon()
            }

            override fun onTimeInfo(currentTime: Double, bufferTime: Double) {
                // setProgressAndSpeedDefult sets max to 0, so each time tick restores it from the
                // duration if it is out of sync.
                if (indicatorSeekBar.max != mMusicHelper!!.getDuration().toFloat()) {
                    indicatorSeekBar.max = mMusicHelper!!.getDuration().toFloat()
                }
                indicatorSeekBar.setProgress(currentTime.toFloat())
                updatePlayIcon()
            }

            override fun onSeekFinish() {
                HHLog.e("seek完成>>>>>>>>>>>>>")
            }

            override fun onLoopPlay(loopCount: Int) {
                HHLog.e("循环播放次数>>>>>>>>>>>>>$loopCount")
            }

            override fun onLoad(load: Boolean) {
                HHLog.e("加载回调接口>>>>>>>>$load")
            }

            override fun onPause(pause: Boolean) {
                HHLog.e("暂停回调>>>>>>>>$pause")
                updatePlayIcon()
            }
        })

        // Each time this screen opens, the speed goes back to 1.0, even for a track that is
        // already playing.
        mMusicHelper!!.setSpeed(1.0)
        updateSpeedIcon()
        // The manager is a shared singleton, so a track started before this screen opened keeps
        // playing here unless no catalog is recorded as current.
        if (mMusicManager!!.mCurtCatalogId == -1) {
            mMusicHelper!!.onStopMusic()
        }
    }

    fun initSeekBar() {
        mIndicatorProgressView =
            indicatorSeekBar.indicator.contentView.findViewById(R.id.text_seek)
        indicatorSeekBar.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {
                // Progress is in seconds and formatTime expects milliseconds, e.g. 75 becomes
                // 75000 and shows as 01:15.
                val currTime: String = formatTime((seekParams!!.progress * 1000).toLong())
                val sumTime: String = formatTime(
                    (seekParams.seekBar.max * 1000).toLong()
                )
                text_progress.text = currTime
                text_duration.text = sumTime
                mIndicatorProgressView!!.text = "$currTime/$sumTime"
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                if (mMusicHelper != null) {
                    mMusicHelper!!.seekTo(seekBar!!.progress.toDouble())
                    // A pause and resume pair follows the seek, the same sequence used after a
                    // speed change.
                    mMusicHelper!!.onPauseMusic()
                    mMusicHelper!!.onResumeMusic()
                }
            }
        })
    }

    fun onLastAction() {
        if (mMusicHelper == null) {
            return
        }
        setProgressAndSpeedDefult()
        // Reset to -1 so the loaded track replaces the current one. The button is disabled when
        // mLastMusicId is empty.
        mMusicManager!!.mCurtCatalogId = -1
        mMusicHelper!!.onPauseMusic()
        mMusicHelper!!.onStopMusic()
        loadCourseCatalogDetailsAction(mLastMusicId)
    }

    fun onPlayAction() {
        val music = mMusicHelper ?: return
        // When not playing, it stops and then starts again from the URL already set, with speed
        // reset to 1.0. Otherwise it toggles pause.
        if (!music.isPlaying()) {
            setProgressAndSpeedDefult()
            mMusicHelper!!.onStopMusic()
            mMusicHelper!!.onStartMusic()
        } else {
            if (mMusicHelper!!.isPause()) {
                mMusicHelper!!.onResumeMusic()
            } else {
                mMusicHelper!!.onPauseMusic()
            }
        }
    }

    fun onNextAction() {
        if (mMusicHelper == null) {
            return
        }
        setProgressAndSpeedDefult()
        // Reset to -1 so the loaded track replaces the current one. The button is disabled when
        // mNextMusicId is empty.
        mMusicManager!!.mCurtCatalogId = -1
        mMusicHelper!!.onPauseMusic()
        mMusicHelper!!.onStopMusic()
        loadCourseCatalogDetailsAction(mNextMusicId)
    }

    fun onSpeedAction() {
        if (mMusicHelper == null) {
            return
        }
        if (mSpeedDialog == null) {
            mSpeedDialog = MusicSpeedDialog(getContext(), object : MusicSpeedDialog.OnClick {
                override fun click(speed: Double) {
                    mMusicHelper!!.setSpeed(speed)
                    mMusicHelper!!.onPauseMusic()
                    mMusicHelper!!.onResumeMusic()
                    updateSpeedIcon()
                }
            })
            mSpeedDialog!!.show()
            mSpeedDialog!!.setTipsTitle("播放倍速")
        } else {
            mSpeedDialog!!.show()
        }
    }

    fun setProgressAndSpeedDefult() {
        indicatorSeekBar.max = 0f
        indicatorSeekBar.setProgress(0f)
        text_progress.text = "00:00"
        text_duration.text = "00:00"
        // Dropping the dialog makes the next speed tap build a new instance instead of reusing the
        // old one.
        mSpeedDialog = null
        mMusicHelper!!.setSpeed(1.0)
        updateSpeedIcon()
    }

    fun updateSpeedIcon() {
        if (mMusicHelper == null) {
            return
        }
        val speed: Double = mMusicHelper!!.getSpeed()
        HHLog.e(">>当前速度>>>>>>>>>$speed")
        // Exact matches only, safe for these values because each is exactly representable. Any
        // other speed leaves the icon unchanged.
        if (speed == 0.5) {
            img_seek.setImageResource(R.mipmap.pic_music_seek1)
        } else if (speed == 1.0) {
            img_seek.setImageResource(R.mipmap.pic_music_seek2)
        } else if (speed == 1.5) {
            img_seek.setImageResource(R.mipmap.pic_music_seek3)
        } else if (speed == 2.0) {
            img_seek.setImageResource(R.mipmap.pic_music_seek4)
        }
    }

    fun updateLastAndNextStatus() {
        if (mLastMusicId.isEmpty()) {
            img_last.setImageResource(R.mipmap.pic_music_last_normal)
            img_last.isEnabled = false
        } else {
            img_last.setImageResource(R.mipmap.pic_music_last_select)
            img_last.isEnabled = true
        }
        if (mNextMusicId.isEmpty()) {
            img_next.setImageResource(R.mipmap.pic_music_next_normal)
            img_next.isEnabled = false
        } else {
            img_next.setImageResource(R.mipmap.pic_music_next_select)
            img_next.isEnabled = true
        }
    }

    fun updatePlayIcon() {
        if (mMusicHelper == null) {
            return
        }
        // Nothing changes while stopped, so the stopped icon has to be set explicitly, as
        // onComplete does.
        if (!mMusicHelper!!.isPlaying()) {
            return
        }
        if (mMusicHelper!!.isPause()) {
            img_play.setImageResource(R.mipmap.pic_music_play)
        } else {
            img_play.setImageResource(R.mipmap.pic_music_stop)
        }
    }

    fun startPlayMusic(musicUrl: String) {
        mMusicHelper!!.setMusicUrl(musicUrl)
        mMusicHelper!!.onStartMusic()
    }

    fun getCatalogId(): Int {
        // The launching intent must carry extras. A missing "catalogId" gives -1.
        return intent.extras!!.getInt("catalogId", -1)
    }

    fun setCourseInfo(curseInfo: JSONObject) {
        val courseImgUrl = curseInfo.optString("course_icon")
        mMusicManager!!.mCurtCourseImgUrl = courseImgUrl
        ImageUtil.getInstance().loadImage(getContext(), img_course, courseImgUrl)
        text_course_title.text = curseInfo.optString("course_title")
        text_course_content.text = curseInfo.optString("bref")
        text_play_count.text = "播放量：" + curseInfo.optString("play")
    }

    fun setMusicInfo(musicInfo: JSONObject, catalogId: Int) {
        mCourseId = musicInfo.optInt("course_id")
        mLastMusicId = musicInfo.optString("prev_id")
        mNextMusicId = musicInfo.optString("next_id")
        updateLastAndNextStatus()
        musicUrl = musicInfo.optString("file_url")
        // Only start playback when nothing is currently playing
        if (mMusicManager!!.mCurtCatalogId == -1) {
            // The id is recorded before playback starts, so later loads for this screen only
            // refresh the text and buttons until the id is cleared again.
            mMusicManager!!.mCurtCatalogId = catalogId
            startPlayMusic(musicUrl)
        }
        val musictitle = musicInfo.optString("title")
        mMusicManager!!.mCurtCatalogTitle = musictitle
        text_music_title.text = musictitle
        text_music_content.text = musicInfo.optString("chapter_title")
        setCatalogCollectStatus(musicInfo.optInt("is_collect"))
        val content = musicInfo.optString("content")
        // With a null base URL, the HTML content is rendered at font size 13 in #B8B8B8.
        webView.loadDataWithBaseURL(
            null,
            StringUtils.getHtmlDataSetFontSizeAndColor(
                content, 13, "#B8B8B8"
            ), "text/html", "utf-8", null
        )
    }

    /**
     * Only minutes and seconds are shown, so hours are dropped.
     */
    fun formatTime(length: Long): String {
        val date = Date(length)
        val formatter = SimpleDateFormat("mm:ss")
        return formatter.format(date)
    }

    fun setCatalogCollectStatus(isCollect: Int) {
        if (isCollect == 0) {
            img_collect.setImageResource(R.mipmap.pic_collect_normal_white)
        } else {
            img_collect.setImageResource(R.mipmap.pic_collect_select)
        }
    }

    fun loadCourseCatalogDetailsAction(catalogId: String) {
        showLoading("")
        //获取音频播放详情
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["ml_id"] = catalogId
        onRequestAction(HttpUrls.COURSE_CATALOG_DETAILS_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestError(response: String?) {

                }

                override fun onRequestSuccess(msg: String?, response: String?) {
                    val dataObj = JSONObject(response).optJSONObject("data")
                    nestedScrollView.visibility = View.VISIBLE
                    //设置课程信息
                    setCourseInfo(dataObj.optJSONObject("course_info"))
                    // The id string must parse as an Int, since it becomes the current catalog id.
                    setMusicInfo(dataObj, catalogId.toInt())
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    fun onCollectAction(catalogId: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = "1"
        map["return_id"] = mCourseId.toString()
        map["ml_id"] = catalogId.toString()
        onRequestAction(HttpUrls.COLLECT_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestError(response: String?) {

                }

                override fun onRequestSuccess(msg: String?, response: String?) {
                    JSONObject(response)
                    showToast(msg)
                    // Success messages that contain "取消" mean the item is no longer collected. Any
                    // other success message marks it as collected.
                    if (msg!!.contains("取消")) {
                        setCatalogCollectStatus(0)
                    } else {
                        setCatalogCollectStatus(1)
                    }
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Only ACTION_DOWN finishes the screen, and the event still goes on to super.
            KeyEvent.KEYCODE_BACK -> if (event.action == KeyEvent.ACTION_DOWN) {
                onFinishThisAct()
                finish()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * This only detaches the listener and marks the screen as closed. Playback is not stopped, so
     * the track continues after leaving.
     */
    fun onFinishThisAct() {
        if (mMusicHelper != null) {
            mMusicManager!!.isShowPlayAct = false
            mMusicHelper!!.removeMusicListener()
        }
    }

    fun showErrorDialog() {
        val errorDialog = TipsDialog(getContext())
        errorDialog.show()
        errorDialog.setTipsTitle("温馨提示")
        errorDialog.setTips("请先下载微信APP，才能分享到微信！")
    }

    override fun setShareUrl(shareUrl: String) {
        ShareDialog(getContext(), object : ShareDialog.OnClick {
            override fun click(v: View?) {

                val title = resources.getString(R.string.app_name)
                val content = title + "欢迎您的使用"
                val share = WXShare(getContext())
                // Any view other than text_weixin shares to the timeline.
                if (v!!.id == R.id.text_weixin) {
                    share.shareWXSessionAction(title, content, shareUrl, null)
                } else {
                    share.shareWXTimelineAction(title, content, shareUrl, null)
                }
            }

        }).show()
    }
}
