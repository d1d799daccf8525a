/*
 * The main screen: five bottom tabs, each a fragment page, plus a floating mini-player for the
 * audio course that is playing. Tab pages share one container and are swapped with hide/show
 * transactions, so each page keeps its state while hidden. mFragments, the tab icon list and the
 * tab text list are indexed 0 to 4 in the same order, and currentIndex and currentFragment track
 * the visible page. The mini-player reads and writes the MusicManager singleton's current-track
 * fields and flags, controls playback through the bound MusicService, and hears notification
 * actions over a LiveDataBus channel. Pauses and finished tracks are reported to the server as
 * play records, and startup runs a version check that can show an update dialog.
 */
package com.wt.gx.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PersistableBundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.music.IMusicPlayerListener
import com.valtavia.library.utils.music.MusicHelper
import com.valtavia.library.utils.music.MusicManager
import com.valtavia.library.utils.music.notification.LiveDataBus
import com.valtavia.library.utils.music.notification.MusicService
import com.valtavia.library.weight.DragFloatViewGroup
import com.valtavia.library.weight.RoundProgressBar
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.course.CourseFragment
import com.wt.gx.ui.course.music.MusicListAct
import com.wt.gx.ui.course.music.MusicPlayActNew
import com.wt.gx.ui.home.HomeFragment
import com.wt.gx.ui.shop.ShopFragment
import com.wt.gx.ui.teacher.TeacherFragment
import com.wt.gx.ui.user.MineFragment
import com.wt.gx.utils.CommonUtil
import com.wt.gx.utils.dialog.TipsDialog
import com.yc.video.tool.PlayerUtils
import com.ywl5320.wlmedia.enums.WlComplete
import kotlinx.android.synthetic.main.base_frame.*

import org.json.JSONObject

class HomeTabAct : ProAct() {

    private val permissionsGroups = arrayOf(
        "android.permission.ACTIVITY_RECOGNITION",
        "android.permission.STATUS_BAR",
        "android.permission.ACCESS_FINE_LOCATION"
    )

