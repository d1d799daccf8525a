/*
 * Shows one course's detail page and lets the user play its videos, collect it, share it and buy
 * or join it. The course id comes from the launching intent, and every request sends it together
 * with uid and token. The first details response fills the banner, title, sales text, price,
 * collect icon, buy button and three tab pages. Later responses, after an order or a return from
 * the confirmation page, only refresh the purchase state and the catalog page. Video progress is
 * reported back through IVideoPlayingListener, and a play record is posted when a video ends or
 * the user confirms leaving during playback.
 */
package com.wt.gx.ui.course.act

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.androidkun.xtablayout.XTabLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.music.CourseCatalogResp
import com.valtavia.library.utils.network.NetworkHelper
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BannerResp
import com.wt.gx.http.bean.CourseResp
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.presenter.CollectPresenter
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.course.fragment.CourseCatalogFragment
import com.wt.gx.ui.course.fragment.CourseIntroduceFragment
import com.wt.gx.ui.course.fragment.CourseTeacherFragment
import com.wt.gx.ui.course.video.controller.IVideoPlayingListener
import com.wt.gx.ui.course.video.helper.VideoPlayerHelper
import com.wt.gx.ui.user.act.UserLoginAct
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare
import com.yc.video.tool.PlayerUtils
import java.io.File
import kotlin.math.abs
import kotlinx.android.synthetic.main.act_course_details.*
import org.json.JSONObject

class CourseDetailsAct : ProAct(), ICollectInterface, IVideoPlayingListener {
    private val permissionsGroup = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Order matters: setTabData adds the catalog, teacher and introduction fragments in this same
     * order, so each title lines up with its page by index.
     */
    val TAB_TITLES = arrayOf("课程目录", "导师介绍", "课程介绍");
    var mTabList: ArrayList<String>? = null

    var mBannerList: ArrayList<BannerResp>? = null
    /**
     * Index 0 must stay the CourseCatalogFragment, because loadCourseDetailsAction casts
     * mFragments[0] to that type when refreshing.
     */
    var mFragments: ArrayList<ProFragment> = ArrayList()
    var mCollectPresenter: CollectPresenter? = null
    var mCourseDetails: CourseResp? = null
    /**
     * Created lazily by the first showVideoViews call and reused for every later video.
     */
    var mVideoPlayer: VideoPlayerHelper? = null
    // id of the catalog item currently playing, -1 when none
    var mCurtVideoId = -1
    /**
     * Set true by each progress callback and false when the formatted position reaches the
     * duration; thisBackAction uses it to decide whether to ask before leaving.
     */
    var isPlayingVideo = false

    override fun getLayoutId(): Int {
        return R.layout.act_course_details
    }

    override fun initView() {
        hideToolbar()

        // The top padding equal to the status bar height keeps the title bar content below the
        // status bar.
        this.titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)

        // Stays hidden until the first successful details response makes it visible.
        parent_layout.visibility = View.GONE

        initCollapsingToolbarLayout()

        initBanner()

