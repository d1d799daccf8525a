/*
 * Shows a screen for buying VIP time and takes the user from a price choice to a payment request.
 * initData calls loadDataAction, which fills the user header and a horizontal list of price
 * records. Tapping a record or a payment row changes mSelectItem or mPayType. The pay button
 * checks both and then calls onSubmitOrderAction to create an order. A zero or negative price
 * opens the result screen directly; otherwise onOrderPayAction gets payment data and passes it to
 * PayUtils, with PayContact holding the order id for later screens.
 */
package com.wt.gx.ui.user.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.OrderPrepayResp
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProBean
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.PayContact
import com.wt.gx.utils.pay.PayUtils
import com.wt.gx.utils.pay.alipay.AliPayResult
import com.wt.gx.utils.pay.alipay.IAliPayCallback
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.recyclerview.HorizontalItemDecoration
import com.wt.gx.wxapi.WXPayEntryActivity

import org.json.JSONObject

/**
 * Screen state is the adapter, the chosen price record and the chosen payment type, which is also
 * sent to the server as pay_type.
 */
class UserMemberSubmitAct : ProAct() {

    /**
     * Created in initRecyclerView. setList and the item listener use it with !!, so they must not
     * run before initView.
     */
    var mAdapter: ItemAdapter? = null
    /**
     * Null until an item is tapped. setList matches it by id against a reloaded list, so a choice
     * survives pull-to-refresh.
     */
    var mSelectItem: MemberRecord? = null
    // 0 = none selected, 1 = Alipay, 2 = WeChat
    var mPayType = 0

    override fun getLayoutId(): Int {
        return R.layout.act_member_open_submit
    }

    /**
     * The content stays hidden until loadDataAction succeeds and makes parent_layout visible
     * again.
     */
    override fun initView() {
        setTitle("开通VIP")
        initRefreshView()
        initRecyclerView()
        findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.GONE
    }

