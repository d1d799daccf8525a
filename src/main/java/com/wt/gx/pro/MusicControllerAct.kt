/*
 * An abstract activity base that drives a mini player bar over the playback state kept in the
 * shared MusicManager: either the expanded tips layout or the collapsed floating button is shown.
 * onCreate takes the singleton manager and its helper and registers itself as player listener.
 * When a track is showing, it also binds MusicService and subscribes to "activity_control"
 * messages on LiveDataBus. Player callbacks and bus messages both feed baseUpdatePlayIcon, the
 * round progress bar and the title. Clicks either post to the bus or open the player and list
 * screens, and onDestroy undoes the binding and listener.
 */
package com.wt.gx.pro

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View

import androidx.lifecycle.Observer

import com.valtavia.library.base.BaseActivity
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.music.IMusicPlayerListener
import com.valtavia.library.utils.music.MusicHelper
import com.valtavia.library.utils.music.MusicManager
import com.valtavia.library.utils.music.notification.LiveDataBus
import com.valtavia.library.utils.music.notification.MusicService
import com.wt.gx.R
import com.wt.gx.ui.course.music.MusicListAct
import com.wt.gx.ui.course.music.MusicPlayActNew
import com.yc.video.tool.PlayerUtils
import com.ywl5320.wlmedia.enums.WlComplete
import kotlinx.android.synthetic.main.base_frame.*

/**
 * class des: 音频播放控制基类
 */
abstract class MusicControllerAct : BaseActivity(), IMusicPlayerListener {

