/*
 * Builds the home tab: a collapsing header whose toolbar colour turns solid only when fully
 * collapsed, a five-column catalog grid, two auto-playing banners for articles and new courses, a
 * recommended course list, and almanac and horoscope panels. initView sets up the views,
 * initListener wires the header buttons, and initData shows one loading indicator and fires two
 * independent requests; pull-to-refresh fires the same two. The home request's success callback
 * parses its data object with Gson and org.json and hands each part to a set* method that fills
 * one section, while the course request feeds the recommended list. The banner click handlers read
 * mInformationList and mNewCourseList, so those lists must mirror the banner data.
 */
package com.wt.gx.ui.home

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.http.bean.CourseResp
import com.wt.gx.http.bean.InformationResp
import com.wt.gx.http.bean.ZodiacResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.HomeTabAct
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.course.act.CourseListAct
import com.wt.gx.ui.course.adapter.CourseAdapter
import com.wt.gx.ui.home.act.ConstellationAct
import com.wt.gx.ui.home.act.DreamUnlockAct
import com.wt.gx.ui.home.act.EightTrayAct
import com.wt.gx.ui.home.act.MessageListAct
import com.wt.gx.ui.home.act.PlayRecordListAct
import com.wt.gx.ui.home.act.SearchAct
import com.wt.gx.ui.home.act.ZodiacAct
import com.wt.gx.ui.home.adapter.HomeCatalogAdapter
import com.wt.gx.ui.information.act.InformationDetailsAct
import com.wt.gx.ui.information.act.InformationListAct
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject
import kotlin.math.abs

/**
 * description：首页
 */
class HomeFragment : ProFragment() {

    /**
     * Mirror of the data last given to the article banner; created empty in
     * initRecommendInformation and refilled by setInformationList, so a banner click position
     * indexes the same item.
     */
    var mInformationList: ArrayList<InformationResp>? = null
    /**
     * Same mirroring role for the new-course banner, filled by setNewCourseList.
     */
    var mNewCourseList: ArrayList<CourseResp>? = null

    var mCatalogAdapter: HomeCatalogAdapter? = null
    var mCourseAdapter: CourseAdapter? = null
    /**
     * Raw JSON text of the last horoscope object; it stays empty until setTodayLuckInfo runs, and
     * the details button will not open while it is empty.
     */
    var mConstellationInfo: String = ""

    override fun getRootLayoutResID(): Int {
        return R.layout.tab_home
    }

    /**
     * The status-bar height becomes top padding so the title bar sits below the status bar. The
     * main content stays GONE until the home request succeeds, so a failed first load leaves it
     * hidden. The init* calls must run before any set* method, because they create the adapters
     * and backing lists that the set* methods dereference with !!.
     */
    override fun initView() {
        hideToolbar()
        requireView().findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        requireView().findViewById<CoordinatorLayout>(R.id.parent_layout).visibility = View.GONE
        initCollapsingToolbarLayout()
        initRefreshLayout()
        initCatalogRecyclerView()
        initRecommendInformation()
        initNewCourse()
        initCourseRecyclerView()
        // When HttpUrls.isDebug is true the two almanac blocks are INVISIBLE, which keeps their
        // space in the layout; the zodiac click in initListener is ignored in the same case.
        if (HttpUrls.isDebug) {
            requireView().findViewById<RelativeLayout>(R.id.appropriate_layout).visibility = View.INVISIBLE
            requireView().findViewById<RelativeLayout>(R.id.avoid_layout).visibility = View.INVISIBLE

        } else {
            requireView().findViewById<RelativeLayout>(R.id.appropriate_layout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.avoid_layout).visibility = View.VISIBLE

        }
    }

