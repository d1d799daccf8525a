/*
 * Shows the user's consumption records as a paged, pull-to-refresh list with a total amount in the
 * header. loadDataListAction posts uid, token, page and a page size of 20 to the consume-record
 * URL. On success it writes total_price into the header and passes the parsed data array to
 * setList, which replaces rows on page 1 and appends them on later pages. Refresh, load-more and
 * the error path all read and change mPage. initView must run before onVisibleToUser, because the
 * latter dereferences mAdapter.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.ConsumeRecordResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment

import org.json.JSONObject

/**
 * 消费记录
 */
class UserConsumeRecordFragment : ProFragment() {
    /**
     * Current page: refresh and first display reset it to 1, load-more advances it and a failed
     * request steps it back.
     */
    var mPage = 1
    var mAdapter: ItemAdapter? = null

    override fun getRootLayoutResID(): Int  = R.layout.fragment_user_consume_record_list

    override fun initData() {}

    override fun initListener() {}

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initView() {
        setTitle("消费记录")
        initRefreshView()
        initRecyclerView()
        requireView().findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无内容"
    }

    /**
     * Fetches only while the adapter is empty, so coming back to a loaded page keeps its rows.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        if (mAdapter!!.data.size == 0) {
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Refresh starts over at page 1, so setList replaces the rows.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener { it ->
            mPage = 1
            loadDataListAction()
        }
        // The page is advanced before the request; a failed request gives it back.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener { it ->
            mPage++
            loadDataListAction()
        }
    }

    /**
     * Sets the layout manager, adapter and animator on the same RecyclerView.
     */
    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(viewGroup: ViewGroup, childView: View, position: Int) {
                val model = mAdapter!!.getItem(position)
                if (!isValidaLogin()) return
            }
        })
    }

    /**
     * Formats the total through stringToFormat on the Double's string form and puts the label and
     * ￥ sign in front of it.
     */
    fun setRecordTotalPrice(totalPrice: Double) {
        requireView().findViewById<MediumTextView>(R.id.text_total_price).text = "消费总额：${'￥'}${stringToFormat(totalPrice.toString())}"
    }

    /**
     * An empty response sets the no-more-data state; on page 1 an empty list shows the empty view
     * without clearing the old adapter rows.
     */
    fun setList(list: List<ConsumeRecordResp>) {
        if (list.size == 0) requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .finishLoadMoreWithNoMoreData()
        if (mPage == 1) {
            if (list.size == 0) {
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else mAdapter!!.addMoreData(list)
    }

    fun loadDataListAction() {
        // Page size is fixed at 20 per request; uid and token come from the base fragment.
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["page"] = mPage.toString()
        params["num"] = "20"
        onRequestAction(HttpUrls.USER_CONSUME_RECORD_URL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val obj = JSONObject(response)
                    // total_price is read on every page, so the header shows the value from the
                    // latest response.
                    val totalPrice = obj.optDouble("total_price")
                    setRecordTotalPrice(totalPrice)
                    val value = obj.optString("data")
                    // If Gson yields null, an empty list is used, and setList handles it as an
                    // empty page.
                    val list = Gson().fromJson<MutableList<ConsumeRecordResp>>(value, ConsumeRecordListTypeToken().type) ?: mutableListOf()
                    setList(list)
                }

                // A failed load-more gives its page back, so the next load-more asks for it again.
                override fun onRequestError(response: String) {
                    // Example: a load-more asks for page 3 and fails, so mPage goes back to 2 and
                    // the next load-more asks for page 3 again.
                    if (mPage > 1) mPage--
                }
                // Stops the loading dialog and both refresh indicators, whichever gesture started
                // the request.
                override fun onRequestFinish() {
                    hideLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }
            })
    }

    /**
     * Binds ConsumeRecordResp items to the record row and registers itemLayout as a clickable
     * child.
     */
    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<ConsumeRecordResp>(recyclerView, R.layout.fragment_user_consume_record_item) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: ConsumeRecordResp
        ) {
            helper.setText(R.id.tv_shop_name, model.remark)
            helper.setText(R.id.text_time, model.create_time)
            val textPrice = helper.getTextView(R.id.text_price)
            // Type 1 is shown with a plus sign and any other type with a minus; e.g. pay_price 8
            // with type 2 shows a minus sign before the formatted 8.
            if (model.type == 1) {
                // 收入
                textPrice.text = "+" + model.StringFormatToTwo(model.pay_price.toString())
            } else {
                // 支出
                textPrice.text = "-" + model.StringFormatToTwo(model.pay_price.toString())
            }
        }
    }
}
