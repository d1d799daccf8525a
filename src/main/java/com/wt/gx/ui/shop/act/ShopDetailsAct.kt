/*
 * Shows one product's detail screen. It reads a product id from the launching intent, posts a
 * detail request, and fills the square banner, prices, coupon chips, comments, collect icon and
 * HTML description from the parsed ShopResp. The scroll content stays hidden until that request
 * finishes, whatever its outcome. mDetails is the shared state: the share, shipping-area, buy and
 * collect paths read it. The buy dialog is built once and reused in two modes, and collect
 * toggling goes through CollectPresenter, which answers through setCollectResult.
 */
package com.wt.gx.ui.shop.act

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CommentResp
import com.wt.gx.http.bean.ImgResp
import com.wt.gx.http.bean.ShopResp
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.presenter.CollectPresenter
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.act.order.OrderSubmitAct
import com.wt.gx.ui.shop.adapter.ShopCommentAdapter
import com.wt.gx.ui.user.act.CouponListAct
import com.wt.gx.ui.user.act.UserLoginAct
import com.wt.gx.utils.StringUtils
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.ShopDetailsBuyDialog
import com.wt.gx.utils.dialog.ShopDetailsNoSendAreaDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare

import java.io.File

import org.json.JSONObject

class ShopDetailsAct : ProAct(), ICollectInterface {
    /**
     * Parsed detail response. It stays null until the detail request succeeds, and stays null for
     * good if that request fails, so the handlers that read it check it first.
     */
    private var mDetails: ShopResp? = null
    var mAdapter: ShopCommentAdapter? = null
    var mCollectPresenter: CollectPresenter? = null
    /**
     * Built on the first buy or add-to-cart tap and reused afterwards, so setProductInfo runs on
     * it only once.
     */
    var mBuyDialog: ShopDetailsBuyDialog? = null
    /**
     * Backing list for the banner, also read by the preview click handler and for the share
     * thumbnail. It is assigned in initBanner, which initView calls, so later code dereferences it
     * with !!.
     */
    private var mBannerList: ArrayList<ImgResp>? = null
    override fun getLayoutId(): Int {
        return R.layout.act_shop_details
    }

