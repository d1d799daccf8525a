/*
 * Builds the user-centre tab: it loads the signed-in user's profile and order counts from the
 * server, then shows them in a collapsing header and on badge views. Taps open other screens, and
 * most of them first pass isValidaLogin. The shared state is mUserInfo. It is set only when
 * onLoadUserInfoAction succeeds, and the settings, profile, share and customer-service handlers
 * read it. A load runs each time the tab becomes visible and on each pull-to-refresh. The content
 * stays hidden until the first load succeeds, and the loading indicator from initData is cleared
 * when that request finishes.
 */
package com.wt.gx.ui.user

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.HomeTabAct
import com.wt.gx.ui.home.act.PlayRecordListAct
import com.wt.gx.ui.shop.act.ShopCarAct
import com.wt.gx.ui.shop.act.order.OrderListAct
import com.wt.gx.ui.shop.act.order.OrderRefundAct
import com.wt.gx.ui.user.act.AddressListAct
import com.wt.gx.ui.user.act.CouponListAct
import com.wt.gx.ui.user.act.UserAct
import com.wt.gx.ui.user.act.UserCollectAct
import com.wt.gx.ui.user.act.UserFeedbackAct
import com.wt.gx.ui.user.act.UserFootmarkAct
import com.wt.gx.ui.user.act.UserSettingAct
import com.wt.gx.ui.user.act.UserSubscribeAct
import com.wt.gx.utils.dialog.KefuDialog
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.helper.SaveImageHelper
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare

import kotlinx.android.synthetic.main.tab_mine.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * Screen logic hangs off the ProFragment lifecycle hooks: getRootLayoutResID, initView,
 * initListener, initData and processLogic, plus onVisibleToUser for reloading.
 */
class MineFragment : ProFragment() {

    /**
     * Stays null until the first successful user-info response and is replaced on each later one.
     * It combines the Gson-parsed "userinfo" object with four fields copied from the enclosing
     * "data" object.
     */
    public var mUserInfo: UserInfoResp? = null

    /**
     * Write permission is needed before the customer-service QR image is saved. It is requested
     * with code 1111, and the permission callbacks below match on that code.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Reloading on every visibility change keeps the profile and order badges current when the
     * user comes back to this tab from another screen.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        onLoadUserInfoAction()
    }

    override fun getRootLayoutResID(): Int = R.layout.tab_mine

    /**
     * The toolbar is hidden, so the title bar is padded by the status-bar height to keep it below
     * the status bar. parent_layout is made visible again only in the request success callback.
     */
    override fun initView() {
        hideToolbar()
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initCollapsingToolbarLayout()
        initRefreshLayout()
        parent_layout.visibility = View.GONE
    }

    override fun initListener() {
        // Passes mUserInfo as the serializable "userInfo" extra, so the settings screen gets
        // whatever the last successful load produced.
        img_setting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }

