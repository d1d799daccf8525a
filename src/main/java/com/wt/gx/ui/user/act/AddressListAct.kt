/*
 * Shows the user's delivery addresses as a paged list, loaded 20 at a time, with pull-to-refresh
 * and load-more. It runs in one of two modes: intent extras switch it from managing addresses to
 * choosing one, which it returns to the caller. Adding and editing open AddressSettingAct with
 * request code 8888, and every return with that code reloads from page 1. Deleting asks for
 * confirmation, removes the row locally, then reloads. mPage is shared by refresh, load-more,
 * reloads and error rollback, and decides whether a loaded page replaces or extends the adapter
 * data.
 */
package com.wt.gx.ui.user.act

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.AddressResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.user.adapter.UserAddressAdapter
import com.wt.gx.utils.dialog.TipsDialogLabel

import kotlinx.android.synthetic.main.act_user_address.*

import org.json.JSONObject

/**
 *  收货地址管理
 */
class AddressListAct : ProAct() {

    var mPage = 1//分页

    /**
     * Created in initView; the network callbacks use it with !!, so initView must run before any
     * load.
     */
    var mAdapter: UserAddressAdapter? = null

    /**
     * Written when a delete icon is tapped and read only in the delete success callback. A later
     * tap before that reply overwrites it.
     */
    var mDelPosition: Int = -1//删除角标


    override fun getLayoutId(): Int {
        return R.layout.act_user_address
    }

    override fun initView() {
        // Choose mode is any launch with extras; see getSelectAddressId.
        if (getSelectAddressId() == -1) {
            setTitle("收货地址")
        } else {
            setTitle("选择收货地址")
        }
        showRightLabel(R.mipmap.pic_title_icon2)
        initRefreshView()
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = UserAddressAdapter(recyclerView)
        if (getSelectAddressId() != -1) {
            mAdapter!!.isChooseAddress(true)
        }
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val item: AddressResp = mAdapter!!.data[position]
            when (childView.id) {
                R.id.img_edit -> {
                    // In choose mode the edit icon does nothing, so addresses are only picked
                    // there, never edited.
                    if (getSelectAddressId() != -1) {
                        return@setOnItemChildClickListener
                    }
                    val bundle = Bundle()
                    bundle.putSerializable("address", item)
                    onIntentForResult(AddressSettingAct::class.java, bundle, 8888)
                }
                R.id.del_layout -> {
                    // The position is kept because deletion finishes later, in an asynchronous
                    // callback.
                    mDelPosition = position
                    val dialog = TipsDialogLabel(getContext(), object : TipsDialogLabel.OnClick {
                        override fun click(view: View?) {
                            // Only the confirm button deletes; item.id was captured when the row
                            // was tapped.
                            if (view!!.id == R.id.tv_confirm) {
                                deleteAddressAction(item.id)
                            }
                        }
                    })
                    dialog.show()
                    dialog.setTips("确定删除该地址吗？")
                }
                R.id.itemLayout -> {
                    if (getSelectAddressId() == -1) {
                        return@setOnItemChildClickListener
                    }
                    // Choose mode implies extras exist, so !! holds here. The caller's own extras
                    // are sent back with the picked address added, under result code 8888.
                    val extras: Bundle = intent.extras!!
                    extras.putSerializable("address", item)
                    intent.putExtras(extras)
                    setResult(8888, intent)
                    finish()
                }
            }

        }
    }

    override fun initListener() {
        btn_add.setOnClickListener {
            onIntentForResult(AddressSettingAct::class.java, null, 8888)
        }
    }

    override fun initData() {
        onLoadAddressAction()
    }


    private fun initRefreshView() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadAddressAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError steps it back if the load
            // fails.
            mPage++
            onLoadAddressAction()
        }
    }

    /**
     * 选择地址时传入的地址id，未传参数时为-1
     */
    private fun getSelectAddressId(): Int {
        val extras = intent.extras
        if (extras == null) {
            return -1
        }
        // Extras without an "id" give 0, which still counts as choose mode, though no row will
        // match.
        return extras.getInt("id", 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every return from AddressSettingAct with this request code reloads the list from page 1,
        // whatever the result code.
        if (requestCode == 8888) {
            mPage = 1
            onLoadAddressAction()
        }
    }

    /**
     * 地址列表
     */
    private fun onLoadAddressAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        // Load-more stops only when a page comes back empty; a short page such as 7 rows still
        // allows another request.
        map["num"] = "20"
        onRequestAction(HttpUrls.ADDRESS_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val jsonData = jsonObject.getString("data")
                // Gson can return null, for example when data is JSON null, so null becomes an
                // empty list.
                var data: List<AddressResp>? = Gson().fromJson(jsonData, object : TypeToken<List<AddressResp>>() {}.type)
                if (data == null) {
                    data = ArrayList()
                }
                if (data.size == 0) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }
                // Exactly the rows whose id equals the passed id are marked. For example, with id
                // 5 only address 5 gets isSelect true and every other row is cleared.
                if (getSelectAddressId() != -1) {
                    for (item in data) {
                        item.isSelect = false
                        if (item.id == getSelectAddressId()) {
                            item.isSelect = true
                        }
                    }
                }

                // Page 1, whether from refresh, a result or a delete, replaces the data; later
                // pages append.
                if (mPage == 1) {
                    mAdapter!!.setData(data)
                } else {
                    mAdapter!!.addMoreData(data)
                }
                // The empty view follows the whole adapter list, so an empty later page keeps
                // earlier rows visible.
                if (mAdapter!!.data.size == 0) {
                    address_empty_layout.visibility = View.VISIBLE
                } else {
                    address_empty_layout.visibility = View.GONE
                }


            }

            // Both the refresh and the load-more indicators are stopped, since either one may have
            // started this request.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }
        })
    }

    /**
     * 删除地址
     */
    private fun deleteAddressAction(addressId: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["address_id"] = addressId.toString()
        onRequestAction(HttpUrls.ADDRESS_DEL_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The row is removed at once, then the list is reloaded from page 1 on the server.
                mAdapter!!.removeItem(mDelPosition)
                mPage = 1
                onLoadAddressAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            // A failed delete leaves the list and mDelPosition unchanged.
            override fun onRequestError(response: String) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
