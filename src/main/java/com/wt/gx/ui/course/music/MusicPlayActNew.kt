package com.wt.gx.ui.course.music

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.music.CourseCatalogResp
import com.valtavia.library.utils.music.MusicHelper
import com.valtavia.library.utils.music.MusicManager
import com.valtavia.library.utils.music.notification.LiveDataBus
import com.valtavia.library.utils.music.notification.MusicService
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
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
import kotlinx.android.synthetic.main.base_frame.*
import org.json.JSONObject

class MusicPlayActNew : ProAct() {

    var mSpeedDialog: MusicSpeedDialog? = null
    var mIndicatorProgressView: TextView? = null

    var musicUrl = ""
    var mCourseId = -1
    var mLastMusicId = ""
    var mNextMusicId = ""
    private var mShareUrl = ""

    var mMusicHelper: MusicHelper? = null
    var mMusicManager: MusicManager? = null
    var mMusicBinder : MusicService.MusicBinder? = null
    var mMusicService: MusicService? = null

    private var activityLiveData: LiveDataBus.BusMutableLiveData<String>? = null
    private var notificationLiveData: LiveDataBus.BusMutableLiveData<String>? = null


    override fun getLayoutId(): Int = R.layout.act_music_play

    override fun initView() {
        hideToolbar()
        isInterceptBack(true)
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.GONE

        initMusicPlayer()
        initSeekBar()
        initWebView()

        //绑定播放音乐的Service
        bindService(Intent(getContext(), MusicService::class.java), connection, Context.BIND_AUTO_CREATE)

        //监听通知栏消息
        notificationObserver()
        notificationLiveData = LiveDataBus.getInstance().with("notification_control", String::class.java)
    }

    override fun initListener() {
        //返回
        findViewById<BGAImageView>(R.id.img_back).setOnClickListener {
            onFinishThisAct()
            finish()
        }
        //分享
        findViewById<BGAImageView>(R.id.img_share).setOnClickListener {
            // Sharing needs the WeChat app, so the user gets a tips dialog instead when it is not
            // installed.
            if (!WXPayUtils.isWxAppInstalled(getContext())) {
                showErrorDialog()
                return@setOnClickListener
            }
            setShareUrl(mShareUrl)
        }
        //收藏
        findViewById<BGAImageView>(R.id.img_collect).setOnClickListener {
            onCollectAction(mMusicManager!!.mCurtCatalogId)
        }
        //上一首
        findViewById<BGAImageView>(R.id.img_last).setOnClickListener {
            onLastAction()
        }
        //播放或者暂停
        findViewById<BGAImageView>(R.id.img_play).setOnClickListener {
            onPlayAction()
        }
        //下一首
        findViewById<BGAImageView>(R.id.img_next).setOnClickListener {
            onNextAction()
        }
        //倍速
        findViewById<BGAImageView>(R.id.img_seek).setOnClickListener {
            onSpeedAction()
        }
    }

    override fun initData() {
        HHLog.e("开始加载>>>>>>>>>>")
        //请求课程目录详情接口
        loadCourseCatalogDetailsAction(getCatalogId().toString())
    }

    override fun onResume() {
        super.onResume()
        playTipsLayout.visibility = View.GONE
        fabLayout.visibility = View.GONE
    }

    private fun initWebView() {
        // A color of 0 is fully transparent, so the screen background shows behind the HTML.
        findViewById<WebView>(R.id.webView).setBackgroundColor(0)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        // Fixed at 100 so the system font scale does not enlarge the page text.
        findViewById<WebView>(R.id.webView).settings.textZoom = 100
        findViewById<WebView>(R.id.webView).isLongClickable = true
        // Returning true consumes the long press, so the WebView's own text-selection handling
        // does not start.
        findViewById<WebView>(R.id.webView).setOnLongClickListener {
            true
        }

    }

    //初始化音频播放器
    fun initMusicPlayer() {
        mMusicManager = MusicManager.getInstance()
        // This flag stays true while the screen is open; onFinishThisAct sets it back to false.
        mMusicManager!!.isShowPlayAct = true

        mMusicHelper = mMusicManager!!.getMusicHelper()
        // Each opening of the screen starts at normal speed, whatever the previous track used.
        mMusicHelper!!.setSpeed(1.0)
        updateSpeedIcon()

        // The -1 id means no track is current, so any leftover playback is stopped. A track that
        // is already current keeps playing.
        if (mMusicManager!!.mCurtCatalogId == -1) {
            mMusicHelper!!.onStopMusic()
        }
    }

