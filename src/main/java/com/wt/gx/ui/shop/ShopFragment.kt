/*
 * Shop tab fragment that builds a collapsing header with a banner, a four-column category grid and
 * a two-column product list, then fills them from two chained requests. A full load (first data
 * load or pull-to-refresh) posts uid and token to the home URL, updates the cart badge and fills
 * the banner and categories. Only after that succeeds does it send the list request that fills the
 * products. A light load, run when the tab becomes visible again, only refreshes the badge. Clicks
 * lead to search, cart, product detail, product list or another home tab.
 */
package com.wt.gx.ui.shop

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BannerResp
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.http.bean.ShopResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.HomeTabAct
import com.wt.gx.ui.shop.act.ShopCarAct
import com.wt.gx.ui.shop.act.ShopDetailsAct
import com.wt.gx.ui.shop.act.ShopListAct
import com.wt.gx.ui.shop.act.ShopSearchAct
import com.wt.gx.ui.shop.adapter.ShopAdapter
import com.wt.gx.ui.shop.adapter.ShopNavigationAdapter
import com.wt.gx.utils.recyclerview.GridSpacingItemDecoration

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * 商城模块
 */
class ShopFragment : ProFragment(){

    /**
     * Created in initSalesRecyclerView; being lateinit, any read before initView has run, such as
     * in onVisibleToUser or setSalesShopList, throws.
     */
    lateinit var mHotAdapter : ShopAdapter //热卖の商品 ,新品推荐
    lateinit var mNavigationAdapter : ShopNavigationAdapter
    /**
     * Holds a copy of the last banner list passed to setBannerList and is replaced wholesale on
     * each full load.
     */
    lateinit var  mBannerList:ArrayList<BannerResp>//轮播图

