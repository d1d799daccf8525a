/*
 * Shows one teacher's details, fetched by a single request, in one of two layouts chosen by the
 * "showType" extra. Type 1 is a personal page with labels but no share button or course list; any
 * other value shows the share button and a tappable course list. initView hides the content and
 * bottom bar and sets up the banner and, outside type 1, the list; initData then calls
 * loadTeacherInfoAction, whose success callback stores the teacher, reveals the views and fills
 * every section. Pull-to-refresh repeats the request, and SharePresenter calls back setShareUrl to
 * open the share dialog.
 */
package com.wt.gx.ui.teacher.act

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BannerResp
import com.wt.gx.http.bean.CourseResp
import com.wt.gx.http.bean.TeacherResp
import com.wt.gx.interface_.IShareInterface
import com.wt.gx.presenter.SharePresenter
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.teacher.adapter.TeacherCourseAdapter
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class TeacherDetailsAct : ProAct(), IShareInterface {
    /**
     * Created only by initRecyclerView, so it stays null in type 1; setTeacherCourseList and the
     * item listener dereference it with !!, so they rely on showType not being 1.
     */
    var mCourseAdapter: TeacherCourseAdapter?=null
    /**
     * Created empty in initBanner and refilled in place by setBannerList; the banner click handler
     * reads its image URLs with !!.
     */
    var mBannerList: ArrayList<BannerResp>? = null
    /**
     * Null until the first successful load; the booking button passes it on as is, while
     * setShareUrl dereferences it with !!.
     */
    var mTeacherInfo: TeacherResp?=null

    override fun getLayoutId(): Int {
        return R.layout.act_teacher_details
    }

    override fun initView() {
        hideToolbar()
        // Pads the title bar by the status bar height so it sits below the status bar now that the
        // toolbar is hidden.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0,getStatusBarHeight(),0,0)
        // Both stay hidden until a load succeeds, so a failed first request leaves only the title
        // bar visible.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility=View.GONE
        findViewById<RelativeLayout>(R.id.bottom_layout).visibility=View.GONE
        initRefreshLayout()
        initBanner()
        // getShowType falls back to 1 when the extra is absent, so the personal-page layout is the
        // default.
        if (getShowType()==1)
        {
            findViewById<SourceHanSerifCNBoldTextView>(R.id.text_details_title).text="个人主页"
            findViewById<ImageView>(R.id.img_share).visibility= View.GONE
            findViewById<LinearLayout>(R.id.teacher_label_layout).visibility=View.VISIBLE
            findViewById<LinearLayout>(R.id.teacher_course_layout).visibility=View.GONE
        }else{
            findViewById<SourceHanSerifCNBoldTextView>(R.id.text_details_title).text="老师详情"
            findViewById<ImageView>(R.id.img_share).visibility= View.VISIBLE
            findViewById<LinearLayout>(R.id.teacher_label_layout).visibility=View.GONE
            findViewById<LinearLayout>(R.id.teacher_course_layout).visibility=View.VISIBLE
            initRecyclerView()
        }
    }

    override fun initListener() {
        findViewById<BGAImageView>(R.id.img_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.img_share).setOnClickListener {
            // Sharing needs WeChat installed; otherwise only a tips dialog is shown and no share
            // URL is requested.
            if (!WXPayUtils.isWxAppInstalled(getContext())) {
                showErrorDialog()
            } else {
                //分享链接
                SharePresenter(this).loadDataAction()
            }
        }

        // Hands the loaded teacher to the order screen under "teacherInfo"; if tapped before a
        // load succeeds, the value put is null.
        findViewById<Button>(R.id.btn_yuyue).setOnClickListener {
           val bundle=Bundle().apply {
               putSerializable("teacherInfo",mTeacherInfo)
           }
            onIntent(TeacherOrderConfirmAct::class.java,bundle)

        }
    }

    override fun initData() {
        // The loading indicator is hidden in onRequestFinish, which runs whether the request
        // succeeds or fails.
        showLoading("")
        loadTeacherInfoAction()
    }


    fun initRefreshLayout() {
        // Marks that there are no more pages, so only pull-to-refresh triggers loading;
        // onRequestFinish repeats this after every request.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadTeacherInfoAction()
        }
    }


    private fun initBanner() {
        mBannerList = ArrayList()
        findViewById<XBanner>(R.id.xbanner).setPageTransformer(Transformer.Default);
        findViewById<XBanner>(R.id.xbanner).setPageChangeDuration(1000)
        findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000)
        findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true)
        findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true)
        findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(false)
        findViewById<XBanner>(R.id.xbanner).setPointPosition(1)
        // Every banner model is a BannerResp, because setBannerList only ever passes BannerResp
        // items.
        findViewById<XBanner>(R.id.xbanner).loadImage({ banner: XBanner?, model: Any?, view: View?, position: Int ->
            model as BannerResp
            ImageUtil.getInstance().loadImage(getContext(), view as ImageView, model.imgurl)
        })
        // Previews all banner images, not just the tapped one: one image uses the single-photo
        // preview, several start at the tapped position, and an empty list matches neither branch.
        findViewById<XBanner>(R.id.xbanner).setOnItemClickListener { banner, model, view, position ->
            val photos: ArrayList<String> = ArrayList()
            for (banner in mBannerList!!) {
                photos.add(banner.imgurl)
            }
            val localFile = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intentBuilder = BGAPhotoPreviewActivity.IntentBuilder(this).saveImgDir(localFile)
            if (photos.size == 1) {
                intentBuilder.previewPhoto(photos[0])
            } else if (photos.size > 1) {
                intentBuilder.previewPhotos(photos).currentPosition(position)
            }
            startActivity(intentBuilder.build())
        }
    }

    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mCourseAdapter = TeacherCourseAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCourseAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator= DefaultItemAnimator()

        // Only taps on itemLayout react, and only when isValidaLogin() returns true; the course id
        // is sent as "courseId".
        mCourseAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val info= mCourseAdapter!!.data[position]
            if (childView.id== R.id.itemLayout)
            {
                if (isValidaLogin()) {
                    val bundle = Bundle().apply {
                        putInt("courseId",info.id)
                    }
                    onIntent(CourseDetailsAct::class.java,bundle)
                }
            }
        }

    }

    fun setBannerList(bannerList: List<BannerResp>) {
        // Clears and refills the same list object, so the banner data and the click handler's URL
        // list stay in step.
        mBannerList!!.clear()
        mBannerList!!.addAll(bannerList)
        findViewById<XBanner>(R.id.xbanner).setBannerData(mBannerList!!)
    }

    fun setTeacherLabel(labelList: List<String>) {
        // Removing old chips first keeps a refresh from duplicating labels.
        findViewById<FlexboxLayout>(R.id.flexbox_label).removeAllViews()
        labelList.forEach {
            // Inflated without a parent, so the flexbox supplies the chip's layout params when it
            // is added.
            val detailsTagView = LayoutInflater.from(getContext()).inflate(R.layout.item_course_details_teacher_label, null)
            detailsTagView.findViewById<TextView>(R.id.text_label).setText(it)
            findViewById<FlexboxLayout>(R.id.flexbox_label).addView(detailsTagView)
        }
    }

    fun setTeacherContentInfo(content:String){
        //导师详情
        findViewById<MediumTextView>(R.id.text_teacher_info).setText(content)
    }

    //设置预约课程预约金
    fun setYuYuePrice(price:Double){
        // For example, a price of 99.0 becomes the text "99.0", is passed through stringToFormat,
        // and "￥" is prefixed to the result.
        findViewById<BoldTextView>(R.id.text_price).setText("￥"+stringToFormat(price.toString()))
    }

    fun setTeacherCourseList(courseList: List<CourseResp>){
        // Replaces the whole course list on each load instead of appending to it.
        mCourseAdapter!!.data=courseList
    }

    fun getTeacherId(): Int {
        val bundle = intent.extras
        // Throws if the activity was started without extras; a missing key yields -1, which is
        // still sent as teacher_id.
        return bundle!!.getInt("teacherId", -1)
    }

    fun getShowType(): Int {
        val bundle = intent.extras
        return bundle!!.getInt("showType", 1)
    }


    /**
     * The dialog is shown first, and its title and message are set afterwards.
     */
    fun showErrorDialog() {
        val dialog = TipsDialog(getContext())
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能分享到微信！")
    }


    /**
     * 获取老师信息
     */
    fun loadTeacherInfoAction() {
        // Sends the user id, token, teacher id and showType as "type", so the server receives the
        // same mode the layout uses.
        val params: MutableMap<String, String> = HashMap()
        params.put("uid", getUId().toString())
        params.put("token", getToken())
        params.put("teacher_id", getTeacherId().toString())
        params.put("type", getShowType().toString())
        onRequestAction(HttpUrls.TEACHER_DETAILS_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // Reads the "data" field as text; when it parses to no teacher, the screen shows a
                // toast and closes.
                val json = JSONObject(response)
                val dataJson = json.optString("data")
                val teacherResp = Gson().fromJson(dataJson, TeacherResp::class.java)
                if (teacherResp == null) {
                    showToast("导师信息有误！")
                    // Closes the screen 500 ms after the toast is shown.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                           finish()
                        }
                    }, 500L)
                    return
                }

                mTeacherInfo=teacherResp

                // The content is revealed only here, after a valid teacher has been stored.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility= View.VISIBLE
                findViewById<RelativeLayout>(R.id.bottom_layout).visibility= View.VISIBLE

                //banner
                setBannerList(teacherResp.bg_icon)
                //老师标签
                setTeacherLabel(teacherResp.label)
                //导师详情
                setTeacherContentInfo(teacherResp.content)
                //预约课程预约金
                setYuYuePrice(teacherResp.price)

                // Courses are filled only for type 2, although the list is also built for other
                // values that are not 1.
                if (getShowType()==2) {
                    //老师课程集合
                    setTeacherCourseList(teacherResp.course_info)
                }

            }

            // Ends the refresh animation and hides the loading indicator after every request,
            // whether it succeeded or failed.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                hideLoading()
            }

            // Errors change nothing, so the screen keeps the last loaded data or stays blank on
            // the first load.
            override fun onRequestError(error: String?) {

            }

        })
    }

    /**
     * Called through IShareInterface with the URL that SharePresenter fetched; sharing itself
     * happens only when a dialog button is tapped.
     */
    override fun setShareUrl(shareUrl: String) {
        val dialog =
            ShareDialog(getContext(), object : ShareDialog.OnClick {
                override fun click(v: View?) {
                    val appName = resources.getString(R.string.app_name)
                    // Joins the teacher's title and content with a full-width colon, so "Li" and
                    // "Piano" give "Li：Piano".
                    val title: String=mTeacherInfo!!.title+"："+mTeacherInfo!!.content
                    val mShare = WXShare(getContext())
                    // The WeChat button shares to a WeChat chat with the app name passed first; any
                    // other button shares to the timeline with the teacher text first and an empty
                    // second string.
                    if (v!!.id == R.id.wechat_layout) {
                        mShare.shareWXSessionAction(appName, title, shareUrl, null)
                    } else {
                        mShare.shareWXTimelineAction(title, "", shareUrl, null)
                    }
                }
            })
        // The dialog is created fresh on every share tap.
        dialog.show()
    }


}