    override fun initListener() {
        //搜索
        requireView().findViewById<LinearLayout>(R.id.search_layout).setOnClickListener {
            onIntent(SearchAct::class.java)
        }
        //播放记录
        requireView().findViewById<BGAImageView>(R.id.img_play_list).setOnClickListener {
            // Play history and messages open only when isValidaLogin returns true; search and the
            // more-articles entry need no such check.
            if (isValidaLogin()) {
                onIntent(PlayRecordListAct::class.java)
            }
        }
        //消息
        requireView().findViewById<BGAImageView>(R.id.img_message).setOnClickListener {
            if (isValidaLogin()) {
                onIntent(MessageListAct::class.java)
            }
        }
        //更多资讯
        requireView().findViewById<MediumTextView>(R.id.text_information_more).setOnClickListener {
            onIntent(InformationListAct::class.java)
        }
        //每日运势
        requireView().findViewById<LinearLayout>(R.id.zodiac_layout).setOnClickListener {
            // Matches the debug branch in initView: with isDebug set, the click returns before
            // starting ZodiacAct.
            if (HttpUrls.isDebug) {
                return@setOnClickListener
            }
            onIntent(ZodiacAct::class.java)
        }
        //星座运势
        requireView().findViewById<MediumTextView>(R.id.text_details).setOnClickListener {
            // Only checks that some horoscope data has arrived; the stored text itself is not put
            // into the intent here.
            if (mConstellationInfo.isEmpty()) {
                showToast("星座运势信息有误！")
                return@setOnClickListener
            }
            onIntent(ConstellationAct::class.java)
        }
    }

    /**
     * One loading indicator covers both requests; each request's onRequestFinish calls
     * hideLoading, so it disappears when the first of them finishes.
     */
    override fun initData() {
        showLoading("")
        loadDataAction()
        loadCourseListAction()
    }