    //初始化进度条
    fun initSeekBar() {
        mIndicatorProgressView = findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).getIndicator().getContentView().findViewById(R.id.text_seek)
        findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).setOnSeekChangeListener(object: OnSeekChangeListener{
            override fun onSeeking(seekParams: SeekParams?) {
                //拖动进度中
                val progressStr = formatTime((seekParams!!.progress * 1000).toLong())
                val durationStr = formatTime((seekParams.seekBar.max * 1000).toLong())
                findViewById<MediumTextView>(R.id.text_progress).setText(progressStr)
                findViewById<MediumTextView>(R.id.text_duration).setText(durationStr)
                mIndicatorProgressView!!.setText("$progressStr/$durationStr")
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                if(mMusicHelper != null){
                    //拖动进度结束
                    mMusicHelper!!.seekTo(seekBar!!.progress.toDouble())
                    mMusicHelper!!.onPauseMusic()
                    mMusicHelper!!.onResumeMusic()
                }
            }
        })
    }


    fun onLastAction() {
        if(mMusicHelper == null){
            return
        }
        if(mLastMusicId.isEmpty()){
            return
        }
        setProgressAndSpeedDefult()
        // Resetting the id to -1 before the request makes setMusicInfo start the previous track
        // once its details arrive.
        mMusicManager!!.mCurtCatalogId = -1
        mMusicHelper!!.onPauseMusic()
        mMusicHelper!!.onStopMusic()
        loadCourseCatalogDetailsAction(mLastMusicId)
    }

    fun onPlayAction() {
        mMusicService!!.pauseOrContinueMusic()
    }

    fun onNextAction() {
        if(mMusicHelper == null){
            return
        }
        if(mNextMusicId.isEmpty()){
            return
        }
        setProgressAndSpeedDefult()
        // Resetting the id to -1 before the request makes setMusicInfo start the next track once
        // its details arrive, instead of only redrawing the screen.
        mMusicManager!!.mCurtCatalogId = -1
        mMusicHelper!!.onPauseMusic()
        mMusicHelper!!.onStopMusic()
        loadCourseCatalogDetailsAction(mNextMusicId)
    }

    fun onSpeedAction() {
        if(mMusicHelper == null){
            return
        }
        // The dialog is built once and reused. setProgressAndSpeedDefult clears it, so each track
        // gets a fresh dialog.
        if(mSpeedDialog == null){
            mSpeedDialog = MusicSpeedDialog(getContext(), object: MusicSpeedDialog.OnClick{
                override fun click(speed: Double) {
                    mMusicHelper!!.setSpeed(speed)
                    updateSpeedIcon()
                }
            })
            mSpeedDialog!!.show()
            mSpeedDialog!!.setTipsTitle("播放倍速")
        }else{
            mSpeedDialog!!.show()
        }
    }

    //设置进度、播放速度默认情况
    fun setProgressAndSpeedDefult(){
        findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).max = 0.0F
        findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).setProgress(0.0F)
        findViewById<MediumTextView>(R.id.text_progress).setText("00:00")
        findViewById<MediumTextView>(R.id.text_duration).setText("00:00")
        // Dropping the dialog makes the next speed tap build a new one with its title. The helper
        // must be non-null here, because the call below dereferences it without a check.
        mSpeedDialog = null
        mMusicHelper!!.setSpeed(1.0)
        updateSpeedIcon()
    }

    //更新倍速
    fun updateSpeedIcon() {
        if(mMusicHelper == null){
            return
        }
        val speed = mMusicHelper!!.getSpeed()
        HHLog.e(">>当前速度>>>>>>>>>$speed")
        // The speed is compared exactly, so only 0.5, 1.0, 1.5 and 2.0 change the icon. Any other
        // speed leaves the previous icon in place.
        when (speed) {
            0.5 -> {
                findViewById<BGAImageView>(R.id.img_seek).setImageResource(R.mipmap.pic_music_seek1)
            }
            1.0 -> {
                findViewById<BGAImageView>(R.id.img_seek).setImageResource(R.mipmap.pic_music_seek2)
            }
            1.5 -> {
                findViewById<BGAImageView>(R.id.img_seek).setImageResource(R.mipmap.pic_music_seek3)
            }
            2.0 -> {
                findViewById<BGAImageView>(R.id.img_seek).setImageResource(R.mipmap.pic_music_seek4)
            }
        }
    }


    //更新上一首、下一首状态
    fun updateLastAndNextStatus(){
        if(mLastMusicId.isEmpty()){
            findViewById<BGAImageView>(R.id.img_last).setImageResource(R.mipmap.pic_music_last_normal)
            findViewById<BGAImageView>(R.id.img_last).setEnabled(false)
        }else{
            findViewById<BGAImageView>(R.id.img_last).setImageResource(R.mipmap.pic_music_last_select)
            findViewById<BGAImageView>(R.id.img_last).setEnabled(true)
        }
        if(mNextMusicId.isEmpty()){
            findViewById<BGAImageView>(R.id.img_next).setImageResource(R.mipmap.pic_music_next_normal)
            findViewById<BGAImageView>(R.id.img_next).setEnabled(false)
        }else{
            findViewById<BGAImageView>(R.id.img_next).setImageResource(R.mipmap.pic_music_next_select)
            findViewById<BGAImageView>(R.id.img_next).setEnabled(true)
        }
    }


    //更新播放、暂停图标状态
    fun updatePlayIcon(){
        if(mMusicHelper == null){
            return
        }
        // A player that is not playing at all leaves the icon untouched. That is why the
        // completion paths set the play image themselves.
        if(!mMusicHelper!!.isPlaying()){
            return
        }
        if(mMusicHelper!!.isPause()){
            findViewById<BGAImageView>(R.id.img_play).setImageResource(R.drawable.music_play_btn)
        }else{
            findViewById<BGAImageView>(R.id.img_play).setImageResource(R.drawable.music_pause_btn)
        }
    }

    //开始播放音乐
    fun startPlayMusic() {
        val mResp = CourseCatalogResp.CatalogChildResp()
        mResp.id = mMusicManager!!.mCurtCatalogId
        mResp.title = mMusicManager!!.mCurtCatalogTitle
        mResp.file_url = musicUrl
        mMusicService!!.play(mResp)
    }


    //获取章节ID
    fun getCatalogId(): Int {
        // Extras must be present on the intent. A missing "catalogId" key yields -1.
        return intent.getExtras()!!.getInt("catalogId", -1)
    }


    //设置课程信息
    fun setCourseInfo(curseInfo: JSONObject) {
        val courseImgUrl = curseInfo.optString("course_icon")
        mMusicManager!!.mCurtCourseImgUrl = courseImgUrl
        ImageUtil.getInstance().loadImage(getContext(), findViewById<BGAImageView>(R.id.img_course), courseImgUrl)
        findViewById<MediumTextView>(R.id.text_course_title).text = curseInfo.optString("course_title")
        findViewById<RegularTextView>(R.id.text_course_content).text = curseInfo.optString("bref")
        findViewById<RegularTextView>(R.id.text_play_count).text = "播放量：" + curseInfo.optString("play")
    }


    //设置音乐信息
    fun setMusicInfo(musicInfo: JSONObject, catalogId: Int) {
        mCourseId = musicInfo.optInt("course_id")
        // A missing prev_id or next_id gives an empty string. An empty id disables that button and
        // stops onLastAction or onNextAction early.
        mLastMusicId = musicInfo.optString("prev_id")
        mNextMusicId = musicInfo.optString("next_id")
        updateLastAndNextStatus()
        mShareUrl = musicInfo.optString("share_url")
        musicUrl = musicInfo.optString("file_url")
        val title = musicInfo.optString("title")
        mMusicManager!!.mCurtCatalogTitle = title
        // Playback starts here when the player holds another track or none (catalog id -1). If
        // the screen is opened for the track that is already playing, the existing playback keeps
        // running and only the text, buttons and web content are refreshed.
        if (mMusicManager!!.mCurtCatalogId != catalogId) {
            mMusicManager!!.mCurtCatalogId = catalogId
            startPlayMusic()
        }
        findViewById<BoldTextView>(R.id.text_music_title).text = title
        findViewById<RegularTextView>(R.id.text_music_content).text = musicInfo.optString("chapter_title")
        setCatalogCollectStatus(musicInfo.optInt("is_collect"))
        val content = musicInfo.optString("content")
        StringUtils.getHtmlDataSetFontSizeAndColorNotCopy(content, 13, "#B8B8B8")
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL(null, StringUtils.getHtmlDataSetFontSizeAndColorNotCopy(content, 13, "#B8B8B8"),  "text/html",  "utf-8", null)
    }

    //转化时间
    fun formatTime(length: Long): String {
        val date = Date(length)
        val sdf = SimpleDateFormat("mm:ss")
        return sdf.format(date)
    }

    //设置章节收藏状态
    fun setCatalogCollectStatus(isCollect: Int) {
        if (isCollect == 0) {
            findViewById<BGAImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_collect_normal_white)
        } else {
            findViewById<BGAImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_collect_select)
        }
    }

    //请求课程目录详情信息
    fun loadCourseCatalogDetailsAction(catalogId: String) {
        showLoading("")
        val hashMap = HashMap<String, String>()
        hashMap.put("uid", getUId().toString())
        hashMap.put("token", getToken())
        hashMap.put("ml_id", catalogId)
        onRequestAction(HttpUrls.COURSE_CATALOG_DETAILS_URL, HttpUrls.getRequestBody(hashMap), object : IRequestCallback {
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(msg: String?) {

            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                val mainObj = JSONObject(response)
                val dataObj = mainObj.optJSONObject("data")
                // The content area stays hidden from initView until the first successful detail
                // load.
                findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.VISIBLE
                setCourseInfo(dataObj.optJSONObject("course_info"))
                // The id string is turned back into an Int, so it must be numeric. It becomes the
                // current catalog id when playback starts.
                setMusicInfo(dataObj, catalogId.toInt())
            }

        })
    }

    //收藏接口
    fun onCollectAction(catalogId: Int) {
        showLoading("")
        val hashMap = HashMap<String, String>()
        hashMap.put("uid", getUId().toString())
        hashMap.put("token", getToken())
        hashMap.put("type", "1")
        hashMap.put("return_id", mCourseId.toString())
        hashMap.put("ml_id", catalogId.toString())
        onRequestAction(HttpUrls.COLLECT_URL, HttpUrls.getRequestBody(hashMap), object : IRequestCallback {
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(msg: String?) {

            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                val mainObj = JSONObject(response)
                showToast(msg)
                // Whether the catalog was added or removed is read only from the server message. A
                // message containing "取消" shows the item as not collected; any other message shows
                // it as collected.
                if(msg!!.contains("取消")){
                    setCatalogCollectStatus(0)
                }else{
                    setCatalogCollectStatus(1)
                }
            }

        })
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onFinishThisAct()
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Both the back button and the back key run this before finish(), so the binding and player
     * listener are released on either path.
     */
    fun onFinishThisAct(){
        if(mMusicManager != null){
            mMusicManager!!.isShowPlayAct = false
            mMusicManager!!.removePlayerListener()
        }
        mMusicHelper = null
        mMusicManager = null
        mMusicBinder = null
        mMusicService = null
        // The listener and service references are released before unbinding. Later callbacks that
        // check mMusicHelper for null then return early instead of updating a closing screen.
        unbindService(connection)
    }


    fun showErrorDialog() {
        val mDialog = TipsDialog(getContext())
        mDialog.show()
        mDialog.setTipsTitle("温馨提示")
        mDialog.setTips("请先下载微信APP，才能分享到微信！")
    }


    //弹出分享框
    fun setShareUrl(shareUrl: String) {
        ShareDialog(getContext(), object : ShareDialog.OnClick {
            override fun click(v: View?) {
                val title = resources.getString(R.string.app_name)
                val content = findViewById<BoldTextView>(R.id.text_music_title).text.toString()
                val wxShare = WXShare(getContext())
                // A chat share uses the app name as its title and the track title as its content.
                // A timeline share uses the track title as its title with an empty description.
                if (v!!.id == R.id.wechat_layout) {
                    wxShare.shareWXSessionAction(title, content, shareUrl, null)
                } else {
                    wxShare.shareWXTimelineAction(content, "", shareUrl, null)
                }
            }
        }).show()
    }


    //音频播放服务信息
    private val connection =object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mMusicBinder = null
        }

        // mMusicService stays null until this runs. onPlayAction and startPlayMusic dereference
        // it, so both depend on the binding having connected first.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mMusicBinder = service as MusicService.MusicBinder
            mMusicService = mMusicBinder!!.getService()
            HHLog.e("Service与Activity已连接")
        }
    }


    //通知栏监听
    private fun notificationObserver(){
        activityLiveData = LiveDataBus.getInstance().with("activity_control", String::class.java)
        activityLiveData!!.observe(this, true,  object: Observer<String>{
            override fun onChanged(t: String?) {
                when(t){
                    "play" ->{
                        HHLog.e("开始播放")
                        // The duration is read when playback starts so the bar's maximum matches
                        // the new track before progress updates arrive.
                        findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).max = mMusicHelper!!.getDuration().toFloat()
                        updatePlayIcon()
                    }
                    "close", "pause" ->{
                        HHLog.e("暂停、停止")
                        updatePlayIcon()
                    }
                    "prev" ->{
                        HHLog.e("上一曲")
                        onLastAction()
                    }
                    "next" ->{
                        HHLog.e("下一曲")
                        onNextAction()
                    }
                    "progress" ->{
                        if(mMusicHelper != null){
                            HHLog.e("播放进度${mMusicHelper!!.mCurtPosition}>>>>>>>>>${mMusicHelper!!.getDuration()}")
                            // The maximum is only reassigned when it differs, which avoids
                            // resetting the bar on every progress tick.
                            if(findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).max != mMusicHelper!!.getDuration().toFloat()){
                                findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).max = mMusicHelper!!.getDuration().toFloat()
                            }
                            // The seek bar counts whole seconds, so the position from the helper
                            // is divided by 1000. For example, 83500 becomes 83.
                            findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).setProgress((mMusicHelper!!.mCurtPosition/1000).toFloat())
                        }
                        updatePlayIcon()
                    }
                    "complete" ->{
                        setProgressAndSpeedDefult()
                        findViewById<BGAImageView>(R.id.img_play).setImageResource(R.drawable.music_play_btn)
                        if(mNextMusicId.isNotEmpty()){
                            // Same hand-off as onNextAction: the -1 id makes the loaded details
                            // start playback. When there is no next id, playback stays stopped on
                            // the finished track.
                            mMusicManager!!.mCurtCatalogId = -1
                            mMusicHelper!!.onStopMusic()
                            loadCourseCatalogDetailsAction(mNextMusicId)
                        }
                        updatePlayIcon()
                    }
                }
            }
        })
    }



    override fun onPrepared() {
        HHLog.e(">>>>>>>>>异步准备好>>>>>>>>>>${mMusicHelper!!.getDuration()}")
        findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).max = mMusicHelper!!.getDuration().toFloat()
        updatePlayIcon()
    }

    override fun onError(code: Int, msg: String) {
        HHLog.e("错误信息>>>>>>>>>>$code>>>>${msg}")
    }

    override fun onComplete(type: WlComplete?, msg: String?) {
        HHLog.e("播放完成>>>>>>>>>>>>>${msg}>>>>>>>>>>>${type}")
        // Only an end-of-file completion advances to the next track. Other completion types only
        // refresh the play icon.
        if(type == WlComplete.WL_COMPLETE_EOF) {
            setProgressAndSpeedDefult()
            findViewById<BGAImageView>(R.id.img_play).setImageResource(R.drawable.music_play_btn)
            if(mNextMusicId.isNotEmpty()){
                mMusicManager!!.mCurtCatalogId = -1
                mMusicHelper!!.onStopMusic()
                loadCourseCatalogDetailsAction(mNextMusicId)
            }
        }
        updatePlayIcon()
    }

    override fun onTimeInfo(currentTime: Double, bufferTime: Double) {
        // The maximum is only reassigned when it differs from the duration, which avoids resetting
        // the bar on every time update.
        if(findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).max != mMusicHelper!!.getDuration().toFloat()){
            findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).max = mMusicHelper!!.getDuration().toFloat()
        }
        findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar).setProgress(currentTime.toFloat())
        updatePlayIcon()

    }

    override fun onSeekFinish() {
        HHLog.e("seek完成>>>>>>>>>>>>>")
    }

    override fun onLoopPlay(loopCount: Int) {
        HHLog.e("循环播放次数>>>>>>>>>>>>>${loopCount}")
    }

    override fun onLoad(load: Boolean) {
        HHLog.e("加载回调接口>>>>>>>>${load}")
    }

    override fun onPause(pause: Boolean) {
        HHLog.e("暂停回调>>>>>>>>${pause}")
        updatePlayIcon()
    }
}