    override fun initView() {
        // Top padding equal to the status bar height pushes the title bar content below the status
        // bar.
        findViewById<View>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initBanner()
        initCommentList()
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        // A wide viewport with overview mode fits the product HTML to the screen width, and
        // textZoom 100 keeps the system font scale from resizing the description text.
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        findViewById<WebView>(R.id.webView).settings.textZoom = 100
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Once the page has loaded, the WebView is measured again with UNSPECIFIED width
                // and height specs, so its measured size follows the loaded content.
                val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                findViewById<WebView>(R.id.webView).measure(w, h)
            }
        }
    }

    override fun initListener() {
        findViewById<View>(R.id.img_back).setOnClickListener { finish() }
        findViewById<View>(R.id.car_layout).setOnClickListener { onIntent(ShopCarAct::class.java) }
        findViewById<View>(R.id.img_share).setOnClickListener {
            // Without loaded details (the detail request failed) there is nothing to share.
            if (mDetails == null) return@setOnClickListener
            // Sharing goes through the WeChat app, so without it a tips dialog is shown instead of
            // the share sheet.
            if (!WXPayUtils.isWxAppInstalled(context)) {
                showErrorDialog()
                return@setOnClickListener
            }
            showShareDialog()
        }
        findViewById<View>(R.id.send_layout).setOnClickListener {
            // The content is shown after a failed detail request too, with no details to show.
            if (mDetails == null) return@setOnClickListener
            val dialog = ShopDetailsNoSendAreaDialog(context)
            dialog.show()
            dialog.setNoAreaInfo(mDetails!!.no_area)
        }
        findViewById<View>(R.id.coupon_layout).setOnClickListener {
            val args = Bundle()
            args.putString("couponType", "1,3")
            onIntent(CouponListAct::class.java, args)
        }
        findViewById<View>(R.id.text_comment).setOnClickListener {
            val args = Bundle()
            // pId is passed through unchanged, including its -1 value when the intent carried no
            // id.
            args.putInt("pId", pId)
            onIntent(ShopCommentAct::class.java, args)
        }
        findViewById<View>(R.id.img_collect).setOnClickListener {
            if (!isLogin()) {
                onIntent(UserLoginAct::class.java)
                return@setOnClickListener
            }
            // The presenter is created on the first collect tap after login and reused. Its result
            // comes back through setCollectResult, which flips the local state.
            if (mCollectPresenter == null) mCollectPresenter =
                CollectPresenter(this)
            showLoading("")
            mCollectPresenter!!.onCollectAction(3, pId)
        }
        // The dialog mode is 2 for the buy button and 1 for the add-to-cart button. showBuyDialog
        // passes it on to setShowType.
        findViewById<View>(R.id.text_buy).setOnClickListener { showBuyDialog(2) }
        findViewById<View>(R.id.text_add_card).setOnClickListener { showBuyDialog(1) }
    }

    override fun initData() {
        // Kept hidden until the detail request's finish callback makes it visible, so an empty
        // layout is never shown while loading.
        findViewById<View>(R.id.nestedScrollView).visibility = View.GONE
        onLoadProductDetailsAction()
    }

    /*** bannner  */
    private fun initBanner() {
        // Width and height are both set to the screen width, so the banner is a square, for
        // example 1080 by 1080 px on a 1080 px wide phone.
        val phoneSize = Apps.getPhoneWidth()
        val params = findViewById<View>(R.id.xbanner).layoutParams
        params.width = phoneSize
        params.height = phoneSize
        findViewById<View>(R.id.xbanner).layoutParams = params
        mBannerList = ArrayList()
        findViewById<XBanner>(R.id.xbanner).setPageTransformer(Transformer.Default)
        findViewById<XBanner>(R.id.xbanner).setPageChangeDuration(1000)
        // Pages auto-advance every 3000 ms, and each transition animates for 1000 ms.
        findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000)
        findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true)
        findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true)
        findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(true)
        findViewById<XBanner>(R.id.xbanner).setPointPosition(1)
        findViewById<XBanner>(R.id.xbanner)
            .loadImage(object : XBanner.XBannerAdapter {
                override fun loadBanner(
                    banner: XBanner,
                    model: Any,
                    view: View,
                    position: Int
                ) {
                    // The model is an element of the list handed to setBannerData, which is always
                    // mBannerList of ImgResp, so the cast holds.
                    val info: ImgResp = model as ImgResp
                    ImageUtil.getInstance().loadImage(context, view as ImageView, info.imgurl)
                    // Returning false leaves the long press unconsumed after it is logged.
                    view.setOnLongClickListener { v: View? ->
                        HHLog.w("长按了第几张：" + position + "，地址：" + info.imgurl)
                        false
                    }
                }
            })
        findViewById<XBanner>(R.id.xbanner)
            .setOnItemClickListener { banner, model, view, position ->
                val imgList = ArrayList<String>()
                // Preview URLs are collected from mBannerList at tap time, so they match whatever
                // setProductDetails last bound.
                for (info in mBannerList!!) {
                    imgList.add(info.imgurl)
                }
                val saveDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val intentBuilder: BGAPhotoPreviewActivity.IntentBuilder =
                    BGAPhotoPreviewActivity.IntentBuilder(this@ShopDetailsAct)
                        .saveImgDir(saveDir)
                // A single image opens with previewPhoto and no position. Several images open at
                // the tapped index: with three images, tapping position 2 starts the preview on
                // the third.
                if (imgList.size == 1) {
                    intentBuilder.previewPhoto(imgList[0])
                } else if (imgList.size > 1) {
                    intentBuilder.previewPhotos(imgList)
                        .currentPosition(position)
                }
                startActivity(intentBuilder.build())
            }
    }

    /*** 评价列表  */
    private fun initCommentList() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // With nested scrolling off, the list scrolls together with the enclosing NestedScrollView
        // instead of handling its own scroll.
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ShopCommentAdapter(findViewById(R.id.recyclerView))
        // Comment rows on this screen are shown without their images.
        mAdapter!!.setIsShowImg(false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val item: CommentResp = mAdapter!!.data[position]
        }
    }

    /*** 显示选择购买商品规格弹框  */
    private fun showBuyDialog(buyType: Int) {
        // Login is checked before the details, so a logged-out user goes to the login screen even
        // when the detail request failed.
        if (!isLogin()) {
            onIntent(UserLoginAct::class.java)
            return
        }
        // After a failed detail request there are no specs to choose from.
        if (mDetails == null) return
        // On first use the dialog is built, shown, and then given the product info, the same
        // show-then-fill order used for the other dialogs in this class.
        if (mBuyDialog == null) {
            mBuyDialog = ShopDetailsBuyDialog(context,
                object : ShopDetailsBuyDialog.OnClick {
                    override fun click(view: View, skuId: Int, num: Long) {
                        when (view.id) {
                            // Add-to-cart posts the chosen spec and quantity here. Buy-now instead
                            // opens order submission with orderType 1 and the same pId, skuId and
                            // quantity.
                            R.id.btn_add_card -> //加入购物车
                                onAddCarAction(skuId, num)
                            R.id.btn_buy -> {
                                //立即购买
                                val args = Bundle()
                                args.putInt("orderType", 1)
                                args.putInt("pId", pId)
                                args.putLong("num", num)
                                args.putInt("skuId", skuId)
                                onIntent(OrderSubmitAct::class.java, args)
                            }
                        }
                        // The dialog is dismissed after any click it reports, whichever button it
                        // came from.
                        mBuyDialog!!.dismiss()
                    }
                })
            mBuyDialog!!.show()
            mBuyDialog!!.setProductInfo(mDetails!!)
        } else {
            mBuyDialog!!.show()
        }
        // The mode is set on every open because one dialog instance serves both the buy and
        // add-to-cart buttons.
        mBuyDialog!!.setShowType(buyType)
    }

    /*** 设置产品信息***/
    private fun setProductDetails() {
        if (mDetails == null) {
            showToast("商品信息有误")
            return
        }
        // The cart badge starts from the cart count included in the detail response.
        setCarNum(mDetails!!.car_num)
        // 设置banner
        val imgList = mDetails!!.imgarr
        // The banner list is replaced only when the response has images. Otherwise it keeps its
        // earlier contents, which are empty on a first load, and it is rebound either way.
        if (imgList.size > 0) {
            mBannerList!!.clear()
            mBannerList!!.addAll(imgList)
        }
        findViewById<XBanner>(R.id.xbanner).setBannerData(mBannerList!!)
        findViewById<RegularTextView>(R.id.text_title).text = mDetails!!.title
        findViewById<BoldTextView>(R.id.text_price).text = mDetails!!.price
        val oldPrice = mDetails!!.show_price
        // The old price shows, struck through with a ￥ prefix, only when it is positive. A
        // show_price of 0 hides the row.
        if (oldPrice > 0) {
            findViewById<View>(R.id.text_old_price).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_old_price)
                .text = "￥" + stringToFormat(oldPrice.toString())
            findViewById<MediumTextView>(R.id.text_old_price)
                .paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            findViewById<View>(R.id.text_old_price).visibility = View.GONE
        }
        findViewById<MediumTextView>(R.id.text_distance).text = mDetails!!.no_area
        // 优惠券
        val couponList = mDetails!!.coupon_list
        if (couponList.size == 0) {
            findViewById<View>(R.id.coupon_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.coupon_layout).visibility = View.VISIBLE
            // Existing chips are cleared before adding, so a repeat call does not duplicate them.
            // One inflated chip is added per coupon, showing ￥ followed by its val.
            findViewById<FlexboxLayout>(R.id.coupon_flexbox).removeAllViews()
            for (info in couponList) {
                val view: View =
                    LayoutInflater.from(context).inflate(R.layout.act_shop_details_coupon_item, null)
                    val textView : TextView = view.findViewById(R.id.text_coupon_price)
                    textView.text = "￥" +info.`val`
                    findViewById<FlexboxLayout>(R.id.coupon_flexbox).addView(view)
            }
        }

        // 加载图文详情，WebView的方式
        val html = StringUtils.getHtmlDataSetFontSize(
            mDetails!!.content, 12
        )
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
            "http://webhost.net", html, "text/html", "UTF-8",
            null
        )
    }

    /*** 设置购物车数量***/
    fun setCarNum(num: Int) {
        // A count of zero or less hides the badge. Otherwise the number is shown as text, for
        // example 3 shows "3".
        if (num <= 0) {
            findViewById<BGABadgeRelativeLayout>(R.id.car_layout).hiddenBadge()
        } else {
            findViewById<BGABadgeRelativeLayout>(R.id.car_layout).showTextBadge(num.toString())
        }
    }

    /*** 设置评论***/
    private fun setCommentInfo(commentNum: Int, commentList: List<CommentResp>) {
        // A comment count of 0 hides the whole section. Otherwise the heading shows the count in
        // brackets, and the adapter's rows are replaced with commentList.
        if (commentNum == 0) {
            findViewById<View>(R.id.comment_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.comment_layout).visibility = View.VISIBLE
            findViewById<BoldTextView>(R.id.text_comment_count)
                .text = "商品评价（" + commentNum.toString() + "）"
            mAdapter!!.setData(commentList)
        }
    }

    /*** 设置收藏信息***/
    private fun setCollectInfo() {
        // Only is_collect 1 shows the selected icon. Any other value shows the normal black icon.
        if (mDetails!!.is_collect == 1) {
            findViewById<ImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_collect_select)
        } else {
            findViewById<ImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_collect_normal_black)
        }
    }

    /*** 获取传递参数***/
    private val pId: Int
        /**
         * Returns -1 when the intent has no extras or no pId key. The detail loader treats -1 as
         * invalid.
         */
        private get() {
            val args = intent.extras ?: return -1
            return args.getInt("pId", -1)
        }

    /*** 加载商品信息***/
    private fun onLoadProductDetailsAction() {
        // With an invalid id no request is made, so its finish callback never runs and the scroll
        // content stays hidden.
        if (pId == -1) {
            showToast("商品id有误")
            return
        }
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["product_id"] = pId.toString()
        val body = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.SHOP_DETAILS_URL, body, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The response's data field is parsed into ShopResp. mDetails must be assigned
                // before the three setters run, since each of them reads it.
                val dataObj = JSONObject(response)
                val dataStr = dataObj.optString("data")
                mDetails = Gson().fromJson(dataStr, ShopResp::class.java)
                setProductDetails()
                setCommentInfo(mDetails!!.comment_num, mDetails!!.comment_list)
                setCollectInfo()
            }

            override fun onRequestError(response: String) {}
            // The finish callback runs after success or error. It reveals the content and clears
            // the loader in both cases.
            override fun onRequestFinish() {
                findViewById<View>(R.id.nestedScrollView).visibility = View.VISIBLE
                hideLoading()
            }
        })
    }

    /*** 加入购物车***/
    fun onAddCarAction(skuId: Int, num: Long) {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // The product id comes from the intent, while spec_id and num come from the choice made in
        // the buy dialog.
        map["product_id"] = pId.toString()
        map["addtype"] = "1"
        map["num"] = num.toString()
        map["spec_id"] = skuId.toString()
        val body = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.CAR_ADD_URL, body, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val rootObj = JSONObject(response)
                // The server returns the updated cart count in data.num, and that count drives the
                // badge. For example, num 5 shows "5".
                val dataObj = rootObj.optJSONObject("data")
                val carNum = dataObj.optInt("num")
                setCarNum(carNum)
            }

            override fun onRequestError(response: String) {}
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /*** 收藏返回结果***/
    override fun setCollectResult(msg: String, dataObj: JSONObject) {
        showToast(msg)
        if (mDetails!!.is_collect == 1) {
            mDetails!!.is_collect = 0
        } else {
            mDetails!!.is_collect = 1
        }
        setCollectInfo()
    }

    /*** 提示下载微信弹框***/
    fun showErrorDialog() {
        // The dialog is shown first and then filled with its title and tip text, matching the
        // other dialogs here.
        val errorDialog = TipsDialog(context)
        errorDialog.show()
        errorDialog.setTipsTitle("温馨提示")
        errorDialog.setTips("请先下载微信APP，才能分享到微信！")
    }

    /*** 分享图文弹框***/
    fun showShareDialog() {
        // Every share option shares the same product share_url, with the first banner image as the
        // thumbnail.
        val shareDialog = ShareDialog(context,
            object : ShareDialog.OnClick {
                override fun click(view: View?) {
                    val shareTitle = resources.getString(R.string.app_name)
                    val shareDesc = mDetails!!.title
                    val shareUrl = mDetails!!.share_url
                    // The share thumbnail is the first banner image; a product without images has
                    // none.
                    val shareImgUrl = mBannerList!!.getOrNull(0)?.imgurl
                    val wxShare = WXShare(context)
                    when (view?.id) {
                        // The chat option uses the app name as the title and the product title as
                        // the description. Any other option posts to moments, using the product
                        // title as the title and an empty description.
                        R.id.wechat_layout ->                             // 分享给微信群/个人
                            wxShare.shareUMengSessionAction(
                                this@ShopDetailsAct,
                                SHARE_MEDIA.WEIXIN,
                                shareTitle,
                                shareDesc,
                                shareUrl,
                                shareImgUrl
                            )
                        else -> wxShare.shareUMengSessionAction(
                            this@ShopDetailsAct,
                            SHARE_MEDIA.WEIXIN_CIRCLE,
                            shareDesc,
                            "",
                            shareUrl,
                            shareImgUrl
                        )
                    }
                }
            })
        shareDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels this screen's outstanding requests through onCancelRequest and releases the
        // share API instance obtained for this activity.
        onCancelRequest()
        UMShareAPI.get(this).release()
    }
}