        initTabLayout()

    }

    override fun initListener() {
        isInterceptBack(true)

        img_back.setOnClickListener {
            thisBackAction()
        }

        img_collect.visibility = View.INVISIBLE
        // Collecting needs a login; the presenter is built on first use, and its result arrives in
        // setCollectResult, which hides nothing itself but flips the local flag.
        img_collect.setOnClickListener {
            if (isLogin()) {
                if (mCollectPresenter == null) {
                    mCollectPresenter = CollectPresenter(this)
                }
                showLoading("")
                mCollectPresenter!!.onCollectAction(1, getCourseId())
            } else {
                onIntent(UserLoginAct::class.java)
            }

        }

        img_share.setOnClickListener {
            if (!WXPayUtils.isWxAppInstalled(getContext())) {
                showErrorDialog()
                return@setOnClickListener
            }
            showShareDialog(mCourseDetails!!.share_url)
        }

        // A user type of 2 submits the order straight away; any other type opens the confirmation
        // page, whose return triggers a reload through onActivityResult.
        btn_join.setOnClickListener {
            if (getUserType() == 2) {
                onSubmitOrderAction()
            } else {
                showBuyAction()
            }
        }

    }

    override fun initData() {
        // An id of -1 means the intent had no extras or no courseId; the toast is shown and the
        // activity closes 500 ms later.
        if (getCourseId() == -1) {
            showToast("课程id不存在！")
            Handler().postDelayed({ finish() }, 500)
            return
        }
        showLoading("")
        loadCourseDetailsAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        HHLog.e("回来了>>>>>>>>>>>${requestCode}>>>>>>resultCode>${resultCode}")

        // back from the order confirmation page: reload the course details
        if (requestCode == 8888) {
            showLoading("")
            loadCourseDetailsAction()
        }
    }

    private fun initCollapsingToolbarLayout() {
        collapsing_toolbar.scrimAnimationDuration = 0
        // The offset is 0 or negative. For example, with totalScrollRange 600, an offset of -600
        // gives abs 600 >= 600, so the white scrim and dark icons are applied; -300 keeps the
        // clear, white-icon state.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, i ->
            // offset 0 means fully expanded; fully collapsed once it reaches the total scroll range
            if (i == 0) {
                collapsing_toolbar.contentScrim = null
                setToolBarOpenStatus()
            } else {
                val abs = abs(i)
                if (abs >= layout.totalScrollRange) {
                    collapsing_toolbar.setContentScrimColor(Color.parseColor("#ffffff"))
                    setToolBarCloseStatus()
                } else {
                    collapsing_toolbar.contentScrim = null
                    setToolBarOpenStatus()
                }
            }
        })

    }

    /**
     * Styles the title bar for the expanded header over the banner; any non-zero is_collect shows
     * the selected icon, and with no details yet the icon is the white outline.
     */
    fun setToolBarOpenStatus() {
        img_back.setImageResource(R.mipmap.pic_back_white)
        text_title_bar.setTextColor(
            ContextCompat.getColor(
                getContext()!!,
                R.color.white
            )
        )

        if (mCourseDetails != null) {
            if (mCourseDetails!!.is_collect != 0) {
                img_collect.setImageResource(R.mipmap.pic_collect_select)
            } else {
                img_collect.setImageResource(R.mipmap.pic_collect_normal_white)
            }
        } else {
            img_collect.setImageResource(R.mipmap.pic_collect_normal_white)
        }

        img_share.setImageResource(R.mipmap.pic_course_share_white)
    }

    /**
     * Dark counterpart of setToolBarOpenStatus for the collapsed, white-scrim state; the collected
     * icon is the same in both states.
     */
    fun setToolBarCloseStatus() {
        img_back.setImageResource(R.mipmap.base_title_back)
        text_title_bar.setTextColor(
            ContextCompat.getColor(
                getContext()!!,
                R.color.black
            )
        )

        if (mCourseDetails != null) {
            if (mCourseDetails!!.is_collect != 0) {
                img_collect.setImageResource(R.mipmap.pic_collect_select)
            } else {
                img_collect.setImageResource(R.mipmap.pic_collect_normal_black)
            }
        } else {
            img_collect.setImageResource(R.mipmap.pic_collect_normal_black)
        }

        img_share.setImageResource(R.mipmap.pic_course_share_black)
    }

    private fun initBanner() {
        mBannerList = ArrayList<BannerResp>()
        xbanner.setPageTransformer(Transformer.Default)
        xbanner.setPageChangeDuration(1000)
        xbanner.setAutoPalyTime(3000)
        xbanner.setSlideScrollMode(1)
        xbanner.setAllowUserScrollable(true)
        xbanner.setAutoPlayAble(true)
        xbanner.setPointsIsVisible(false)
        xbanner.setPointPosition(1)
        // Every banner model is assumed to be a BannerResp, since the list only ever receives that
        // type.
        xbanner.loadImage { banner, model, view, position ->
            val resp = model as BannerResp
            ImageUtil.getInstance().loadImage(getContext(), view as ImageView, resp.imgurl)
        }
        // Tapping opens a full-screen preview of every banner image: one image is previewed alone,
        // and several open as a gallery starting at the tapped position.
        xbanner.setOnItemClickListener { banner, model, view, position ->
            val photos = ArrayList<String>()
            for (resp in mBannerList!!) {
                photos.add(resp.imgurl)
            }
            val downloadDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)

            val intent: BGAPhotoPreviewActivity.IntentBuilder = BGAPhotoPreviewActivity.IntentBuilder(this)
                .saveImgDir(downloadDir)
            if (photos.size == 1) {
                intent.previewPhoto(photos[0])
            } else if (photos.size > 1) {
                intent.previewPhotos(photos).currentPosition(position)
            }
            startActivity(intent.build())
        }
    }

    fun initTabLayout() {
        mFragments = ArrayList()
        mTabList = ArrayList()
        // Each title goes both into mTabList, which serves the pager's page titles, and into the
        // tab layout.
        for (index in TAB_TITLES.indices) {
            mTabList!!.add(TAB_TITLES[index])
            xTabLayout.addTab(xTabLayout.newTab().setText(TAB_TITLES[index]))
        }
        xTabLayout.setTabMode(XTabLayout.MODE_FIXED)
    }

    /**
     * The request code 8888 is what onActivityResult checks to reload the details after this page
     * returns.
     */
    fun showBuyAction() {
        val bundle = Bundle()
        bundle.putInt("courseId", getCourseId())
        onIntentForResult(CourseOrderConfirmAct::class.java, bundle, 8888)
    }

    /**
     * Runs only for the first response, because loadCourseDetailsAction calls it only while
     * mCourseDetails is null, so the single background image is added to the banner list once.
     */
    fun setCourseDetailsInfo(details: CourseResp) {
        this.mCourseDetails = details

        val banner = BannerResp()
        banner.imgurl = details.bg_icon
        mBannerList!!.add(banner)
        xbanner.setBannerData(mBannerList!!)

        this.text_title.text = details.getTitle();

        this.text_sales_info.text = "${details.getStudy_num()}人已学习 "+" | "+" ${details.collect_num}人已收藏";

        this.text_price.text = "￥" + details.StringFormatToTwo(details.getPrice());

        setCollectStatus()

        setBuyStatus(details.is_buy)

        setTabData()
    }

    /**
     * Only 1 counts as collected here, and the normal icon is always the white one, whatever the
     * toolbar state.
     */
    fun setCollectStatus() {
        if (mCourseDetails!!.is_collect == 1) {
            img_collect.setImageResource(R.mipmap.pic_collect_select)
        } else {
            img_collect.setImageResource(R.mipmap.pic_collect_normal_white)
        }
    }

    /**
     * A value of 1 disables the button and labels it as already studying; any other value enables
     * it for joining.
     */
    fun setBuyStatus(isBuy: Int) {
        if (isBuy == 1) {
            btn_join!!.isEnabled = false
            btn_join!!.text = "正在学习";
        } else {
            btn_join!!.isEnabled = true
            btn_join!!.text = "加入学习"
        }
    }

    private fun setTabData() {
        val courseId = getCourseId()
        val courseCatalogFragment = CourseCatalogFragment(courseId)
        mFragments.add(courseCatalogFragment)

        val roster = mCourseDetails!!.getTeacher_info()
        val courseRosterFragment = CourseTeacherFragment(roster)
        mFragments.add(courseRosterFragment)

        val content = mCourseDetails!!.getContent()
        val introduceFragment = CourseIntroduceFragment(content)
        mFragments.add(introduceFragment)

        // Setting the limit to the page count keeps all three fragments alive, so the instance at
        // index 0 can be refreshed later.
        viewPager!!.setOffscreenPageLimit(mFragments.size)
        viewPager!!.setAdapter(object : FragmentPagerAdapter(getSupportFragmentManager()) {
            override fun getItem(position: Int): Fragment {
                return mFragments.get(position)
            }

            override fun getCount(): Int {
                return mFragments.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return mTabList!!.get(position)
            }
        })
        // The two listeners link the pager and the tabs both ways: swiping moves the tab
        // indicator, and tapping a tab moves the pager.
        viewPager!!.addOnPageChangeListener(XTabLayout.TabLayoutOnPageChangeListener(xTabLayout))
        xTabLayout.setOnTabSelectedListener(XTabLayout.ViewPagerOnTabSelectedListener(viewPager))
    }

    fun getCourseId(): Int {
        // Returns -1 when the intent has no extras or the courseId key is missing.
        val bundle: Bundle = getIntent().getExtras() ?: return -1

        return bundle.getInt("courseId", -1)
    }

    fun showVideoViews(item: CourseCatalogResp.CatalogChildResp) {
        // Any APN type other than 1 shows the data usage warning, but playback still goes ahead.
        if (NetworkHelper.getAPNType(getContext()) != 1) {
            showToast("当前为非Wi-Fi环境，请注意流量消耗")
        }
        videoView.visibility = View.VISIBLE
        // Stored before playback starts so that progress callbacks and the exit dialog record
        // against this catalog item.
        mCurtVideoId = item.getId()
        if (mVideoPlayer == null) {
            mVideoPlayer = VideoPlayerHelper(this, videoView,this)
            mVideoPlayer?.onStartVideo(item.file_url)
        } else {
            mVideoPlayer?.onStartVideo(item.file_url)
        }
    }

    fun showErrorDialog() {
        val dialog = TipsDialog(getContext())
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能分享到微信！")
    }

    /**
     * State 5 is only logged; the play record is driven by setProgress instead.
     */
    override fun onPlayStateChanged(playState: Int) {
        HHLog.e("播放状态>>>>>>>>>>>>" + playState)
        if (playState == 5) {
            HHLog.e("播放完成>>>>>>>>>>>>")
        }
    }

    override fun setProgress(duration: Long, position: Long) {
        isPlayingVideo = true
        val durationStr = PlayerUtils.formatTime(duration)
        val positionStr = PlayerUtils.formatTime(position)

        HHLog.e("视频总时长>>>>>>>>" + durationStr + ">>>>>播放进度>>>>>>" + positionStr)
        // Completion is decided on the formatted text, not the raw milliseconds, so the position
        // only has to reach the duration's displayed value. The record is posted with isBack false
        // so the activity stays open.
        if (durationStr.equals(positionStr)) {
            isPlayingVideo = false
            HHLog.e("播放完成>>>>>>>>>>>>")
            addPlayRecordAction(false, mCurtVideoId, position)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK ->
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    thisBackAction()
                }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun thisBackAction() {
        // Leaves at once when no video was chosen or playback has finished; otherwise asks first.
        if (mCurtVideoId == -1 || !isPlayingVideo) {
            finish()
            return
        }
        // confirming saves the play position, then the activity finishes
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(v: View) {
                // Only the confirm button acts; finishing happens inside addPlayRecordAction after
                // the record request succeeds, so a failed request leaves the page open.
                if (v.id == R.id.tv_confirm) {
                    addPlayRecordAction(
                        true,
                        mCurtVideoId,
                        videoView.getCurrentPosition()
                    )
                }

            }
        })
        dialog.show()
        dialog.setTips("正在播放视频，是否退出？")
        dialog.setCancelText("否")
        dialog.setConfirmText("是")
    }


    override fun onResume() {
        super.onResume()
        videoView.resume()
    }

    override fun onPause() {
        super.onPause()
        if (videoView != null) {
            videoView.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (videoView != null) {
            videoView.release()
        }
    }

    override fun onBackPressed() {
        // The player is given the first chance to consume back; the activity handles it only when
        // the player does not.
        if (videoView == null || !videoView.onBackPressed()) {
            super.onBackPressed()
        }
    }

    fun loadCourseDetailsAction() {
        val hashMap = HashMap<String, String>()
        hashMap["uid"] = "${getUId()}"
        hashMap["token"] = getToken()
        hashMap["course_id"] = "${getCourseId()}"

        onRequestAction(
            HttpUrls.COURSE_DETAILS_URL,
            HttpUrls.getRequestBody(hashMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val dataObj = JSONObject(response)
                    val infoStr = dataObj.optString("data")
                    // Gson returns null for a missing or empty data field, which is treated as bad
                    // course data: a toast is shown and the page closes 500 ms later.
                    val resp = Gson().fromJson(infoStr, CourseResp::class.java)
                    if (resp == null) {
                        showToast("课程信息有误！")
                        Handler().postDelayed({ finish() }, 500)
                        return
                    }
                    parent_layout.visibility = View.VISIBLE
                    // The first response builds the whole page; later ones, after buying, keep the
                    // shown details and copy only is_buy into them.
                    if (mCourseDetails == null) {
                        setCourseDetailsInfo(resp)
                    } else {
                        // details already shown: only refresh the purchase state and the catalog
                        mCourseDetails!!.is_buy = resp.is_buy
                        setBuyStatus(resp.is_buy)
                        val courseCatalogFragment = mFragments.get(0) as CourseCatalogFragment
                        courseCatalogFragment.onRefreshData()
                    }
                }

                override fun onRequestError(response: String) {
                    // Any request error closes the page after 500 ms.
                    Handler().postDelayed({ finish() }, 500)
                }

                override fun onRequestFinish() {
                    // Hides the loading shown by initData, onActivityResult or
                    // onSubmitOrderAction, whether the request failed or succeeded.
                    hideLoading()
                }
            })
    }

    override fun setCollectResult(msg: String, dataObj: JSONObject) {
        showToast(msg)
        // The local flag is flipped instead of read from dataObj: 1 becomes 0, and any other value
        // becomes 1.
        if (mCourseDetails!!.is_collect == 1) {
            mCourseDetails!!.is_collect = 0
        } else {
            mCourseDetails!!.is_collect = 1
        }
        setCollectStatus()
    }

    /**
     * On success the details are reloaded, and that reload's finish callback hides the loading
     * shown here; the parsed data object is not used.
     */
    private fun onSubmitOrderAction() {
        showLoading("")

        val hashMap = HashMap<String, String>();
        hashMap["uid"] = "${getUId()}"
        hashMap["token"] = getToken()
        hashMap["enter_type"] = "${getUserType()}"
        hashMap["course_id"] = "${getCourseId()}"

        onRequestAction(
            HttpUrls.COURSE_ORDER_SUBMIT_URL,
            HttpUrls.getRequestBody(hashMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val dataObj = JSONObject(response)
                    val data = dataObj.optJSONObject("data")
                    loadCourseDetailsAction()
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                }
            })
    }

    /**
     * Posts the played position of catalog item videoId, formatted by PlayerUtils, as file_time.
     * The page finishes only when isBack is true and the request succeeds; errors are ignored.
     */
    fun addPlayRecordAction(
        isBack: Boolean,
        videoId: Int,
        curtPosition: Long
    ) {
        val hashMap = HashMap<String, String>()
        hashMap["uid"] = "${getUId()}"
        hashMap["token"] = getToken()
        hashMap["course_id"] = "${getCourseId()}"
        hashMap["ml_id"] = "${videoId}"

        val positionStr = PlayerUtils.formatTime(curtPosition)

        hashMap["file_time"] = positionStr
        onRequestAction(
            HttpUrls.COURSE_ADD_PLAY_RECORD_URL,
            HttpUrls.getRequestBody(hashMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val dataObj = JSONObject(response)
                    val data = dataObj.optString("data")
                    if (isBack) {
                        finish()
                    }
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                }
            })
    }

    /**
     * The WeChat session option uses the app name as title and the course title as content; any
     * other option shares to the timeline with the course title as title and an empty description.
     */
    fun showShareDialog(shareUrl: String) {
        val shareDialog = ShareDialog(getContext(), object : ShareDialog.OnClick {
            override fun click(v: View?) {

                val shareTitle: String = resources.getString(R.string.app_name);
                val shareContent = mCourseDetails!!.getTitle();
                val wxShare = WXShare(getContext())
                if (v!!.id == R.id.wechat_layout) {
                    wxShare.shareWXSessionAction(shareTitle, shareContent, shareUrl, null)
                } else {
                    wxShare.shareWXTimelineAction(shareContent, "", shareUrl, null)
                }
            }
        })
        shareDialog.show()

    }
}