    override fun initView() {
        // Pads the title bar down by the status bar height; this and every later view!! call
        // require the fragment's view to exist.
        view!!.findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        // initBanner allocates mBannerList, and the two RecyclerView setups create
        // mNavigationAdapter and mHotAdapter, which the setters and listeners later read.
        initCollapsingToolbarLayout()
        initRefreshLayout()
        initBanner()
        initBrandRecyclerView()
        initSalesRecyclerView()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun getRootLayoutResID(): Int {
        return R.layout.tab_shop
    }

    override fun initListener() {
        //搜索
        view!!.findViewById<LinearLayout>(R.id.search_layout).setOnClickListener {
            onIntent(ShopSearchAct::class.java)
        }
        //购物车
        view!!.findViewById<BGABadgeRelativeLayout>(R.id.car_layout).setOnClickListener {
            //购物车页面
            onIntent(ShopCarAct::class.java)
        }
    }

    override fun initData() {
        // This dialog is hidden in loadShopListAction's onRequestFinish, or in the home request's
        // when that request fails.
        showLoading("")
        loadShopHomeAction(true)
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // A non-empty product list means a full load already succeeded, so only the light reload
        // runs. With isLoadData false the home response updates just the cart badge, and its
        // finish handler does nothing, as no loading dialog was shown.
        if(mHotAdapter.data.size>0){
            loadShopHomeAction(false)
        }
    }

    //去掉CollapsingToolbarLayout滑动变色
    private fun initCollapsingToolbarLayout() {
        // A zero scrim duration makes the scrim switch at once instead of fading.
        view!!.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setScrimAnimationDuration(0)
        // The offset is 0 when fully expanded and reaches -totalScrollRange when fully collapsed,
        // and only then is the white scrim set. With totalScrollRange 300, offset -150 gives 150 <
        // 300, so there is no scrim, while offset -300 fails that check and turns the bar white.
        view!!.findViewById<AppBarLayout>(R.id.appBarLayout)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, i ->
                if (i == 0) {
                    view!!.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrim(null)
                } else if (Math.abs(i) < appBarLayout.totalScrollRange) {
                    view!!.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrim(null)
                } else {
                    view!!.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrimColor(Color.parseColor("#ffffff"))
                }
            })
    }

    //刷新控制
    fun initRefreshLayout() {
        // Only pull-to-refresh is used, and each pull runs a full load whose chain ends with
        // finishRefresh.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadShopHomeAction(true)
        }
    }

    //初始化Banner
    private fun initBanner() {
        // Allocated here, before any setBannerList call can clear it.
        mBannerList=ArrayList<BannerResp>()
        view!!.findViewById<XBanner>(R.id.xbanner).setPageTransformer(Transformer.Default); //设置图片滑动时的切换效果
        view!!.findViewById<XBanner>(R.id.xbanner).setPageChangeDuration(1000)
        view!!.findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000); //自动轮播
        view!!.findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1);
        view!!.findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true);
        view!!.findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true);
        view!!.findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(false);
        view!!.findViewById<XBanner>(R.id.xbanner).setPointPosition(1);
        //示图适配器，数据在setBannerData中和模型绑定
        view!!.findViewById<XBanner>(R.id.xbanner).loadImage { banner, model, view, position ->
            val bannerResp = model as BannerResp
            // Each banner page layout must contain iv_banner; the image comes from the model's
            // imgurl.
            val imageView = view.findViewById<ImageView>(R.id.iv_banner)
            ImageUtil.getInstance().loadImage(context, imageView, bannerResp.imgurl)
        };
        //Banner条目点击事件
        view!!.findViewById<XBanner>(R.id.xbanner).setOnItemClickListener { banner, model, view, position ->
            val bannerResp = model as BannerResp
            // Only link type 2 acts on tap: its url must hold a decimal product id, which goes as
            // pId to the detail screen, so url "57" opens product 57. Other link types do nothing.
            when (bannerResp.linktype) {
                2 -> {
                    val mBundle = Bundle()
                    mBundle.putInt("pId", Integer.parseInt(bannerResp.url))
                    onIntent(ShopDetailsAct::class.java,mBundle)
                }
            }
        };
    }


    //初始化分类
    private fun initBrandRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.rvbrand).setHasFixedSize(true);
        view!!.findViewById<RecyclerView>(R.id.rvbrand).isNestedScrollingEnabled=false
        view!!.findViewById<RecyclerView>(R.id.rvbrand).isFocusableInTouchMode=false
        // Four categories per row.
        view!!.findViewById<RecyclerView>(R.id.rvbrand).setLayoutManager(GridLayoutManager(context,4))
        mNavigationAdapter = ShopNavigationAdapter(view!!.findViewById<RecyclerView>(R.id.rvbrand))
        view!!.findViewById<RecyclerView>(R.id.rvbrand).adapter = mNavigationAdapter
        view!!.findViewById<RecyclerView>(R.id.rvbrand).itemAnimator = DefaultItemAnimator()

        mNavigationAdapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                val brand = mNavigationAdapter.data[position]
                // An id of -1 marks an entry that switches the host to tab index 1 instead of
                // opening a list; the cast requires the fragment to sit in HomeTabAct.
                if (brand.id == -1) {
                    (context as HomeTabAct).setCurrentItemIndex(1)
                } else {
                    val mBundle = Bundle()
                    // Any other entry passes the whole BrandResp as a Serializable under the key
                    // brand.
                    mBundle.putSerializable("brand", brand)
                    onIntent(ShopListAct::class.java, mBundle)
                }
            }
        })
    }
    //初始化新品推荐
    private fun initSalesRecyclerView(){
        //热卖
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true);
        view!!.findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled=false
        view!!.findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode=false
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            GridSpacingItemDecoration(2,5,true)
        );
        // Two products per row.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(GridLayoutManager(context,2))
        mHotAdapter = ShopAdapter(view!!.findViewById<RecyclerView>(R.id.recyclerView))
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mHotAdapter
        view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        mHotAdapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                val shop = mHotAdapter.data[position]
                // Only taps on itemLayout open the product; its id goes under pId, the same key
                // the banner uses for ShopDetailsAct.
                if (childView?.id == R.id.itemLayout){
                    val mBundle = Bundle()
                    mBundle.putInt("pId", shop.getId())
                    onIntent(ShopDetailsAct::class.java,mBundle)
                }
            }
        })
    }

    //设置车的徽章
    public fun setCarNum(carNum: Int) {
        // Zero or negative counts hide the badge; otherwise the count is shown as text, so 3 shows
        // "3". A missing car_num arrives as 0 from optInt and hides it.
        if (carNum <= 0) {
            view!!.findViewById<BGABadgeRelativeLayout>(R.id.car_layout).hiddenBadge()
        } else {
            view!!.findViewById<BGABadgeRelativeLayout>(R.id.car_layout).showTextBadge("" + carNum)
        }
    }

    //设置header的轮播图
    fun setBannerList(bannerList: List<BannerResp>) {
        // mBannerList is refilled from the argument, while XBanner receives the argument list
        // itself; each page is inflated from include_banner_radius_item and bound by the loadImage
        // callback set in initBanner.
        mBannerList.clear()
        mBannerList.addAll(bannerList)
        view!!.findViewById<XBanner>(R.id.xbanner).setBannerData(R.layout.include_banner_radius_item,bannerList)
    }

    //设置header的分类
    fun setNavigationList(brandList: List<BrandResp>) {
        // Replaces all category entries; an empty list leaves the grid empty, since its visibility
        // is never changed.
        mNavigationAdapter.setData(brandList)
    }

    //设置热卖列表
    fun setSalesShopList(shopList: List<ShopResp>) {
        mHotAdapter.setData(shopList)
        // An empty result also clears the adapter and hides the list, and any non-empty result
        // shows it again, so a later refresh can restore a hidden list.
        if(mHotAdapter.data.size==0){
            mHotAdapter.clear()
            view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility=View.GONE
        }else{
            view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE
        }
    }

    //加载商城主页数据
    fun loadShopHomeAction(isLoadData:Boolean) {
        val valuesMap = HashMap<String, String>()
        // Both requests send the same uid and token form values.
        valuesMap["uid"] = getUId().toString()
        valuesMap["token"] = getToken()
        // Set once the list request is sent; from then on its finish hides the loading and stops
        // the refresh.
        var listSent = false
        onRequestAction(HttpUrls.SHOP_HOME_URL, HttpUrls.getRequestBody(valuesMap), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val data = JSONObject(response).optJSONObject("data")
                val carNum = data.optInt("car_num")
                setCarNum(carNum)
                if(isLoadData){
                    var bannerList = Gson().fromJson<ArrayList<BannerResp>>(data.optString("banner_list"),object :
                            TypeToken<ArrayList<BannerResp>>(){}.type)
                    // A missing banner_list makes Gson return null, which becomes an empty list,
                    // so setBannerList still clears old banners.
                    if (bannerList == null) bannerList = ArrayList()
                    //设置header的轮播图
                    setBannerList(bannerList)
                    var brandList = Gson().fromJson<ArrayList<BrandResp>>(data.optString("type_list"),object :
                            TypeToken<ArrayList<BrandResp>>(){}.type)
                    // Same fallback for type_list, so old categories are cleared too.
                    if (brandList == null) brandList = ArrayList()
                    //设置header的品牌
                    setNavigationList(brandList)
                    //获取列表数据
                    listSent = true
                    // The list request runs only after the home request succeeds on a full load,
                    // so products are never fetched without the header.
                    loadShopListAction()
                }
            }

            override fun onRequestFinish() {
                // A full load that failed or errored sends no list request, so it ends here.
                if (isLoadData && !listSent) {
                    // Ends the full load here, closing both the dialog from initData and a
                    // pull-to-refresh spinner.
                    hideLoading()
                    view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                }
            }

            override fun onRequestError(response: String?) {
            }
        })
    }

    //加载商城列表
    fun loadShopListAction() {
        val valuesMap = HashMap<String, String>()
        valuesMap["uid"] = getUId().toString()
        valuesMap["token"] = getToken()
        onRequestAction(HttpUrls.SHOP_LIST_URL, HttpUrls.getRequestBody(valuesMap), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val data = JSONObject(response).optJSONObject("data")
                //热门新品
                var salesShopList = Gson().fromJson<ArrayList<ShopResp>>(data.optString("list"),object :
                        TypeToken<ArrayList<ShopResp>>(){}.type)
                // A missing list becomes empty, which hides the product grid in setSalesShopList.
                if (salesShopList == null) salesShopList = ArrayList()
                setSalesShopList(salesShopList)

            }
            override fun onRequestFinish() {
                // As the last step of a full load, this closes the dialog shown in initData and
                // the pull spinner.
                hideLoading()
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
            override fun onRequestError(response: String?) {

            }
        })
    }


}