    // Set in onServiceConnected and cleared on disconnect and in onDestroy.
    var baseMusicBinder: MusicService.MusicBinder? = null
    // Stays null until the service connects; onDestroy unbinds only when it is non-null.
    var baseMusicService: MusicService? = null //音乐服务对象
    protected var musicHelper: MusicHelper? = null //音乐帮助类对象
    protected var musicManager: MusicManager? = null

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume because other screens share the manager and may have hidden,
        // collapsed or closed the bar meanwhile. This relies on onCreate having set musicManager,
        // since the manager is dereferenced with !!.
        if (musicManager!!.isShowPlaying) {
            if (musicManager!!.isShowPlayTips) {
                playTipsLayout.visibility = View.VISIBLE
                fabLayout.visibility = View.GONE
            } else {
                playTipsLayout.visibility = View.GONE
                fabLayout.visibility = View.VISIBLE
            }
            //设置封面
            ImageUtil.getInstance().loadImage(getContext(), imgTipsHeader, musicManager!!.mCurtCourseImgUrl)
            ImageUtil.getInstance().loadImage(getContext(), imgHidHeader, musicManager!!.mCurtCourseImgUrl)
            textMusicTitle.setText(musicManager!!.mCurtCatalogTitle)
        } else {
            playTipsLayout.visibility = View.GONE
            fabLayout.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The manager is the singleton, so the flags and current-track fields read below are the
        // ones every screen sees.
        musicManager = MusicManager.getInstance()
        musicHelper = musicManager!!.musicHelper
        musicManager!!.setMusicPlayerListener(this)

        //绑定 Service
        if (musicManager!!.isShowPlaying) {
            val intentService = Intent(this, MusicService::class.java)
            bindService(intentService, connection, Context.BIND_AUTO_CREATE)
            baseNotificationObserver()
            baseInitMusicPlayer()
        }

        playTipsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) { //音频播放界面
                // Opens the full player on the current catalog, passed under the key "catalogId".
                val catalogId = musicManager!!.mCurtCatalogId
                val bundle = Bundle()
                bundle.putInt("catalogId", catalogId)
                onIntent(MusicPlayActNew::class.java, bundle)
            }
        })

        closeLayout2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) { //关闭节目
                playTipsLayout.visibility = View.GONE
                fabLayout.visibility = View.GONE
                // Closing resets the shared state to nothing playing: ids become -1, the title and
                // cover become empty and the track list is cleared. Other screens then hide the
                // bar in their own onResume. isShowPlayTips goes back to true, so the next
                // playback starts with the expanded bar.
                if (musicManager != null) {
                    musicManager!!.isShowPlaying = false
                    musicManager!!.isShowPlayTips = true

                    musicManager!!.mCurtCourseId = -1
                    musicManager!!.mCurtCatalogId = -1
                    musicManager!!.mCurtCatalogTitle = ""
                    musicManager!!.mCurtCourseImgUrl = ""
                    musicManager!!.isShowPlayAct = false
                    if (musicManager!!.mCurtCourseMusicList != null) {
                        musicManager!!.mCurtCourseMusicList.clear()
                    }
                }
                if (musicHelper != null) {
                    // Playback is paused and then stopped through the helper, after the shared
                    // state has already been cleared.
                    musicHelper!!.onPauseMusic()
                    musicHelper!!.onStopMusic()
                }
            }
        })

        imgPlayStatus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //点击播放、暂停
                LiveDataBus.getInstance().with("notification_control", String::class.java).postValue("play")
            }
        })

        imgPlayRecord2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //跳转到音频列表界面
                val bundle = Bundle()
                bundle.putInt("courseId", musicManager!!.mCurtCourseId)
                // The course list is opened for a result with request code 0, keyed by the current
                // course id.
                onIntentForResult(MusicListAct::class.java, bundle, 0)
            }
        })

        hiddeLayout2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //点击隐藏展示
                playTipsLayout.visibility = View.GONE
                fabLayout.visibility = View.VISIBLE
                // The collapsed choice is stored in the manager so onResume keeps it; the fab
                // click below reverses both the layout and the flag.
                musicManager!!.isShowPlayTips = false
            }
        })

        fabLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                playTipsLayout.visibility = View.VISIBLE
                fabLayout.visibility = View.GONE
                musicManager!!.isShowPlayTips = true
            }
        })
    }

    /**
     * 播放器初始化，由子类按需重写
     */
    open fun baseInitMusicPlayer() {}

    open fun baseUpdatePlayIcon() {
        // When there is no helper or isPlaying() is false, the icon keeps whatever image it had.
        if (musicHelper == null || (!musicHelper!!.isPlaying())) {
            return
        }

        // A paused track shows the play button and a running one shows the pause button.
        if (musicHelper!!.isPause()) {
            imgPlayStatus.setImageResource(R.drawable.music_play_btn)
        } else {
            imgPlayStatus.setImageResource(R.drawable.music_pause_btn)
        }
    }

    /**
     * 服务连接
     */
    private val connection: ServiceConnection = object : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the binder is cleared here; baseMusicService keeps its value, so onDestroy
            // still unbinds.
            baseMusicBinder = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast expects MusicService to hand back its MusicBinder from onBind.
            baseMusicBinder = service as MusicService.MusicBinder
            baseMusicService = baseMusicBinder!!.service
            HHLog.e("Service与Activity已连接")
        }
    }

    /**
     * 接收服务通知，更新播放状态
     */
    open fun baseNotificationObserver() {
        // The observer is tied to this activity as lifecycle owner, so messages stop arriving once
        // it is destroyed.
        LiveDataBus.getInstance().with("activity_control", String::class.java).observe(this, true,
                Observer { s ->
                    if (s != null) {
                        when (s) {
                            "play" -> {
                                HHLog.e("base 开始播放")
                                baseUpdatePlayIcon()
                            }
                            "prev" -> {
                                HHLog.e("base 上一曲")
                                // The title is changed here only while isShowPlayAct is false.
                                if (!musicManager!!.isShowPlayAct) {
                                    val curtMusic = musicManager!!.curtMusic
                                    textMusicTitle.setText(curtMusic.title)
                                }
                            }
                            "next" -> {
                                HHLog.e("base 下一曲")
                                if (!musicManager!!.isShowPlayAct) {
                                    val curtMusic = musicManager!!.curtMusic
                                    textMusicTitle.setText(curtMusic.title)
                                }
                            }
                            "pause", "close" -> {
                                HHLog.e("base 暂停、停止")
                                baseUpdatePlayIcon()
                            }
                            "complete" -> {
                                HHLog.e("base 播放完成")
                                baseUpdatePlayIcon()
                            }
                            "progress" -> {
                                run {
                                    HHLog.e("base 播放进度" + musicHelper!!.mCurtPosition.toString() + ">>>>>>>>>" + musicHelper!!.getDuration())
                                    // Only a positive duration updates the bar. The max is
                                    // reassigned only when it differs.
                                    var duration = musicHelper!!.getDuration().toLong()
                                    if (duration > 0) {
                                        if (roundProgressBar.max != duration) {
                                            roundProgressBar.max = duration
                                        }
                                        // The position is divided by 1000 before becoming
                                        // progress, for example 65000 gives 65.
                                        roundProgressBar.progress = (musicHelper!!.mCurtPosition / 1000)
                                        // The title refresh is skipped when the manager has no
                                        // current track.
                                        if (musicManager!!.curtMusic != null) {
                                            textMusicTitle.setText(musicManager!!.curtMusic.title)
                                        }
                                    }
                                }

                                baseUpdatePlayIcon()
                            }
                            else -> {
                            }
                        }
                    }
                })
    }

    /******************音频播放回调****************************/
    override fun onPrepared() {
        // Marks the manager as showing, so later onResume calls on any screen display the bar. The
        // bar's max is then taken from the prepared track's duration.
        musicManager!!.isShowPlaying = true
        HHLog.e(">>base>>>>>>>异步准备好>>>>>>>>>>" + musicHelper!!.getDuration())
        roundProgressBar.max = musicHelper!!.getDuration().toLong()
        baseUpdatePlayIcon()
    }

    override fun onError(code: Int, msg: String) {
        HHLog.e("base 错误信息>>>>>>>>>>" + code + ">>>>" + msg)
    }

    override fun onComplete(type: WlComplete?, msg: String?) {
        HHLog.e("base 播放完成>>>>>>>>>>>>>" + msg + ">>>>>>>>>>>" + type)
        // Only WL_COMPLETE_EOF advances the track; other completion types just refresh the icon at
        // the end.
        if (type == WlComplete.WL_COMPLETE_EOF) { //正常播放完成，执行下一首
            // The progress bar is reset to zero and the icon is set to play before moving on.
            roundProgressBar.max = 0
            roundProgressBar.progress = 0
            imgPlayStatus.setImageResource(R.drawable.music_play_btn)
            HHLog.e("base 正常播放完成，是否执行下一首：" + musicManager!!.isShowPlayAct)
            // This screen advances the track only while isShowPlayAct is false.
            if (!musicManager!!.isShowPlayAct) {
                // The manager's catalog id and title are updated first, so the list and player
                // screens open on the new track. The helper then gets its URL before onNextMusic
                // is called. A null nextMusic leaves playback stopped.
                val nextMusic = musicManager!!.nextMusic
                nextMusic?.let {
                    musicManager!!.mCurtCatalogId = it.id
                    musicManager!!.mCurtCatalogTitle = it.title
                    textMusicTitle.setText(it.title)
                    HHLog.e("base 正常播放完成，下一首：" + it.title)
                    musicHelper!!.setMusicUrl(it.file_url)
                    musicHelper!!.onNextMusic()
                }
            }
        }
        // Runs for every completion type, including after the track switch above.
        baseUpdatePlayIcon()
    }

    override fun onTimeInfo(currentTime: Double, bufferTime: Double) {
        // currentTime is multiplied by 1000 before formatting, so 12.5 becomes 12500.
        HHLog.e("base 时间回调>>>>>>>>" + PlayerUtils.formatTime((currentTime * 1000).toLong()) + ">>>>>>" + bufferTime)
        // Nothing is updated when the manager has no current track, which also guards the title
        // read below.
        if (musicManager!!.curtMusic == null) return
        val duration = musicHelper!!.getDuration().toLong()
        if (roundProgressBar.max != duration) {
            roundProgressBar.max = duration
        }
        // The fractional part is dropped, so 12.8 becomes 12.
        roundProgressBar.progress = (currentTime.toLong()) //更新进度条
        textMusicTitle.setText(musicManager!!.curtMusic.title)
    }

    override fun onSeekFinish() {
        HHLog.e("base seek完成>>>>>>>>>>>>>")
    }

    override fun onLoopPlay(loopCount: Int) {
        HHLog.e("base 循环播放次数>>>>>>>>>>>>>$loopCount")
    }

    override fun onLoad(load: Boolean) {
        HHLog.e("base 加载回调接口>>>>>>>>$load")
    }

    // This overload takes a Boolean, so it is the listener callback and not Activity.onPause(). It
    // only refreshes the icon.
    override fun onPause(pause: Boolean) {
        baseUpdatePlayIcon()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding happens only once onServiceConnected has supplied a service; baseMusicService
        // stays null until then.
        if (baseMusicService != null) {
            unbindService(connection)
        }
        // References are dropped so the destroyed activity does not keep the binder, service or
        // helper.
        baseMusicBinder = null
        baseMusicService = null
        musicHelper = null
        // The manager is the shared instance from getInstance(), so the listener this activity
        // registered in onCreate is removed here to stop it calling back into a destroyed screen.
        // A screen or the service that registered since keeps its own.
        if (musicManager!!.musicHelper.mPlayerListener === this) {
            musicManager!!.removePlayerListener()
        }
        musicManager = null
    }
}