    /**
     * The pay button checks in a fixed order: duration first, then payment type, then WeChat
     * installation (only for type 2). Only then is the order created.
     */
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.wx_layout).setOnClickListener {
            mPayType = 2
            setPayType()
        }
        findViewById<RelativeLayout>(R.id.zfb_layout).setOnClickListener {
            mPayType = 1
            setPayType()
        }
        findViewById<MediumTextView>(R.id.text_pay).setOnClickListener {
            if (mSelectItem == null) {
                showToast("请选择需要购买的时长")
            } else if (mPayType == 0) {
                showToast("请选择支付方式")
            } else {
                if (mPayType == 2) {
                    val isAppInstalled: Boolean = WXPayUtils.isWxAppInstalled(context)
                    HHLog.w("是否安装微信：$isAppInstalled")
                    if (!isAppInstalled) {
                        showErrorDialog()
                        // Stops here without creating an order; only the tips dialog is shown.
                        return@setOnClickListener
                    }
                }
                onSubmitOrderAction()
            }
        }
    }

    /**
     * The loading shown here is hidden in loadDataAction's onRequestFinish, on success or error.
     */
    override fun initData() {
        showLoading("")
        loadDataAction()
    }

    private fun initRefreshView() {
        // Load-more is off because the list arrives in a single response. Pull-to-refresh repeats
        // the whole load, and onRequestFinish ends the refresh.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    loadDataAction()
                }
            })
    }

    private fun initRecyclerView() {
        val decoration = HorizontalItemDecoration(20)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(decoration)
        var manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        mAdapter = ItemAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // ItemAdapter registers only itemLayout for child clicks. mSelectItem is set from the
        // position before the id check.
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(group: ViewGroup?, view: View?, position: Int) {
                mSelectItem = mAdapter!!.getData().get(position)
                if (view!!.id == R.id.itemLayout) {
                    // Keeps a single selection by comparing ids. For example, tapping id 3 in
                    // records with ids 1, 3 and 5 leaves only 3 flagged. The full redraw then
                    // recolours every cell.
                    for (item in mAdapter!!.data) {
                        if (mSelectItem!!.id == item.id) {
                            item.isSelect = true
                        } else {
                            item.isSelect = false
                        }
                    }
                    mAdapter!!.notifyDataSetChanged()
                    setPayPrice()
                }
            }
        })
    }

    /**
     * user_type 1 shows the join prompt. Any other value shows valid_time followed by the expiry
     * notice.
     */
    fun setMemberInfo(info: UserInfoResp) {
        ImageUtil.getInstance().loadImage(
            context, findViewById<BGAImageView>(R.id.img_header),
            info.head_icon
        )
        findViewById<BoldTextView>(R.id.text_username).text = info.username
        if (info.user_type == 1) {
            findViewById<MediumTextView>(R.id.text_end_time).text = "开通VIP，享更多会员权益！"
        } else {
            findViewById<MediumTextView>(R.id.text_end_time).text =
                info.valid_time + "到期，购买后有效期顺延"
        }
    }

    /**
     * Records parsed again by Gson start with isSelect false, so the earlier choice is marked
     * again by id. The loop stops at the first match, so with duplicate ids only the first is
     * flagged.
     */
    fun setList(list: List<MemberRecord>) {
        if (mSelectItem != null) {
            for (item in list) {
                if (mSelectItem!!.id == item.id) {
                    item.isSelect = true
                    break
                }
            }
        }
        mAdapter!!.setData(list)
        setPayPrice()
    }

    /**
     * Clears both check icons, then sets the one for mPayType. A value of 0 leaves both unchecked.
     */
    private fun setPayType() {
        findViewById<ImageView>(R.id.img_choose_wx).setImageResource(R.mipmap.pic_check_normal)
        findViewById<ImageView>(R.id.img_choose_zfb).setImageResource(R.mipmap.pic_check_normal)
        if (mPayType == 1) {
            findViewById<ImageView>(R.id.img_choose_zfb).setImageResource(R.mipmap.pic_check_select)
        } else if (mPayType == 2) {
            findViewById<ImageView>(R.id.img_choose_wx).setImageResource(R.mipmap.pic_check_select)
        }
    }

    /**
     * With nothing chosen, the string "0.0" goes through the same formatter, so the price label
     * always has the ￥ prefix and formatted text.
     */
    fun setPayPrice() {
        if (mSelectItem == null) {
            findViewById<BoldTextView>(R.id.text_price).text = "￥" + stringToFormat("0.0")
        } else {
            findViewById<BoldTextView>(R.id.text_price).text =
                "￥" + stringToFormat(mSelectItem!!.price.toString())
        }
    }

    /**
     * The title and text are set after show() on the same dialog instance.
     */
    fun showErrorDialog() {
        val dialog = TipsDialog(context)
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能使用微信支付")
    }

    /**
     * Sends uid and token. The response's data object carries userinfo and vip_price as JSON
     * strings, and each is parsed separately with Gson.
     */
    fun loadDataAction() {
        var params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        onRequestAction(HttpUrls.USER_MEMBER_OPEN_INFO_URL,
            HttpUrls.getRequestBody(params), object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    var jObject = JSONObject(response)
                    var dataBody = jObject.optJSONObject("data")
                    findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.VISIBLE
                    var userInfo = Gson().fromJson(
                        dataBody.optString("userinfo"),
                        UserInfoResp::class.java
                    )
                    setMemberInfo(userInfo)
                    // A TypeToken is needed so that Gson builds MemberRecord objects for the
                    // generic list instead of plain maps.
                    var typeToken = object : TypeToken<List<MemberRecord>>() {}.type
                    var list: ArrayList<MemberRecord>? = Gson().fromJson(
                        dataBody.optString("vip_price"),
                        typeToken
                    )
                    // A missing or null vip_price gives an empty list. setList then clears the
                    // adapter instead of failing.
                    list = list ?: ArrayList()
                    setList(list)
                }

                // Errors add nothing here; onRequestFinish still clears the loading and refresh
                // state.
                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                }

            })
    }

    /**
     * The loading shown here is hidden only in the zero-price branch or in onOrderPayAction's
     * finish callback. price_id is the chosen record's id, and the button check guarantees a
     * choice exists.
     */
    fun onSubmitOrderAction() {
        showLoading("")
        var params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["price_id"] = mSelectItem!!.id.toString()
        onRequestAction(HttpUrls.USER_MEMBER_SUBMIT_ORDER_URL,
            HttpUrls.getRequestBody(params), object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    var json = JSONObject(response).getString("data")
                    var orderInfo = Gson().fromJson(json, OrderPrepayResp::class.java) as OrderPrepayResp?
                    if (orderInfo == null) {
                        showToast("订单信息有误")
                        return
                    }
                    // A pay_price of 0 skips the payment step. The order id and ORDER_TYPE 4 are
                    // stored, and the result screen opens with payType 1 and payStatus 1, the same
                    // values used after an Alipay success. This screen then closes.
                    if (orderInfo.pay_price <= 0) {
                        hideLoading()
                        PayContact.ORDER_ID = orderInfo.order_id
                        PayContact.ORDER_TYPE = 4
                        val bundle = Bundle()
                        bundle.putInt("payType", 1)
                        bundle.putInt("payStatus", 1)
                        onIntent(WXPayEntryActivity::class.java, bundle)
                        finish()
                    } else {
                        val orderNumber = orderInfo.order_number
                        val orderId = orderInfo.order_id
                        // The order number, not the id, goes to the payment request; the id is
                        // kept for PayContact.
                        onOrderPayAction(orderId, orderNumber)
                    }
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                }

            })
    }


    /**
     * Sends the order number, mPayType as pay_type (1 or 2) and screen_type "2". The order id is
     * stored in PayContact before the payment data is handed over.
     */
    private fun onOrderPayAction(orderId: Int, orderNumber: String) {
        var params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_number"] = orderNumber
        params["pay_type"] = mPayType.toString()
        params["screen_type"] = "2"
        onRequestAction(HttpUrls.USER_MEMBER_ORDER_PAY_URL,
            HttpUrls.getRequestBody(params), object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    PayContact.ORDER_ID = orderId
                    var payResult = JSONObject(response).optString("data")
                    // The data string and mPayType go to PayUtils.onPayAction along with type 4.
                    // Only the Alipay callback is handled here: success opens the result screen
                    // and closes this one, failure shows the result memo as a toast.
                    PayUtils(this@UserMemberSubmitAct, 4, object :
                        IAliPayCallback {
                        override fun aliPaySuccess() {
                            val bundle = Bundle()
                            bundle.putInt("payType", 1)
                            bundle.putInt("payStatus", 1)
                            onIntent(WXPayEntryActivity::class.java, bundle)
                            finish()
                        }

                        override fun aliPayFail(result: AliPayResult) {
                            showToast(result.getMemo())
                        }

                    }).onPayAction(mPayType, payResult)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    /**
     * One purchasable duration. id links a selection across reloads, price feeds both labels, and
     * isSelect defaults to false and is set by this screen.
     */
    class MemberRecord : ProBean() {
        var id = 0
        var price = 0.00
        var month = ""
        var isSelect = false
    }

    /**
     * Horizontal list adapter for MemberRecord cells. A whole-cell click is reported through
     * itemLayout.
     */
    class ItemAdapter : BGARecyclerViewAdapter<MemberRecord> {
        constructor(recyclerView: RecyclerView?) :
                super(recyclerView, R.layout.act_member_open_submit_item)

        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.itemLayout)
        }

        /**
         * Each bind sets the price, duration and colours from isSelect. Both branches set every
         * colour, so recycled views don't keep an earlier cell's highlight.
         */
        override fun fillData(
            helper: BGAViewHolderHelper?,
            position: Int,
            model: MemberRecord?
        ) {
            var text_price = helper!!.getTextView(R.id.text_price)
            // Price text goes through the record's own StringFormatToTwo.
            text_price.text = model!!.StringFormatToTwo(model.price.toString())
            var text_month = helper!!.getTextView(R.id.text_month)
            text_month.text = model.month
            var text_price_tag = helper!!.getTextView(R.id.text_price_tag)
            var layout = helper!!.getView(R.id.itemLayout) as LinearLayout
            if (model.isSelect) {
                layout.setBackgroundColor(Color.parseColor("#B47E26"))
                text_price.setTextColor(Color.parseColor("#FFFFFF"))
                text_price_tag.setTextColor(Color.parseColor("#FFFFFF"))
                text_month.setTextColor(Color.parseColor("#FFFFFF"))
            } else {
                layout.setBackgroundColor(Color.parseColor("#FFFFFF"))
                text_price.setTextColor(Color.parseColor("#000000"))
                text_price_tag.setTextColor(Color.parseColor("#000000"))
                text_month.setTextColor(Color.parseColor("#999999"))
            }
        }

    }


}
