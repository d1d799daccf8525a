/*
 * Shows the user's shopping cart as a list, with a footer that totals the selected items and
 * offers buy, collect and delete actions. Every cart load goes through onLoadCarAction, which
 * resets the editing flag and then fetches up to 100 items; setProductList replaces the adapter
 * data with the result. Selection is kept in each ShopCarBean's isSelect flag, and isSelectAll
 * runs after each selection, quantity or mode change to recompute the total and the select-all
 * icon. Quantity changes, deletions and collecting each post to the server, and deletions and
 * collecting reload the whole cart on success. Returning from order submission or product details
 * also reloads it.
 */
package com.wt.gx.ui.shop.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.ShopCarBean
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.act.order.OrderSubmitAct
import com.wt.gx.ui.shop.adapter.ShopCarAdapter
import com.wt.gx.utils.dialog.TipsDialog
import org.json.JSONObject

class ShopCarAct : ProAct() {

    /**
     * Page number sent with each list request; initData, pull-to-refresh and returns from request
     * code 9999 reset it to 1.
     */
    var mPage = 1
    var mCarAdapter: ShopCarAdapter? = null
    /**
     * Toggled only by onCheckEditor; while true, isSelectAll and the select-all handler keep
     * unavailable items unselected.
     */
    var isEditor: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.act_car;
    }

    override fun initView() {
        setTitle("购物车")
        // The cart body stays hidden until the first successful list response makes parent_layout
        // visible.
        findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.GONE
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRightText!!.setOnClickListener { onCheckEditor() }
        // If every item is already selected, both branches below clear isSelect, so all items end
        // up deselected. Otherwise every item is selected except unavailable ones while isEditor
        // is true.
        findViewById<LinearLayout>(R.id.all_layout).setOnClickListener {
            if (isSelectAll()) {
                for (bean in mCarAdapter!!.data) {
                    if (isEditor && (bean.kc_status === 1 || bean.num > bean.stock)) {
                        bean.isSelect = false
                    } else {
                        bean.isSelect = false
                    }
                }
            } else {
                for (bean in mCarAdapter!!.data) {
                    if (isEditor && (bean.kc_status === 1 || bean.num > bean.stock)) {
                        bean.isSelect = false
                    } else {
                        bean.isSelect = true
                    }
                }
            }
            // The adapter is redrawn first; isSelectAll then updates the footer's icon and total
            // from the new flags.
            mCarAdapter!!.notifyDataSetChanged()
            isSelectAll()
        }

        findViewById<MediumTextView>(R.id.text_buy).setOnClickListener {
            // An empty id string means nothing is selected, so no order screen opens.
            if (getSelectCarIds().isEmpty()) {
                showToast("请选择想要购买的商品")
                return@setOnClickListener
            }
            val bundle = Bundle()
            bundle.putInt("orderType", 2)
            bundle.putString("orderCarIds", getSelectCarIds())
            // Both this screen and product details use request code 9999, and onActivityResult
            // reloads the cart for it whatever the result code.
            onIntentForResult(OrderSubmitAct::class.java, bundle, 9999)
        }

        findViewById<MediumTextView>(R.id.text_collect).setOnClickListener {
            if (getSelectCarIds().isEmpty()) {
                showToast("请选择想要收藏的商品")
                return@setOnClickListener
            }
            onAddCollectAction()
        }

        findViewById<MediumTextView>(R.id.text_delete).setOnClickListener {
            if (getSelectCarIds().isEmpty()) {
                showToast("请选择想要删除的商品")
                return@setOnClickListener
            }
            // Only the tv_confirm button triggers deletion; any other click in the dialog deletes
            // nothing. The dialog texts are set after show().
            val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view.id === R.id.tv_confirm) {
                        onDeleteCarAction(getSelectCarIds())
                    }
                }
            })
            dialog.show()
            dialog.setTips("确定要删除吗?")
            dialog.setCancelText("取消")
            dialog.setConfirmText("确定")
        }

        findViewById<MediumTextView>(R.id.text_shop).setOnClickListener { finish() }
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        onLoadCarAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return with request code 9999 reloads page 1, so quantities or items changed
        // elsewhere are picked up.
        if (requestCode == 9999) {
            showLoading("")
            mPage = 1
            onLoadCarAction()
        }
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    mPage = 1
                    onLoadCarAction()
                }
            })

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    // The next page goes through the same onLoadCarAction path, whose
                    // setProductList replaces the adapter data instead of appending to it.
                    mPage++
                    onLoadCarAction()
                }
            })
    }

    private fun initRecyclerView() {

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(getContext())
        mCarAdapter = ShopCarAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCarAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mCarAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {

            override fun onItemChildClick(group: ViewGroup?, view: View, i: Int) {
                // The clicked row is resolved by adapter position at click time, and each child
                // view id picks one branch below.
                val item: ShopCarBean = mCarAdapter!!.data[i]
                if (view.id === R.id.itemLayout) {
                    // kc_status 1 is the case this screen reports as off the shelf, so such rows
                    // do not open details.
                    if (item.kc_status === 1) {
                        showToast("该商品已下架")
                    } else {
                        val bundle = Bundle()
                        bundle.putInt("pId", item.product_id)
                        onIntentForResult(ShopDetailsAct::class.java, bundle, 9999)
                    }
                } else if (view.id === R.id.iv_check_state) {
                    // While isEditor is true, an off-shelf item or one whose quantity exceeds
                    // stock cannot be toggled.
                    if (isEditor && (item.kc_status === 1 || item.num > item.stock)) {
                        return
                    }
                    item.isSelect = !item.isSelect
                    mCarAdapter!!.notifyItemChanged(i, "update-item")
                    isSelectAll()
                } else if (view.id === R.id.iv_remove) {
                    if (item.kc_status === 1) {
                        showToast("该商品已下架")
                        return
                    }
                    val jianNum = item.num
                    // Quantity never drops below 1 here; with num 1 the request is not sent.
                    if (jianNum == 1) {
                        showToast("数量不可再减少了")
                        return
                    }
                    // The new count is stored locally before the request. onAddCarAction sends
                    // addtype 2 (decrease) with num 1, and the row is redrawn only on success.
                    item.num = jianNum - 1
                    onAddCarAction(i, item.product_id, 2)
                } else if (view.id === R.id.iv_add) {
                    if (item.kc_status === 1) {
                        showToast("该商品已下架")
                        return
                    }
                    val addNum = item.num
                    // With num 3 and stock 3 the toast shows and nothing is sent; with num 2 the
                    // count becomes 3 and addtype 1 is posted.
                    if (addNum >= item.stock) {
                        showToast("库存不足")
                        return
                    }
                    item.num = addNum + 1
                    onAddCarAction(i, item.product_id, 1)
                } else if (view.id === R.id.del_layout) {
                    val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
                        override fun click(view: View) {
                            if (view.id === R.id.tv_confirm) {
                                // The row leaves the adapter at once, and the delete request then
                                // sends only this item's car_id.
                                mCarAdapter!!.removeItem(item)
                                onDeleteCarAction(item.car_id.toString())
                            }
                        }
                    })
                    dialog.show()
                    dialog.setTips("确定要删除吗?")
                    dialog.setCancelText("取消")
                    dialog.setConfirmText("确定")
                }
            }
        })
    }

    private fun setProductList(list: List<ShopCarBean>) {
        // The toolbar right view is hidden only for an empty list.
        if (list.isEmpty()) {
            // An empty response hides the toolbar edit text and shows the empty state.
            hideRightView()
            findViewById<LinearLayout>(R.id.car_empty_layout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.car_empty_layout).visibility = View.GONE
        }
        // Replaces all rows, then recalculates the footer so the total matches the new data.
        mCarAdapter!!.setData(list)
        isSelectAll()
    }

    private fun setCarNums(num: Int) {
        // The count text is filled in, but the next line keeps the view hidden.
        findViewById<MediumTextView>(R.id.text_count).text = "共" + num + "件商品"
        findViewById<MediumTextView>(R.id.text_count).visibility = View.GONE
    }

    private fun onCheckEditor() {
        // Each call flips the flag. When it becomes false, the toolbar shows "完成", delete is shown
        // and the price footer hidden. When it becomes true, "编辑" shows with the price footer and
        // both action buttons hidden.
        isEditor = !isEditor
        if (!isEditor) {
            setRightTextView("完成");
            setRightTextColor(ContextCompat.getColor(getContext(), R.color.select_color))
            findViewById<MediumTextView>(R.id.text_collect).visibility = View.GONE
            findViewById<MediumTextView>(R.id.text_delete).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.price_layout).visibility = View.GONE
        } else {
            setRightTextView("编辑");
            setRightTextColor(ContextCompat.getColor(getContext(), R.color.black))
            findViewById<MediumTextView>(R.id.text_collect).visibility = View.GONE
            findViewById<MediumTextView>(R.id.text_delete).visibility = View.GONE
            findViewById<LinearLayout>(R.id.price_layout).visibility = View.VISIBLE
        }
        // The adapter receives the inverse of isEditor.
        mCarAdapter!!.setCheckEditor(!isEditor);
        isSelectAll()
    }

    /**
     * Walks all items once. It clears the selection of unavailable items while isEditor is true,
     * sums price times num over selected items and returns whether every item counted as selected.
     * An empty list returns true with a total of 0. For example, selected items at 12.5 × 2 and
     * 3.0 × 1 give 28.0.
     */
    fun isSelectAll():Boolean {
        var isAll:Boolean = true

        var price = 0.0

        for (bean in mCarAdapter!!.data) {
            // This check has a side effect: it changes isSelect as well as reading it.
            if (isEditor && (bean.kc_status === 1 || bean.num > bean.stock)) {
                bean.isSelect = false
                // a single unavailable item keeps the "select all" box unchecked
                if (mCarAdapter!!.data.size == 1) {
                    isAll = false
                }
            } else if (bean.isSelect) {
                // Unselected available items add nothing and mark the list as not fully selected.
                price += bean.price * bean.num
            } else {
                isAll = false
            }
        }

        if (isAll) {
            findViewById<ImageView>(R.id.img_all).setImageResource(R.mipmap.pic_check_theme_selected);
        } else {
            findViewById<ImageView>(R.id.img_all).setImageResource(R.mipmap.pic_check_theme_normal);
        }
        findViewById<BoldTextView>(R.id.text_total).text = "￥" + stringToFormat(price.toString())

        return isAll
    }

    /**
     * Joins the car_id of every selected item with commas and drops the trailing comma, so ids 3
     * and 7 give "3,7" and no selection gives "".
     */
    internal fun getSelectCarIds(): String {
        var ids: String = ""
        for (bean in mCarAdapter!!.data) {
            if (bean.isSelect) {
                ids += bean.car_id.toString() + ","
            }
        }
        if(ids.isNotEmpty()){
            ids = ids.substring(0, ids.length - 1)
        }
        return ids
    }

    private fun onLoadCarAction() {
        // Setting false and then toggling leaves isEditor true after every load, so each reload
        // returns to the "编辑" layout.
        isEditor = false
        onCheckEditor()
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        // Up to 100 items per page are requested.
        map["num"] = "100"
        onRequestAction(HttpUrls.CAR_LIST_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.VISIBLE
                    val jsonData = JSONObject(response).optJSONObject("data")
                    val carNum = jsonData.optInt("counts")
                    setCarNums(carNum)

                    val jsonArray = jsonData.optString("product_list")
                    val listType = object : TypeToken<List<ShopCarBean>>() {}.type
                    // A null parse result becomes an empty list, so setProductList still runs and
                    // shows the empty layout.
                    val list: MutableList<ShopCarBean> = Gson().fromJson(jsonArray, listType)
                        ?: ArrayList()
                    setProductList(list)
                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {
                    hideLoading()
                    // After every load the refresh indicator stops and load-more is marked as
                    // having no more data.
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
            })
    }

    internal fun onAddCarAction(position: Int, pId:Int, addType: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["product_id"] = pId.toString()
        // spec_id is read from the adapter row at this position when the request is built.
        map["spec_id"] = mCarAdapter!!.data[position].spec_id.toString()
        // addtype 1 adds and 2 removes; each call sends a change of exactly one unit.
        map["addtype"] = addType.toString()
        map["num"] = "1"
        onRequestAction(HttpUrls.CAR_ADD_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // On success only this row is redrawn and the total recomputed; the local num
                    // already changed before the request.
                    mCarAdapter!!.notifyItemChanged(position, "update-item")
                    isSelectAll()
                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * ids is a single car_id or a comma-joined list from getSelectCarIds; on success the whole
     * cart reloads.
     */
    internal fun onDeleteCarAction(ids: String) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["car_id"] = ids
        onRequestAction(HttpUrls.CAR_DEL_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    onLoadCarAction()
                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    private fun onAddCollectAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        // Sends the currently selected car ids, read again at request time.
        map["car_id"] = getSelectCarIds()
        onRequestAction(HttpUrls.CAR_ADD_COLLECT_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // A successful collect shows the server message and reloads the cart, which
                    // also resets the editing state.
                    onLoadCarAction()
                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

}