                val mBundle = Bundle()
                mBundle.putSerializable("userInfo", mUserInfo)
                onIntent(UserSettingAct::class.java, mBundle);
            }

        })

        userinfo_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }

                // UserAct picks its content from the "showType" extra. This entry also hands over
                // the current user object.
                val mBundle = Bundle()
                mBundle.putInt("showType", 2)
                mBundle.putSerializable("userInfo", mUserInfo)
                onIntent(UserAct::class.java, mBundle);
            }
        })

        // The VIP entry opens UserAct with showType 11 and no user object.
        vip_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }

                val mBundle = Bundle()
                mBundle.putInt("showType", 11)
                onIntent(UserAct::class.java, mBundle);
            }

        })

        // Forwards to the VIP entry with callOnClick, so both views share one login check and one
        // target.
        member_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vip_layout.callOnClick()
            }
        })

        course_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }
                //购买的课程
                val mBundle = Bundle()
                mBundle.putInt("showType", 6)
                mBundle.putSerializable("userInfo", mUserInfo)
                onIntent(UserAct::class.java, mBundle);
            }
        })

        // Unlike its neighbours, this entry opens the play-record list without the login check.
        study_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //观看记录
                onIntent(PlayRecordListAct::class.java);
            }
        })

        collect_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }

                //我的收藏
                onIntent(UserCollectAct::class.java);
            }
        })

        record_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }

                //我的足迹
                onIntent(UserFootmarkAct::class.java);
            }
        })

        // Checks login, then checks whether the WX app is installed. If it is missing, a tips
        // dialog explains this; otherwise the share dialog opens with the loaded share_url.
        // showUserInfo hides this icon whenever share_url is empty.
        img_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }

                if (!WXPayUtils.isWxAppInstalled(getContext())) {
                    showErrorDialog()
                } else {
                    showShareDialog(mUserInfo!!.share_url)
                }
            }
        })

        // The five order entries pass types 0 to 4 to onIntentOrder, which does the login check
        // itself.
        text_all_order.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onIntentOrder(0)
            }
        })

        order_dfk_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onIntentOrder(1)
            }

        })

        order_dfh_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onIntentOrder(2)
            }

        })

        order_dsh_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onIntentOrder(3)
            }

        })

        order_dpj_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onIntentOrder(4)
            }

        })

        order_tk_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isValidaLogin()) {
                    return
                }

                //退换货
                onIntent(OrderRefundAct::class.java)
            }

        })

        car_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //购物车
                if (!isValidaLogin()) {
                    return
                }

                onIntent(ShopCarAct::class.java)
            }

        })

        consume_record_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //消费记录
                if (!isValidaLogin()) {
                    return
                }

                val mBundle = Bundle()
                mBundle.putInt("showType", 8)
                onIntent(UserAct::class.java, mBundle);
            }

        })

        subscribe_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //我的预约
                if (!isValidaLogin()) {
                    return
                }

                onIntent(UserSubscribeAct::class.java);

            }

        })


        // Opened for result with request code 7777. onActivityResult reacts to this code paired
        // with result code 6666 by switching the home tab.
        coupon_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //我的优惠券
                if (!isValidaLogin()) {
                    return
                }

                val mBundle = Bundle()
                mBundle.putInt("showType", 5)
                onIntentForResult(UserAct::class.java, mBundle, 7777);

            }

        })

        coupon_center_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //优惠券中心
                if (!isValidaLogin()) {
                    return
                }

                onIntent(CouponListAct::class.java);
            }

        })


        address_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //我的地址
                if (!isValidaLogin()) {
                    return
                }

                onIntent(AddressListAct::class.java);
            }

        })

        feedback_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //意见反馈
                if (!isValidaLogin()) {
                    return
                }

                onIntent(UserFeedbackAct::class.java);
            }

        })

        // No login check here. showKeFuDialog reads kefu_ewm from mUserInfo, so it relies on a
        // completed load.
        kefu_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showKeFuDialog()
            }
        })

    }

    /**
     * The loading indicator shown here is hidden in onRequestFinish of the user-info request
     * started by onVisibleToUser.
     */
    override fun initData() {
        showLoading("")
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }


    /**
     * 设置顶部标题
     */
    private fun initCollapsingToolbarLayout() {
        // A zero scrim duration makes the white scrim switch instantly. verticalOffset is 0 when
        // the bar is fully expanded and becomes more negative as it collapses. For example, with
        // totalScrollRange 300 an offset of -300 gives abs 300 >= 300, so the scrim turns white
        // and the dark title style is used. An offset of -120 keeps the scrim clear and the white
        // style.
        collapsing_toolbar.setScrimAnimationDuration(0)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                if (verticalOffset == 0) {
                    collapsing_toolbar.setContentScrim(null);
                    setToolBarOpenStatus()
                } else {
                    val absOffset = Math.abs(verticalOffset)
                    if (absOffset >= appBarLayout!!.totalScrollRange) {
                        collapsing_toolbar.setContentScrimColor(Color.parseColor("#ffffff"))
                        setToolBarCloseStatus()
                    } else {
                        collapsing_toolbar.setContentScrim(null);
                        setToolBarOpenStatus()
                    }
                }
            }
        })
    }

    /**
     * The white title and white settings icon are meant for the expanded header.
     * setToolBarCloseStatus switches both to black to match the white scrim once the bar is fully
     * collapsed.
     */
    public fun setToolBarOpenStatus() {
        text_title_bar.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        img_setting.setImageResource(R.mipmap.pic_user_setting_white_icon)
    }

    public fun setToolBarCloseStatus() {
        text_title_bar.setTextColor(ContextCompat.getColor(context!!, R.color.black))
        img_setting.setImageResource(R.mipmap.pic_user_setting_black_icon)
    }

    /**
     * Loading more is disabled because the page has no list to extend. A pull reloads the profile,
     * and finishRefresh in onRequestFinish stops the spinner.
     */
    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                onLoadUserInfoAction()
            }
        })
    }

    /**
     * 显示会员信息
     */
    private fun showUserInfo(userinfo: UserInfoResp?) {
        // A null response only shows an error toast and leaves every view as it was.
        if (userinfo == null) {
            showToast("会员信息有误")
            return
        }


        setNickName(userinfo.username)
        setUserHeader(userinfo.head_icon)
        setUserType(userinfo.user_type)
        setKefuMobile(userinfo.kefu_mobile)
        ImageUtil.getInstance().loadImage(getContext(), img_header, userinfo.head_icon)
        text_username.text = userinfo.username

        // user_type 1 shows the "become VIP" prompt; any other value, including 0, shows the plain
        // VIP label.
        if (userinfo.user_type == 1) {
            text_user_type.text = "成为VIP"
        } else {
            text_user_type.text = "VIP"
        }

        if (userinfo.share_url.isEmpty()) {
            img_share.visibility = View.GONE
        } else {
            img_share.visibility = View.VISIBLE
        }
    }

    /**
     * 设置订单数量显示
     */
    private fun setOrderNum(orderCount: String) {
        // The argument is the whole "data" object as a JSON string, with the counts at its top
        // level. optInt returns 0 when a key is missing or not numeric, so that badge is hidden.
        // For example, {"dzf_count":3} gives the dfk badge "3" and hides the other four. Note the
        // key-to-view pairing: dzf_count feeds dfk_layout and shsp_count feeds tk_layout.
        val mJSONObject = JSONObject(orderCount)

        val dzf_count = mJSONObject.optInt("dzf_count")
        if (dzf_count <= 0) {
            dfk_layout.hiddenBadge()
        } else {
            dfk_layout
                .showTextBadge(dzf_count.toString())
        }

        val dfh_count = mJSONObject.optInt("dfh_count")
        if (dfh_count <= 0) {
            dfh_layout.hiddenBadge()
        } else {
            dfh_layout
                .showTextBadge(dfh_count.toString())
        }

        val dsh_count = mJSONObject.optInt("dsh_count")
        if (dsh_count <= 0) {
            dsh_layout.hiddenBadge()
        } else {
            dsh_layout
                .showTextBadge(dsh_count.toString())
        }

        val dpj_count = mJSONObject.optInt("dpj_count")
        if (dpj_count <= 0) {
            dpj_layout.hiddenBadge()
        } else {
            dpj_layout
                .showTextBadge(dpj_count.toString())
        }

        val shsp_count = mJSONObject.optInt("shsp_count")
        if (shsp_count <= 0) {
            tk_layout.hiddenBadge()
        } else {
            tk_layout
                .showTextBadge(shsp_count.toString())
        }

    }

    fun showKeFuDialog() {
        val mKefuDialog = KefuDialog(getContext(), object : KefuDialog.OnClick {
            override fun click(v: View) {
                // Without the storage permission, it requests the permission with code 1111. The
                // save then happens in onPermissionsGranted, or a toast appears in
                // onPermissionsDenied. With the permission already granted, it saves at once.
                if (!hasPermissions(*permissionsGroups)) {
                    EasyPermissions.requestPermissions(
                        this@MineFragment,
                        "申请打开图片写入权限",
                        1111,
                        *permissionsGroups
                    )
                } else {
                    //保存二维码

                    val saveImageHelper = SaveImageHelper(getContext())
                    saveImageHelper.savePic(mUserInfo!!.kefu_ewm)
                }
            }

        })
        mKefuDialog.show()
        // The QR image URL is set after show(), and it comes from the last loaded mUserInfo.
        mKefuDialog.setKefuEwmUrl(mUserInfo!!.kefu_ewm)
    }

    /**
     * 显示分享不成功
     */
    fun showErrorDialog() {
        val mTipsDialog = TipsDialog(getContext())
        mTipsDialog.show()
        mTipsDialog.setTipsTitle("温馨提示")
        mTipsDialog.setTips("请先下载微信APP，才能分享到微信！")
    }

    /**
     * 分享弹窗
     */
    fun showShareDialog(shareUrl: String) {
        val mShareDialog = ShareDialog(getContext(), object : ShareDialog.OnClick {
            override fun click(v: View?) {
                // Both share targets build the 150x150 thumbnail from the bundled icon, but only
                // the session share uses it.
                val title = resources.getString(R.string.app_name)
                val description = "邀你一起推开神秘学的大门"


                val mWeiXinShareImgBitmap = BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.pic_coupon_share_icon
                )

                // 压缩图片尺寸
                val mWeiXinShareThumbBitmap =
                    Bitmap.createScaledBitmap(mWeiXinShareImgBitmap, 150, 150, true)
                mWeiXinShareImgBitmap.recycle()
                val mWXShare = WXShare(getContext())
                // The wechat_layout view shares to a chat with the app name, a fixed description
                // and the thumbnail. Any other clicked view shares to the timeline with a fixed
                // title, an empty description and no thumbnail.
                if (v!!.id == R.id.wechat_layout) {
                    mWXShare.shareWXSessionAction(
                        title,
                        description,
                        shareUrl,
                        mWeiXinShareThumbBitmap
                    )
                } else {
                    mWXShare.shareWXTimelineAction(
                        "让你的人生迅速开挂",
                        "",
                        shareUrl,
                        null
                    )
                }
            }
        })
        mShareDialog.show()
    }


    /**
     * Only request code 1111, the QR save, produces a toast; other codes are handled by super
     * alone.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
        if (requestCode == 1111) {
            showToast("二维码保存失败，请同意图片保存权限")
        }

    }

    /**
     * Runs the same save path the dialog uses when the permission is already held, so a grant
     * finishes the save that was first requested.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == 1111) {
            //保存二维码

            val saveImageHelper = SaveImageHelper(getContext())
            saveImageHelper.savePic(mUserInfo!!.kefu_ewm)
        }
    }


    /**
     * 加载用户信息
     */
    private fun onLoadUserInfoAction() {
        // The request body carries only uid and token. On success, "data" holds a nested
        // "userinfo" JSON string plus top-level customer-service, cancel, QR and share fields.
        // Those top-level fields are copied onto the parsed object before it is shown, and the
        // same "data" also supplies the order counts. The error callback does nothing, so a failed
        // reload leaves the previous state on screen.
        val map = HashMap<String, String>()
        map.put("uid", getUId().toString())
        map.put("token", getToken())
        onRequestAction(
            HttpUrls.USER_INFO_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val result = JSONObject(response)
                    val data = result.optJSONObject("data")
                    parent_layout.visibility =
                        View.VISIBLE
                    mUserInfo =
                        Gson().fromJson(data.optString("userinfo"), UserInfoResp::class.java)
                    mUserInfo!!.kefu_mobile = data.optString("kefu_mobile")
                    mUserInfo!!.cancel_user = data.optInt("cancel_user")
                    mUserInfo!!.kefu_ewm = data.optString("kefu_ewm")
                    mUserInfo!!.share_url = data.optString("share_url")
                    showUserInfo(mUserInfo)
                    setOrderNum(data.toString())
                }

                // Clears the loading indicator from initData and stops any pull-to-refresh
                // spinner.
                override fun onRequestFinish() {
                    hideLoading()

                    refreshLayout.finishRefresh()
                }

                override fun onRequestError(response: String?) {

                }
            })
    }


    /**
     * Handles only the coupon screen's request 7777 when it returns result 6666. It reads
     * "showTab" from the extras, which is 1-based, and moves the host HomeTabAct to showTab - 1;
     * for example, showTab 2 selects index 1. This cast assumes the fragment sits in HomeTabAct.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7777 && resultCode == 6666) {
            val mBundle = data!!.extras;
            val showTab = mBundle!!.getInt("showTab")
            (context as HomeTabAct).setCurrentItemIndex(showTab - 1)
        }
    }

    /**
     * 进入订单列表
     */
    fun onIntentOrder(orderType: Int) {
        if (!isValidaLogin()) {
            return
        }

        val mBundle = Bundle()
        mBundle.putInt("orderType", orderType)
        onIntentForResult(OrderListAct::class.java, mBundle, 8888)
    }


}
