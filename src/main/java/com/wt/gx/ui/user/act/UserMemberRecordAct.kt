/*
 * Shows a user's membership purchase records, loaded 20 per page, and lets each row start or view
 * a refund. initData, pull-to-refresh and any refund-screen result set mPage to 1, while load-more
 * raises it. loadDataListAction sends uid, token, page and num, parses the reply's "data" array
 * into MemberRecord objects, and passes them to setList, which replaces the list on page 1 or
 * appends otherwise. mPage is shared by the request, the error callback and setList, so it must be
 * set before each load starts.
 */
package com.wt.gx.ui.user.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProBean

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

/**
 * 开通记录
 */
class UserMemberRecordAct : ProAct() {

    /**
     * Created in initRecyclerView during initView; the later !! uses rely on that order.
     */
    var mAdapter: ItemAdapter? = null
    /**
     * Page number sent by the next request; setList also reads it to choose between replacing and
     * appending rows.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("开通记录")
        initRefreshView()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadDataListAction()
    }

    override fun initListener() {
    }

    private fun initRefreshView() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            loadDataListAction()
        }
        // The page is raised before the request, so a page-3 load sends page=3; onRequestError
        // lowers it again if that load fails.
        smartRefreshLayout.setOnLoadMoreListener {
            mPage++
            loadDataListAction()
        }
    }

    private fun initRecyclerView() {
        base_empty_text.text = "暂无内容"
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Both itemLayout and text_type report child clicks, but only text_type is matched below,
        // so a tap elsewhere on the row does nothing.
        mAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val item = mAdapter!!.data[position]
            // When the login check fails, the handler returns before any screen is opened.
            if (!isValidaLogin()) return@setOnItemChildClickListener
            when (childView.id) {
                R.id.text_type -> {
                    when (item.refund_status) {
                        // Status 0 means no refund exists yet, so the refund application opens
                        // with type 3, the paid price as text and this record's id.
                        0 -> {
                            val bundle = Bundle()
                            bundle.putInt("refundType", 3)
                            bundle.putString("refundPrice", item.pay_price.toString())
                            bundle.putInt("refundApplyId", item.id)
                            onIntentForResult(UserRefundApplyAct::class.java, bundle, 8888)
                        }
                        // Statuses 1 to 4 already have a refund, so its details screen opens using
                        // refund_id; an empty id shows a toast instead.
                        1, 2, 3, 4 -> {
                            if (item.refund_id.isEmpty()) {
                                showToast("退款信息有误！")
                                return@setOnItemChildClickListener
                            }
                            val bundle = Bundle()
                            bundle.putInt("orderId", item.refund_id.toInt())
                            onIntentForResult(UserRefundDetailsAct::class.java, bundle, 8888)
                        }
                    }
                }
            }
        }
    }


    class ItemAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<MemberRecord>(recyclerView, R.layout.item_member_open_record) {
        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.text_type)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: MemberRecord?) {
            helper!!.setText(R.id.text_pay_time, model!!.pay_time)
            helper.setText(R.id.text_package, model.title)
            helper.setText(R.id.text_money, "￥" + model.StringFormatToTwo(model.pay_price.toString()))
            helper.setText(R.id.text_end_time, model.valid_time)
            helper.getTextView(R.id.text_type).apply {
                // The status picks the label, text colour and frame drawable, and matches the
                // cases handled by the click listener above.
                when (model.refund_status) {
                    0 -> {
                        text = "申请退款"
                        setTextColor(Color.parseColor("#000000"))
                        setBackgroundResource(R.drawable.base_radius_frame_black_5)
                    }
                    1 -> {
                        text = "退款中"
                        setTextColor(Color.parseColor("#DE3B3B"))
                        setBackgroundResource(R.drawable.base_radius_frame_red_5)
                    }
                    2 -> {
                        text = "退款成功"
                        setTextColor(Color.parseColor("#999999"))
                        setBackgroundResource(R.drawable.base_radius_frame_dcdcdc_5)
                    }
                    3 -> {
                        text = "拒绝退款"
                        setTextColor(Color.parseColor("#000000"))
                        setBackgroundResource(R.drawable.base_radius_frame_black_5)
                    }
                    4 -> {
                        text = "已撤销"
                        setTextColor(Color.parseColor("#000000"))
                        setBackgroundResource(R.drawable.base_radius_frame_black_5)
                    }
                }
            }
        }
    }

    fun setList(list: List<MemberRecord>) {
        // An empty page ends load-more, including on page 1, where the empty layout is also shown
        // below.
        if (list.size == 0) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            if (list.size == 0) {
                base_empty_layout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                // Page 1 replaces the adapter's data, so a refresh drops the rows loaded before
                // it.
                mAdapter!!.data = list
            }
        } else {
            // Later pages are appended after the rows already shown.
            mAdapter!!.addMoreData(list)
        }
    }

    /**
     * Gson fills these fields by matching the JSON keys to the field names, so renaming a field
     * stops that key from being read.
     */
    class MemberRecord : ProBean() {
        var id = 0
        var pay_price = 0.0
        var refund_status = 0
        var pay_time = ""
        var valid_time = ""
        var title = ""
        var refund_id = ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both refund screens are started with 8888, so returning from either one reloads from
        // page 1 whatever the result code.
        if (requestCode == 8888) {
            mPage = 1
            loadDataListAction()
        }
    }

    fun loadDataListAction() {
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["page"] = mPage.toString()
        params["num"] = "20"
        onRequestAction(HttpUrls.USER_MEMBER_OPEN_LIST_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                // A failed load-more gives its page back, so the next load-more asks for it again.
                override fun onRequestError(response: String) {
                    if (mPage > 1) mPage--
                }
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)
                    // optString gives an empty string when "data" is missing; Gson returns null
                    // for empty input, and the elvis operator turns that null into an empty list,
                    // so setList treats the reply as having no rows.
                    val data = json.optString("data")
                    val list = Gson().fromJson<MutableList<MemberRecord>>(
                        data,
                        object : TypeToken<List<MemberRecord>>() {}.type
                    ) ?: mutableListOf()
                    setList(list)
                }

                // Runs after success or error, so the loading dialog and whichever refresh or
                // load-more indicator is active are always stopped.
                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMore()
                }
            })
    }
}