    /**
     * Assumes the host is HomeTabAct; any other host makes this cast throw ClassCastException.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        (context as HomeTabAct).showMusicPlayingStatus()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * A scrim duration of 0 makes the colour change instantly instead of fading.
     */
    private fun initCollapsingToolbarLayout() {
        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setScrimAnimationDuration(0)
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            // verticalOffset is 0 when fully expanded and grows more negative as the bar
            // collapses. With a totalScrollRange of 300, an offset of -300 gives distance 300 and
            // the solid colour, while -150 gives 150 and clears the scrim, so the colour appears
            // only at full collapse.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                if (verticalOffset == 0) {
                    requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrim(null)
                    return
                }
                val distance = abs(verticalOffset)
                //AppBarLayout滚动总长度
                if (distance >= appBarLayout!!.totalScrollRange) {
                    requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
                        .setContentScrimColor(Color.parseColor("#14134a"))
                } else {
                    requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrim(null)
                }
            }
        })
    }

    /**
     * Swaps both header icons to their white images; setToolBarCloseStatus switches the same two
     * views to the black ones.
     */
    fun setToolBarOpenStatus() {
        requireView().findViewById<BGAImageView>(R.id.img_message).setImageResource(R.mipmap.pic_home_message_white_icon)
        requireView().findViewById<BGAImageView>(R.id.img_play_list)
            .setImageResource(R.mipmap.pic_home_play_list_white_icon)
    }

    fun setToolBarCloseStatus() {
        requireView().findViewById<BGAImageView>(R.id.img_message).setImageResource(R.mipmap.pic_home_message_black_icon)
        requireView().findViewById<BGAImageView>(R.id.img_play_list)
            .setImageResource(R.mipmap.pic_home_play_list_black_icon)
    }

    /**
     * Load-more is switched off, so pull-to-refresh is the only gesture; it reruns both requests,
     * and only loadDataAction's finish callback ends the refresh animation.
     */
    fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadDataAction()
            loadCourseListAction()
        }
    }

    private fun initCatalogRecyclerView() {
        // Nested scrolling and touch-mode focus are turned off so the grid does not take scrolling
        // or focus from the page around it.
        requireView().findViewById<RecyclerView>(R.id.rvCatalog).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvCatalog).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rvCatalog).isFocusableInTouchMode = false
        // Five columns, so for example seven catalog entries lay out as a row of five and a row of
        // two.
        requireView().findViewById<RecyclerView>(R.id.rvCatalog).layoutManager = GridLayoutManager(getContext(), 5)
        mCatalogAdapter = HomeCatalogAdapter(requireView().findViewById<RecyclerView>(R.id.rvCatalog))
        requireView().findViewById<RecyclerView>(R.id.rvCatalog).adapter = mCatalogAdapter
        requireView().findViewById<RecyclerView>(R.id.rvCatalog).itemAnimator = DefaultItemAnimator()
        // Routing depends on brand.type: 0 opens the course list for that brand with its title and
        // id in the bundle, 1 and 2 open fixed screens, and any other type does nothing.
        mCatalogAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, itemView: View, position: Int) {
                val brand = mCatalogAdapter!!.data[position]
                when (itemView.id) {
                    R.id.itemLayout -> {
                        if (brand.type == 0) {
                            val bundle = Bundle()
                            bundle.putString("brandTitle", brand.title)
                            bundle.putInt("brandId", brand.id)
                            onIntent(CourseListAct::class.java, bundle)
                        } else if (brand.type == 1) {
                            onIntent(DreamUnlockAct::class.java)
                        } else if (brand.type == 2) {
                            onIntent(EightTrayAct::class.java)
                        }
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * 推荐资讯
     */
    private fun initRecommendInformation() {
        // The backing list is created before any response arrives, so the !! in setInformationList
        // always finds a list once this has run.
        mInformationList = ArrayList()
        requireView().findViewById<XBanner>(R.id.xbanner_information).setPageTransformer(Transformer.Default)
        requireView().findViewById<XBanner>(R.id.xbanner_information).setPageChangeDuration(1000) //设置切换时间
        requireView().findViewById<XBanner>(R.id.xbanner_information).setAutoPalyTime(3000) //设置间隔时间
        requireView().findViewById<XBanner>(R.id.xbanner_information).setSlideScrollMode(1) //设置切换方向
        requireView().findViewById<XBanner>(R.id.xbanner_information).setAllowUserScrollable(true) //设置是否允许手动滑动
        requireView().findViewById<XBanner>(R.id.xbanner_information).setAutoPlayAble(true) //设置是否能滚动
        requireView().findViewById<XBanner>(R.id.xbanner_information).setShowIndicatorOnlyOne(false) //设置是否只有一页时是否显示指示器
        requireView().findViewById<XBanner>(R.id.xbanner_information).setHandLoop(true) //设置是否可以手动循环
        requireView().findViewById<XBanner>(R.id.xbanner_information).setPointsIsVisible(true) //设置指示器是否显示
        requireView().findViewById<XBanner>(R.id.xbanner_information).setPointPosition(0) //指示器位置
        // Binds each page; the cast to InformationResp holds because setInformationList passes
        // only InformationResp items to setBannerData.
        requireView().findViewById<XBanner>(R.id.xbanner_information)
            .loadImage(XBanner.XBannerAdapter { banner, model, view, position ->
                val item = model as InformationResp
                val imgBgIco = view.findViewById<ImageView>(R.id.iv_image)
                ImageUtil.getInstance().loadImage(context, imgBgIco, item.icon)
                view.findViewById<TextView>(R.id.text_des).text = item.title
                view.findViewById<TextView>(R.id.text_time).text = item.create_time
            })
        // position indexes mInformationList, which setInformationList fills with the same items in
        // the same order as the banner data; the details screen opens only after the login check
        // passes.
        requireView().findViewById<XBanner>(R.id.xbanner_information)
            .setOnItemClickListener { banner, model, view, position ->
                val infoResp = mInformationList!![position]
                if (isValidaLogin()) {
                    var bundle = Bundle()
                    bundle.putInt("infoId", infoResp.id)
                    onIntent(InformationDetailsAct::class.java, bundle)
                }
            }
    }

    /**
     * 新课上线
     */
    private fun initNewCourse() {
        // Same banner setup as the article banner, backed by mNewCourseList.
        mNewCourseList = ArrayList()
        requireView().findViewById<XBanner>(R.id.xbanner_course).setPageTransformer(Transformer.Default)
        requireView().findViewById<XBanner>(R.id.xbanner_course).setPageChangeDuration(1000) //设置切换时间
        requireView().findViewById<XBanner>(R.id.xbanner_course).setAutoPalyTime(3000) //设置间隔时间
        requireView().findViewById<XBanner>(R.id.xbanner_course).setSlideScrollMode(1) //设置切换方向
        requireView().findViewById<XBanner>(R.id.xbanner_course).setAllowUserScrollable(true) //设置是否允许手动滑动
        requireView().findViewById<XBanner>(R.id.xbanner_course).setAutoPlayAble(true) //设置是否能滚动
        requireView().findViewById<XBanner>(R.id.xbanner_course).setShowIndicatorOnlyOne(false) //设置是否只有一页时是否显示指示器
        requireView().findViewById<XBanner>(R.id.xbanner_course).setHandLoop(true) //设置是否可以手动循环
        requireView().findViewById<XBanner>(R.id.xbanner_course).setPointsIsVisible(true) //设置指示器是否显示
        requireView().findViewById<XBanner>(R.id.xbanner_course).setPointPosition(0) //指示器位置
        // Binds CourseResp pages like the article banner, adding the summary, the price passed
        // through StringFormatToTwo with a ￥ prefix, and the study count with the 人学过 suffix.
        requireView().findViewById<XBanner>(R.id.xbanner_course)
            .loadImage(XBanner.XBannerAdapter { banner, model, view, position ->
                val item = model as CourseResp
                val imgBgIco = view.findViewById<ImageView>(R.id.iv_image)
                ImageUtil.getInstance().loadImage(context, imgBgIco, item.icon)
                view.findViewById<TextView>(R.id.text_des).text = item.title
                view.findViewById<TextView>(R.id.text_bref).text = item.bref
                view.findViewById<TextView>(R.id.text_price).text = "￥" + item.StringFormatToTwo(item.price.toString())
                view.findViewById<TextView>(R.id.text_study_num).text = item.study_num.toString() + "人学过"
            })
        // Same position-to-list lookup as the article banner, using mNewCourseList and passing
        // courseId.
        requireView().findViewById<XBanner>(R.id.xbanner_course)
            .setOnItemClickListener { banner, model, view, position ->
                val courseResp = mNewCourseList!![position]
                if (isValidaLogin()) {
                    var bundle = Bundle()
                    bundle.putInt("courseId", courseResp.id)
                    onIntent(CourseDetailsAct::class.java, bundle)
                }
            }
    }

    /**
     * 推荐课程
     */
    private fun initCourseRecyclerView() {
        // Same scrolling and focus setup as the catalog grid.
        requireView().findViewById<RecyclerView>(R.id.rvCourse).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvCourse).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rvCourse).isFocusableInTouchMode = false
        // The 15 and 10 values go through Apps.dp2px before being handed to
        // LinearSpacingItemDecoration.
        val dp15 = Apps.dp2px(15f)
        val dp10 = Apps.dp2px(10f)
        requireView().findViewById<RecyclerView>(R.id.rvCourse)
            .addItemDecoration(LinearSpacingItemDecoration(dp15, dp15, dp10, dp10))
        requireView().findViewById<RecyclerView>(R.id.rvCourse).layoutManager = LinearLayoutManager(getContext())
        mCourseAdapter = CourseAdapter(requireView().findViewById<RecyclerView>(R.id.rvCourse))
        requireView().findViewById<RecyclerView>(R.id.rvCourse).adapter = mCourseAdapter
        requireView().findViewById<RecyclerView>(R.id.rvCourse).itemAnimator = DefaultItemAnimator()
        // Only taps on the itemLayout child act, and only after the login check; the clicked
        // course's id goes to the details screen.
        mCourseAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, itemView: View, position: Int) {
                val course = mCourseAdapter!!.data[position]
                when (itemView.id) {
                    R.id.itemLayout -> {
                        if (isValidaLogin()) {
                            var bundle = Bundle()
                            bundle.putInt("courseId", course.id)
                            onIntent(CourseDetailsAct::class.java, bundle)
                        }
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * The day number and full date come from getCurrentYear, getCurrentMonth and getCurrentDay,
     * while the lunar and stem-branch text comes from the response. tiangandizhiyear is written to
     * Apps.mTianGanDiZhiYear, state held outside this fragment, and the label is then built from
     * that field.
     */
    fun setZodiacInfo(zodiac: ZodiacResp) {
        requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_date).text = getCurrentDay().toString()
        requireView().findViewById<MediumTextView>(R.id.text_curt_date).text =
            getCurrentYear().toString() + "年" + getCurrentMonth().toString() + "月" + getCurrentDay()
                .toString() + "日"
        requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_date_capital).text =
            zodiac.lubarmonth + zodiac.lunarday
        Apps.mTianGanDiZhiYear = zodiac.tiangandizhiyear
        requireView().findViewById<MediumTextView>(R.id.text_tiangandizhi).text = Apps.mTianGanDiZhiYear + "年 " + zodiac.shengxiao + " " + zodiac.tiangandizhimonth + "月 " + zodiac.tiangandizhiday + "日"
        var fitness = zodiac.fitness
        // Each dot becomes two tab characters, so "A.B.C" displays as A, B and C separated by
        // tabs; an empty string is shown unchanged.
        if(fitness.isNotEmpty()){
            fitness = fitness.replace(".","\t\t")
        }
        requireView().findViewById<MediumTextView>(R.id.text_fitness).text = fitness
        var taboo = zodiac.taboo
        // Same dot-to-tabs spacing as fitness.
        if(taboo.isNotEmpty()){
            taboo = taboo.replace(".","\t\t")
        }
        requireView().findViewById<MediumTextView>(R.id.text_taboo).text = taboo
    }

    /**
     * Replaces the grid's data; an empty list clears it, which is what loadDataAction sends when
     * type_list is missing or unparsable to a list.
     */
    fun setCatalogList(catalogList: List<BrandResp>) {
        mCatalogAdapter!!.setData(catalogList)
    }

    /**
     * Stores the whole object for the details button, then fills the header image from pic2 and
     * the name from astroname; optString returns empty text for missing keys.
     */
    fun setTodayLuckInfo(todayObj: JSONObject) {
        mConstellationInfo = todayObj.toString()
        val iconUrl = todayObj.optString("pic2")
        ImageUtil.getInstance().loadImage(getContext(), requireView().findViewById<BGAImageView>(R.id.img_constellation_header), iconUrl)
        requireView().findViewById<BoldTextView>(R.id.text_constellation_name).text = todayObj.optString("astroname")
        val todayJson = todayObj.optJSONObject("today")
        // If the today object is absent, the four scores and the summary keep whatever they showed
        // before.
        if (todayJson != null) {
            // Each score is multiplied by 20 and truncated: 4.5 shows 90 and 3.76 shows 75. A
            // missing key makes optDouble return NaN, and NaN.toInt() is 0, so the field then
            // shows 0.
            val summaryRation = todayJson.optDouble("summary")
            requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_summary)
                .text = (summaryRation * 20).toInt().toString()
            val loveRation = todayJson.optDouble("love")
            requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_love)
                .text = (loveRation * 20).toInt().toString()
            val careerRation = todayJson.optDouble("career")
            requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_career)
                .text = (careerRation * 20).toInt().toString()
            val moneyRation = todayJson.optDouble("money")
            requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_money)
                .text = (moneyRation * 20).toInt().toString()
            requireView().findViewById<MediumTextView>(R.id.text_luck_info)
                .text = todayJson.optString("presummary")
        }
    }

    /**
     * The backing list is updated before setBannerData, so click positions already match the new
     * pages.
     */
    fun setInformationList(informationList: List<InformationResp>) {
        mInformationList!!.clear()
        mInformationList!!.addAll(informationList)
        requireView().findViewById<XBanner>(R.id.xbanner_information).setBannerData(R.layout.item_home_information, informationList)
    }

    fun setNewCourseList(courseList: List<CourseResp>) {
        mNewCourseList!!.clear()
        mNewCourseList!!.addAll(courseList)
        requireView().findViewById<XBanner>(R.id.xbanner_course).setBannerData(R.layout.item_home_course, courseList)
    }

    fun setRecommendedCourseList(courseList: List<CourseResp>) {
        mCourseAdapter!!.setData(courseList)
    }

    /**
     * uid and token are sent only together, and only when the uid is not -1 and the token is
     * non-empty; otherwise the home request goes out with an empty parameter map.
     */
    fun loadDataAction() {
        var paramsMap = mutableMapOf<String, String>()
        if (getUId() != -1 && getToken().isNotEmpty()) {
            paramsMap["uid"] = getUId().toString()
            paramsMap["token"] = getToken()
        }
        onRequestAction(HttpUrls.HOME_URL, HttpUrls.getRequestBody(paramsMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val dataObj = JSONObject(response).optJSONObject("data")
                // Content becomes visible here, on a successful response only.
                requireView().findViewById<CoordinatorLayout>(R.id.parent_layout).visibility = View.VISIBLE
                //今日运势
                val today = dataObj.optString("zodiac")
                // optString gives "" for a missing key, so parsing is skipped, and "null" for a JSON
                // null, which parses to null. Only the first zodiac entry is displayed.
                if (today.isNotEmpty()) {
                    val zodiacList: ArrayList<ZodiacResp>? =
                        Gson().fromJson(today, object : TypeToken<ArrayList<ZodiacResp>>() {}.type)
                    // An empty array or a null result leaves the almanac panel as it was.
                    if (zodiacList != null && zodiacList.size > 0) {
                        setZodiacInfo(zodiacList[0])
                    }
                }
                //目录
                val catalog = Gson().fromJson(
                    dataObj.optString("type_list"),
                    object : TypeToken<ArrayList<BrandResp>>() {}.type
                ) as ArrayList<BrandResp>?
                setCatalogList(catalog ?: ArrayList<BrandResp>())
                //资讯
                val informationList = Gson().fromJson(
                    dataObj.optString("article_list"),
                    object : TypeToken<ArrayList<InformationResp>>() {}.type
                ) as ArrayList<InformationResp>?
                setInformationList(informationList ?: ArrayList<InformationResp>())
                //新课
                val courseList = Gson().fromJson(
                    dataObj.optString("new_course"),
                    object : TypeToken<ArrayList<CourseResp>>() {}.type
                ) as ArrayList<CourseResp>?
                setNewCourseList(courseList ?: ArrayList<CourseResp>())
                //星座运势
                val horoscopeJson = dataObj.optJSONObject("horoscope")
                // Without a horoscope object the panel and mConstellationInfo keep their previous
                // values, so the details button stays blocked until one arrives.
                if (horoscopeJson != null) {
                    setTodayLuckInfo(horoscopeJson)
                }
            }

            // Runs after success or error; it hides the shared loading view and ends the
            // pull-to-refresh animation, which loadCourseListAction does not do.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            // Errors change nothing on screen; hiding the loader is left to onRequestFinish.
            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * Requests recommended courses by sending is_recommend=1, with no uid or token.
     */
    fun loadCourseListAction() {
        var paramsMap = mutableMapOf<String, String>()
        paramsMap["is_recommend"] = "1"
        onRequestAction(HttpUrls.COURSE_LIST_URL, HttpUrls.getRequestBody(paramsMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Gson yields null for an empty data string, which becomes an empty list, so the
                // recommended list is cleared rather than left with old items.
                val dataStr = JSONObject(response).optString("data")
                val courseList = Gson().fromJson(dataStr, object : TypeToken<ArrayList<CourseResp>>() {}.type) as ArrayList<CourseResp>?
                var recommendedList = courseList ?: ArrayList<CourseResp>()
                // An empty result also tells the refresh layout there is no more data to load.
                if (recommendedList.size == 0) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                }
                setRecommendedCourseList(recommendedList)
            }

            // Hides the shared loading view but leaves the refresh animation to loadDataAction.
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }
}