    override fun getLayoutId(): Int {
        return R.layout.act_tab
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // The key is missing when nothing was saved, so the default is the first tab.
            currentIndex = savedInstanceState.getInt(CURRENT_FRAGMENT, 0)
            // Empties the list, dropping the five fresh pages that initTabLayout added during
            // super.onCreate, so the restored pages take the same index slots.
            mFragments.removeAll(mFragments)
            // Fragments are looked up by the tags "0" to "4", which showFragment assigns as the
            // list index when it first adds each page. The list order here must match that index,
            // or a tab would show the wrong page. fragmentManager is assigned only in
            // showFragment, so these lookups rely on it having run before this point. A tab that
            // was never opened has no page to restore and gets a new one, added when it is shown.
            mFragments.add(fragmentManager!!.findFragmentByTag("0") as ProFragment? ?: HomeFragment())
            mFragments.add(fragmentManager!!.findFragmentByTag("1") as ProFragment? ?: CourseFragment())
            mFragments.add(fragmentManager!!.findFragmentByTag("2") as ProFragment? ?: ShopFragment())
            mFragments.add(fragmentManager!!.findFragmentByTag("3") as ProFragment? ?: TeacherFragment())
            mFragments.add(fragmentManager!!.findFragmentByTag("4") as ProFragment? ?: MineFragment())
            restoreFragment()
        }
    }

    /**
     * Saves the selected tab under CURRENT_FRAGMENT so onCreate can bring back the same page.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putInt(CURRENT_FRAGMENT, currentIndex)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * Fills the tab icon and text lists and creates the five pages. Index i in all three lists is
     * tab i+1, and setCurrentItemIndex and onChangePageTabChecked depend on that alignment. The
     * text views are held as View because tab 1 uses MediumTextView and the others use
     * RegularTextView.
     */
    private fun initTabLayout() {
        mTabImgList = ArrayList()
        mTabImgList!!.add(findViewById<ImageView>(R.id.tab1_img))
        mTabImgList!!.add(findViewById<ImageView>(R.id.tab2_img))
        mTabImgList!!.add(findViewById<ImageView>(R.id.tab3_img))
        mTabImgList!!.add(findViewById<ImageView>(R.id.tab4_img))
        mTabImgList!!.add(findViewById<ImageView>(R.id.tab5_img))

        mTabTextList = ArrayList()
        mTabTextList!!.add(findViewById<MediumTextView>(R.id.tab1_text))
        mTabTextList!!.add(findViewById<RegularTextView>(R.id.tab2_text))
        mTabTextList!!.add(findViewById<RegularTextView>(R.id.tab3_text))
        mTabTextList!!.add(findViewById<RegularTextView>(R.id.tab4_text))
        mTabTextList!!.add(findViewById<RegularTextView>(R.id.tab5_text))

        // Order here is Home, Course, Shop, Teacher, Mine for indexes 0 to 4, and showFragment
        // uses the same index as each page's tag.
        mFragments.add(HomeFragment())
        mFragments.add(CourseFragment())
        mFragments.add(ShopFragment())
        mFragments.add(TeacherFragment())
        mFragments.add(MineFragment())
    }

    private fun initContentViewPager() {
        showDarkMode()
        // Opens the first tab in dark mode, the same as tapping it.
        setCurrentItemIndex(0)
    }

    /**
     * The tab lists must be filled before setCurrentItemIndex reads them through the getters with
     * !!. bindService connects asynchronously, so musicService stays null until onServiceConnected
     * runs, and the code that uses it must tolerate that.
     */
    override fun initView() {
        hideToolbar()
        setBackExit(true)
        initTabLayout()
        initContentViewPager()
        initMusicPlayer()
        bindService(Intent(context, MusicService::class.java), connection, BIND_AUTO_CREATE)
        notificationObserver()
    }
    /**
     * 监听器
     */
    override fun initListener() {
        findViewById<LinearLayout>(R.id.tab1_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The first tab uses dark mode and the other four use light mode.
                showDarkMode()
                setCurrentItemIndex(0)
            }
        })

        findViewById<LinearLayout>(R.id.tab2_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Tabs 1 and 2 open without a login check.
                showLightMode()
                setCurrentItemIndex(1)
            }
        })

        findViewById<LinearLayout>(R.id.tab3_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Light mode is applied before the login check, so a failed check changes the mode
                // while the page and tab highlight stay as they were.
                showLightMode()
                if (isValidaLogin()){
                    setCurrentItemIndex(2)
                }
            }
        })

        findViewById<LinearLayout>(R.id.tab4_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?){
                showLightMode()
                if (isValidaLogin()) {
                    setCurrentItemIndex(3)
                }
            }
        })
        findViewById<LinearLayout>(R.id.tab5_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                showLightMode()
                if (isValidaLogin()){
                    setCurrentItemIndex(4)
                }
            }
        })

        findViewById<DragFloatViewGroup>(R.id.play_tips_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Opens the full player for the catalog entry now held by the manager.
                val catalogId = mMusicManager!!.mCurtCatalogId
                val bundle = Bundle()
                bundle.putInt("catalogId",catalogId)
                onIntent(MusicPlayActNew::class.java, bundle)
            }
        })

        findViewById<ImageView>(R.id.img_record).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (isValidaLogin()) {
                    val bundle = Bundle()
                    bundle.putInt("courseId", mMusicManager!!.mCurtCourseId)
                    // Request code 0. onActivityResult refreshes the mini-player whatever code or
                    // result comes back.
                    onIntentForResult(MusicListAct::class.java, bundle, 0)
                }
            }
        })

        findViewById<RelativeLayout>(R.id.seek_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Toggles pause and resume through the bound service.
                musicService!!.pauseOrContinueMusic()
                mMusicHelper!!.isPause()
            }
        })

        // Collapses the bar into the small hid_layout handle. isShowPlayTips = false makes
        // showMusicPlayingStatus restore the collapsed form later.
        findViewById<LinearLayout>(R.id.hidde_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                findViewById<DragFloatViewGroup>(R.id.play_tips_layout).visibility =
                    View.GONE
                findViewById<DragFloatViewGroup>(R.id.hid_layout).visibility =
                    View.VISIBLE
                mMusicManager!!.isShowPlayTips = false
            }
        })

        // Expands the handle back into the full bar and records that choice in the manager.
        findViewById<DragFloatViewGroup>(R.id.hid_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?){
                findViewById<DragFloatViewGroup>(R.id.play_tips_layout).visibility =
                    View.VISIBLE
                findViewById<DragFloatViewGroup>(R.id.hid_layout).visibility =
                    View.GONE
                mMusicManager!!.isShowPlayTips = true
            }
        })

        // Closes the mini-player. isShowPlaying = false makes showMusicPlayingStatus hide both
        // views, and isShowPlayTips goes back to true so the next track starts with the full bar.
        // The current course and catalog are cleared to -1 and empty strings, and the course list
        // is emptied.
        findViewById<LinearLayout>(R.id.close_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?){
                mMusicManager!!.isShowPlaying = false
                findViewById<DragFloatViewGroup>(R.id.play_tips_layout).visibility = View.GONE
                findViewById<DragFloatViewGroup>(R.id.hid_layout).visibility = View.GONE
                mMusicManager!!.isShowPlayTips = true
                if (mMusicManager != null) {
                    mMusicManager!!.mCurtCourseId = -1
                    mMusicManager!!.mCurtCatalogId = -1
                    mMusicManager!!.mCurtCatalogTitle = ""
                    mMusicManager!!.mCurtCourseImgUrl = ""
                    mMusicManager!!.isShowPlayAct = false
                    if (mMusicManager!!.mCurtCourseMusicList != null)
                        mMusicManager!!.mCurtCourseMusicList.clear()
                }
                if (mMusicHelper != null) {
                    // Pauses and then stops the player.
                    mMusicHelper!!.onPauseMusic()
                    mMusicHelper!!.onStopMusic()
                }
                // The safe call skips the notification when the service is not yet bound.
                musicService?.closeNotification()
            }
        })
    }

    /**
     * Slides the floating bar off to the right over 500 ms, accelerating. A view animation moves
     * only what is drawn, not the view's x, so fillAfter is what keeps the bar drawn at the end
     * position. The divider line is hidden when the slide starts, and the small header image
     * appears when it ends.
     */
    fun hideTipsLayoutAnimation(){
        val start: Float
        val tipsX = findViewById<DragFloatViewGroup>(R.id.play_tips_layout).x
        // tipsX is the view's x position, so start is the distance to the
        // right screen edge. For example, with a 1080 px wide screen and x = 300, the view moves
        // 780 px and its left edge ends on the edge of the screen.
        start = Apps.getPhoneWidth() - tipsX
        val mTranslateAnimation = TranslateAnimation(
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            start,
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            0f
        )
        mTranslateAnimation.duration = 500
        mTranslateAnimation.interpolator = AccelerateInterpolator()
        // With zero repeats the animation runs once, so RESTART has no effect.
        mTranslateAnimation.repeatCount = 0
        mTranslateAnimation.repeatMode = Animation.RESTART
        mTranslateAnimation.fillAfter = true
        mTranslateAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                findViewById<View>(R.id.play_tips_line).visibility = View.GONE

            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<BGAImageView>(R.id.img_hidde_header).visibility =
                    View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        findViewById<DragFloatViewGroup>(R.id.play_tips_layout).startAnimation(mTranslateAnimation)
    }
    /**
     * Slides the floating bar in from the right. It starts drawn phoneWidth px to the right of its
     * layout position, for example 1080 px on a 1080 px wide screen, and ends at offset 0. The
     * small header image is hidden 250 ms in, halfway through the 500 ms slide, and the divider
     * line comes back at the end.
     */
    fun showTipsLayoutAnimation(){
        val phoneWidth = Apps.getPhoneWidth()
        /** 向左滑动  */
        val mShowAction = TranslateAnimation(
            Animation.ABSOLUTE,
            (phoneWidth).toFloat(),
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            0f
        )
        mShowAction.duration = 500
        mShowAction.interpolator = AccelerateInterpolator()
        mShowAction.repeatCount = 0

//repeatCount表示重复次数，如果想无限重复，则将其置为：Animation.INFINITE
        mShowAction.repeatMode =
            Animation.RESTART //repeatMode表示重复模式，如果为RESTART，则表示重新从头开始，如果为REVERSE:则表示倒序回放
        mShowAction.fillAfter = true
        mShowAction.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                findViewById<View>(R.id.play_tips_line).visibility = View.GONE
                // Handler() without arguments posts to the looper of the calling thread, which
                // here is the UI thread that runs the animation callbacks.
                Handler().postDelayed(object :Runnable{
                    override fun run() {
                        findViewById<BGAImageView>(R.id.img_hidde_header).visibility =
                            View.GONE
                    }
                }, 250)

            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<View>(R.id.play_tips_line).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        findViewById<DragFloatViewGroup>(R.id.play_tips_layout).startAnimation(mShowAction)
    }

    override fun initData() {
        // Startup data loading here is only the version check.
        onCheckVersionAction()
    }

    /**
     * Both getters return null until initTabLayout has run.
     */
    fun getTabImgList(): List<View>? {
        return mTabImgList
    }

    fun getTabTextList(): List<View>? {
        return mTabTextList
    }

    /**
     * Assigned on the first showFragment call.
     */
    private var fragmentManager: FragmentManager? = null
    private val CURRENT_FRAGMENT = "STATE_FRAGMENT_SHOW"
    private var mFragments: ArrayList<ProFragment> = ArrayList()
    /**
     * Overwritten by setCurrentItemIndex(0) in initView, or by the saved value in onCreate.
     */
    private var currentIndex = 1
    /**
     * A placeholder that was never added, so the first transaction has something to hide until the
     * first real page replaces it.
     */
    private var currentFragment: Fragment = Fragment()
    private var mTabImgList: ArrayList<View>? = null
    private var mTabTextList: ArrayList<View>? = null

    /**
     * index must be 0 to 4, because mFragments and both tab lists are read at that position. The
     * page is swapped first, then the tab highlight.
     */
    fun setCurrentItemIndex(index: Int) {
        currentIndex = index
        showFragment()
        onChangePageTabChecked(index)
    }

    //显示fragment
    private fun showFragment() {
        // The first visit to a tab adds its page under the tag made from its index, for example
        // "2" for Shop. Later visits only show it again, so the page is not recreated. The
        // previous page is always hidden.
        fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager!!.beginTransaction()
        var fragment = mFragments[currentIndex]
        if (!fragment.isAdded) {
            fragmentTransaction.hide(currentFragment).add(R.id.contentLayout, fragment, "" + currentIndex)
        } else {
            fragmentTransaction.hide(currentFragment).show(fragment)
            if (currentIndex != 0) {
            }
        }
        currentFragment = fragment
        // commit schedules the transaction, so isAdded may still be false for a page that was just
        // added.
        fragmentTransaction.commit()
    }

    /**
     * 系统恢复早期fragment
     */
    private fun restoreFragment() {
        // Shows the saved tab and hides the other restored ones in a single transaction.
        // Afterwards currentFragment points at the page that is visible. The new home page that
        // initView's showFragment has already added under tag "0" gives way to the restored one.
        var fragmentTransaction = fragmentManager!!.beginTransaction()
        fragmentTransaction.remove(currentFragment)
        var size = mFragments.size
        for (index in 0 until size) {
            if (index == currentIndex) {
                fragmentTransaction.show(mFragments[index])
            } else if (mFragments[index].isAdded) {
                fragmentTransaction.hide(mFragments[index])
            }
        }
        fragmentTransaction.commit()
        currentFragment = mFragments[currentIndex]
    }

    /**
     * 每页选中
     *
     * @param position
     */
    fun onChangePageTabChecked(position: Int) {
        initTabNormal()
        /** 设置选中项字体颜色 */
        val themeTextSelColor = ContextCompat.getColor(context, R.color.theme_color)
        var selectedIconId = 0
        if (position == 0) {
            selectedIconId = R.mipmap.tab_1_selected
        } else if (position == 1) {
            selectedIconId = R.mipmap.tab_2_selected
        } else if (position == 2) {
            selectedIconId = R.mipmap.tab_3_selected
        } else if (position == 3) {
            selectedIconId = R.mipmap.tab_4_selected
        } else if (position == 4) {
            selectedIconId = R.mipmap.tab_5_selected
        }
        val tabImgList = getTabImgList()!!
        (tabImgList[position] as ImageView).setImageResource(selectedIconId)
        val tabTextList = getTabTextList()!!
        (tabTextList[position] as TextView).setTextColor(themeTextSelColor)
    }

    /**
     * 重置所有文本的选中状态
     */
    fun initTabNormal() {
        /** 设置未选中项字体颜色 */
        val tabImgs = getTabImgList()!!
        val imgSize = tabImgs.size
        for (index in 0 until imgSize) {
            val tab_img = tabImgs[index] as ImageView
            if (index == 0) {
                tab_img.setImageResource(R.mipmap.tab_1_normal)
            } else if (index == 1) {
                tab_img.setImageResource(R.mipmap.tab_2_normal)
            } else if (index == 2) {
                tab_img.setImageResource(R.mipmap.tab_3_normal)
            } else if (index == 3) {
                tab_img.setImageResource(R.mipmap.tab_4_normal)
            } else if (index == 4) {
                tab_img.setImageResource(R.mipmap.tab_5_normal)
            }
        }

        val tabTexts = getTabTextList()!!
        for (textView in tabTexts) {
            (textView as TextView).setTextColor(Color.parseColor("#626262"))
        }
    }

    /**
     * Refreshes the mini-player after any activity returns, including MusicListAct.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        showMusicPlayingStatus()
    }

    /**
     * Hides playTipsLayout and fabLayout, then lets showMusicPlayingStatus decide whether the
     * floating player shows.
     */
    override fun onResume() {
        super.onResume()
        playTipsLayout.visibility = View.GONE
        fabLayout.visibility = View.GONE
        showMusicPlayingStatus()
    }

    /**
     * Chooses one of three states from the manager flags. If nothing is playing, both player views
     * are hidden and the notification is closed. If a track is playing and isShowPlayTips is true,
     * the full bar shows; otherwise only the collapsed handle shows. Does nothing when
     * initMusicPlayer skipped setup because there was no login.
     */
    fun showMusicPlayingStatus(){
        if (mMusicManager == null)
            return
        val mMusicManager = mMusicManager!!
        HHLog.e("回到首页了，是否正在播放：" + mMusicManager.isShowPlaying)
        if (mMusicManager.isShowPlaying) {
            if (mMusicManager.isShowPlayTips) {
                findViewById<DragFloatViewGroup>(R.id.play_tips_layout).visibility =
                    View.VISIBLE
                findViewById<DragFloatViewGroup>(R.id.hid_layout).visibility =
                    View.GONE
            } else {
                findViewById<DragFloatViewGroup>(R.id.play_tips_layout).visibility =
                    View.GONE
                findViewById<DragFloatViewGroup>(R.id.hid_layout).visibility =
                    View.VISIBLE
            }

            // The same course cover goes into both the full bar and the collapsed handle, so
            // either one is up to date when toggled.
            ImageUtil.getInstance()
                .loadImage(
                    context,
                    findViewById<BGAImageView>(R.id.img_header),
                    mMusicManager.mCurtCourseImgUrl
                )
            ImageUtil.getInstance()
                .loadImage(
                    context,
                    findViewById<BGAImageView>(R.id.img_hidde_header),
                    mMusicManager.mCurtCourseImgUrl
                )
            findViewById<MediumTextView>(R.id.text_music_title).setText(mMusicManager.mCurtCatalogTitle)
        } else {
            findViewById<DragFloatViewGroup>(R.id.play_tips_layout).visibility = View.GONE
            findViewById<DragFloatViewGroup>(R.id.hid_layout).visibility = View.GONE
            if (musicService != null) {
                musicService!!.closeNotification()
            }
        }
        updatePlayIcon()
    }

    /**
     * 更新播放和暂停
     */
    fun updatePlayIcon() {
        if (mMusicHelper == null || !mMusicHelper!!.isPlaying()) {
            return
        }
        if (mMusicHelper!!.isPause()) {
            findViewById<ImageView>(R.id.img_status).setImageResource(R.drawable.music_play_btn)
        } else {
            findViewById<ImageView>(R.id.img_status).setImageResource(R.drawable.music_pause_btn)
        }
    }
    /**
     * Receives the service through its binder, which makes musicService usable by the notification
     * calls in this class.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            musicBinder = service as MusicService.MusicBinder
            musicService = musicBinder!!.getService()
            HHLog.e("Service与Activity已连接")

        }
        override fun onServiceDisconnected(name: ComponentName) {
            musicBinder = null
        }
    }

    /**
     * The manager is a shared singleton, and the helper is the player it hands out, so state
     * written here is seen by the other player screens.
     */
    protected var mMusicHelper: MusicHelper? = null
    protected var mMusicManager: MusicManager? = null
    var musicService: MusicService? = null
    var musicBinder: MusicService.MusicBinder? = null
    /**
     * Runs only with a non-empty token and a uid other than -1. Otherwise the manager and helper
     * stay null and the player UI is never shown.
     */
    fun initMusicPlayer() {
        if (getToken().isEmpty() || getUId() == -1)
            return
        mMusicManager = MusicManager.getInstance()
        mMusicHelper = mMusicManager!!.getMusicHelper()


        // Registers this screen's player listener on the manager. These callbacks drive the round
        // progress bar, the play/pause icon and automatic advance to the next track.
        mMusicManager!!.setHomeMusicPlayerListener(object : IMusicPlayerListener {
            override fun onPrepared() {
                // Setting isShowPlaying lets showMusicPlayingStatus show the floating player.
                mMusicManager!!.isShowPlaying = true
                HHLog.e(">>home>>>>>>>异步准备好>>>>>>>>>>" + mMusicHelper!!.getDuration())
                    findViewById<RoundProgressBar>(R.id.roundProgressBar1).max = mMusicHelper!!.getDuration().toLong()
                updatePlayIcon()
            }

            override fun onError(code: Int, msg: String?) {
                HHLog.e("home 错误信息>>>>>>>>>>" + code + ">>>>" + msg)
            }

            override fun onComplete(type: WlComplete?, msg: String?) {
                HHLog.e("home 播放完成>>>>>>>>>>>>>" + msg + ">>>>>>>>>>>" + type)
                // Only the end-of-file completion type resets the progress, records the play and
                // advances.
                if (type == WlComplete.WL_COMPLETE_EOF) {
                    findViewById<RoundProgressBar>(R.id.roundProgressBar1).max = 0
                        findViewById<RoundProgressBar>(R.id.roundProgressBar1).progress = 0
                    // Records the full duration, since the track reached its end.
                    addPlayRecordAction(mMusicHelper!!.mCurtDuration)
                    findViewById<ImageView>(R.id.img_status).setImageResource(R.drawable.music_play_btn)
                    HHLog.e("首页 正常播放完成，是否执行下一首：" + mMusicManager!!.isShowPlayAct)
                    // = false代表不开了播放页
                    if (!mMusicManager!!.isShowPlayAct) {
                        val nextMusic = mMusicManager!!.nextMusic
                        if (nextMusic != null) {
                            mMusicManager!!.mCurtCatalogId = nextMusic.id
                            mMusicManager!!.mCurtCatalogTitle = nextMusic.title
                            findViewById<MediumTextView>(R.id.text_music_title).text =
                                nextMusic.title
                            HHLog.e("首页 正常播放完成，下一首：" + nextMusic.title)
                            musicService!!.updateNotificationShow(nextMusic)
                            mMusicHelper!!.setMusicUrl(nextMusic.file_url)
                            mMusicHelper!!.onNextMusic()
                        }
                    }
                }
                updatePlayIcon()
            }

            override fun onTimeInfo(currentTime: Double, bufferTime: Double) {
                HHLog.e(
                    "home 时间回调>>>>>>>>" + PlayerUtils.formatTime((currentTime * 1000).toLong())
                        .toString() + ">>>>>>" + bufferTime
                )
                // The ring's maximum is reset only when the duration has changed. currentTime is
                // truncated to a whole number, so 12.7 becomes progress 12.
                val duration = mMusicHelper!!.getDuration().toLong()
                val roundProgressBar = findViewById<RoundProgressBar>(R.id.roundProgressBar1)
                if (roundProgressBar.max != duration) {
                    roundProgressBar.max = duration
                }
                findViewById<RoundProgressBar>(R.id.roundProgressBar1).progress = currentTime.toLong()
            }

            override fun onSeekFinish() {
                HHLog.e("home seek完成>>>>>>>>>>>>>")
            }

            override fun onLoopPlay(loopCount: Int) {
                HHLog.e("home 循环播放次数>>>>>>>>>>>>>$loopCount")
            }

            override fun onLoad(load: Boolean) {
                HHLog.e("home 加载回调接口>>>>>>>>$load")
            }

            override fun onPause(pause: Boolean) {
                HHLog.e("home 暂停回调>>>>>>>>$pause")
                // Only a pause (not a resume) writes a play record, at the current position.
                if (pause) {
                    addPlayRecordAction(mMusicHelper!!.mCurtPosition)
                }
                updatePlayIcon()
            }
        })
    }
    /**
     * Posts the current course id, catalog id and formatted position as a play record. The
     * callbacks change no state on this screen. After the close button or onDestroy has run, the
     * ids sent would be -1.
     */
    fun addPlayRecordAction(curtPosition: Long) {
        var courseId = mMusicManager!!.mCurtCourseId
        var catalogId = mMusicManager!!.mCurtCatalogId
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["course_id"] = courseId.toString()
        map["ml_id"] = catalogId.toString()
        val time = PlayerUtils.formatTime(curtPosition)
        map["file_time"] = time
        onRequestAction(HttpUrls.COURSE_ADD_PLAY_RECORD_URL, HttpUrls.getRequestBody(map), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val jsonObject = JSONObject(response)
                val data = jsonObject.optString("data")
            }
            override fun onRequestError(response: String?) {
            }
            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Asks the server for the latest version on platform "1". The loading indicator shown here is
     * hidden in onRequestFinish.
     */
    fun onCheckVersionAction() {
        showLoading("")
        val map = mutableMapOf<String, String>()
        map["platform"] = "1"
        onRequestAction(HttpUrls.VERSION_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // getJSONObject throws JSONException when the response has no "data" object.
                val jsonObject = JSONObject(response).getJSONObject("data")
                val versionCode = jsonObject.optInt("vsersion_code")
                val content = jsonObject.optString("content")
                val file_url = jsonObject.optString("file")
                // is_gengxin equal to 1 marks the update as required.
                val isGengxin = jsonObject.optInt("is_gengxin") == 1
                val versionName = CommonUtil.getVersionName(context)
                val versionCodeNew = CommonUtil.getVersionCode(context)
                HHLog.w(">>>>versionName：$versionName>>>versionCode：$versionCodeNew")

                // The dialog appears only when the server code is higher: 12 against an installed
                // 11 shows it, and 11 against 11 does not.
                if (versionCode > versionCodeNew){
                    var dialog = TipsDialog(context,object : TipsDialog.OnClick{
                        override fun click(view: View){
                            if (view.id == R.id.tv_confirm) {
                                // Confirm opens the file URL with ACTION_VIEW, so whichever app
                                // handles the link takes over.
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                val fileUri = Uri.parse(file_url)
                                intent.data = fileUri
                                startActivity(intent)

                            } else if (view.id == R.id.tv_cancel) {
                                // For a required update, refusing it closes every activity.
                                if (isGengxin) {
                                    closeAllActivity()
                                }
                            }
                        }
                    })
                    dialog.show()
                    // A required update cannot be dismissed with Back or by tapping outside the
                    // dialog.
                    dialog.setCancelable(!isGengxin)
                    dialog.setCanceledOnTouchOutside(!isGengxin)
                    dialog.setTipsTitle("版本更新")
                    dialog.setTips(content)
                    dialog.setConfirmText("立即更新")
                    dialog.setCancelText("暂不更新")
                }
            }
            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }

        }
        )
    }

    /**
     * The manager is a singleton, so the current-track fields and flags are reset here to keep
     * them from carrying into the next launch. Playback is stopped, the notification is closed and
     * the service is unbound.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mMusicManager != null) {
            mMusicManager!!.mCurtCourseId = -1
            mMusicManager!!.mCurtCatalogId = -1
            mMusicManager!!.mCurtCatalogTitle = ""
            mMusicManager!!.mCurtCourseImgUrl = ""

            mMusicManager!!.isShowPlayAct = false
            mMusicManager!!.isShowPlaying = false
            mMusicManager!!.isShowPlayTips = false
        }
        if (mMusicHelper != null) {
            mMusicHelper!!.onPauseMusic()
            mMusicHelper!!.onStopMusic()
        }
        musicService?.closeNotification()
        unbindService(connection)
    }

    private var activityLiveData: LiveDataBus.BusMutableLiveData<String>? = null

    /**
     * Listens on the "activity_control" channel while this activity's lifecycle allows. Null
     * messages are ignored.
     */
    private fun notificationObserver() {
        activityLiveData = LiveDataBus.getInstance().with("activity_control", String::class.java)
        activityLiveData!!.observe(this, true, object : Observer<String?> {
            override fun onChanged(s: String?){
                if (s != null) {
                    when (s) {
                        "play" -> {
                            HHLog.e("Home开始播放")
                            // Play, pause, close, progress and complete messages only refresh the
                            // play/pause icon.
                            updatePlayIcon()
                        }
                        "pause", "close" -> {
                            HHLog.e("Home暂停、停止")
                            updatePlayIcon()
                        }
                        "next" -> {
                            HHLog.e("首页 点击通知栏 下一首")
                            // On next or previous from the notification, the title is updated here
                            // only when the full play page is not open. It is read from the
                            // manager's current music.
                            if (!mMusicManager!!.isShowPlayAct) {
                                val curtMusic = mMusicManager!!.curtMusic
                                findViewById<MediumTextView>(R.id.text_music_title).setText(curtMusic.title)
                            }
                        }
                        "prev" -> {
                            HHLog.e("首页 点击通知栏 上一首")
                            if (!mMusicManager!!.isShowPlayAct) {
                                val curtMusic = mMusicManager!!.curtMusic
                                findViewById<MediumTextView>(R.id.text_music_title).setText(curtMusic.title)
                            }
                        }
                        "progress" -> {
                            val currentPosition = mMusicHelper!!.mCurtPosition
                            HHLog.e("Home播放进度" + currentPosition + ">>>>>>>>>" + mMusicHelper!!.getDuration())
                            updatePlayIcon()
                        }
                        "complete" -> {
                            HHLog.e("Home播放完成")
                            updatePlayIcon()
                        }
                    }
                }
            }

        })
    }
}
