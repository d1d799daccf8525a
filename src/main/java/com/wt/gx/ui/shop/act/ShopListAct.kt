/*
 * Shows a two-column product grid for the brand passed as the serializable "brand" extra, with
 * paging and three sort toggles. Every load goes through loadShopListAction. It builds form fields
 * from the login ids, the brand id, mPage and any non-zero sort flag. On success it sets the title
 * and the cart badge, then replaces the data on page 1 or appends it on later pages. mPage is
 * shared state: refresh resets it to 1, load-more increments it, and an error steps the increment
 * back.
 */
package com.wt.gx.ui.shop.act

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.http.bean.ShopResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.ShopAdapter
import com.wt.gx.utils.recyclerview.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.act_shop_list.*

import org.json.JSONObject

/**
 * @Desc: 商城列表
 */
class ShopListAct : ProAct() {

    var mPage = 1
    /**
     * These are the sort flags. 0 leaves the field out of the request, 1 shows the down arrow and
     * 2 shows the up arrow. After any header click, at most one flag is non-zero.
     */
    var isHot=0
    var isTime=0
    var isBuy=0

    var mShopAdapter: ShopAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_shop_list
    }

    override fun initView() {
        hideToolbar()
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)

        text_shop_title.text=""

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        iv_shop_back.setOnClickListener {
            finish()
        }

        car_layout.setOnClickListener {
            onIntent(ShopCarAct::class.java)
        }

        // The default header clears all three flags, so the request carries no sort field, and it
        // restarts at page 1.
        text_defult.setOnClickListener {
            setSortDefault()
            text_defult.setTextColor(Color.parseColor("#b1791e"))
            isHot=0
            isTime=0
            isBuy=0
            showLoading("")
            mPage=1
            loadShopListAction()
        }

        // The other two flags are zeroed here, but isHot is kept, because setSortHot reads its
        // current value to choose the next state. The same holds for the time and sales headers
        // below.
        hot_layout.setOnClickListener {
            isTime=0
            isBuy=0
            setSortDefault()

            setSortHot()
        }

        time_layout.setOnClickListener {
            isHot=0
            isBuy=0
            setSortDefault()

            setSortTime()
        }

        sales_layout.setOnClickListener {
            isHot=0
            isTime=0
            setSortDefault()

            setSortSales()
        }

    }

    override fun initData() {
        showLoading("")
        loadShopListAction()
    }

    fun initRefreshLayout(){
        refreshLayout.setOnRefreshListener {
            mPage=1
            loadShopListAction()
        }

        refreshLayout.setOnLoadMoreListener {
            // The page is incremented before the request is sent; onRequestError steps it back if
            // the load fails.
            mPage++
            loadShopListAction()
        }
    }

    fun initRecyclerView(){
        recyclerView.addItemDecoration(GridSpacingItemDecoration(2,5,true))
        recyclerView.layoutManager = GridLayoutManager(getContext(),2)

        mShopAdapter = ShopAdapter(recyclerView)

        recyclerView.adapter = mShopAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mShopAdapter!!.setOnItemChildClickListener { parent, childView, position ->

            val shopResp=mShopAdapter!!.data[position]

            when(childView.id){
                R.id.itemLayout ->{
                    // The detail screen opens only when isValidaLogin returns true. The item id is
                    // passed under "pId", the same key ShopCommentAct reads.
                    if (isValidaLogin()){
                        val bundle=Bundle()
                        bundle.putInt("pId",shopResp.id)
                        onIntent(ShopDetailsAct::class.java,bundle)
                    }
                }
            }

        }

        base_empty_text.text="暂无数据"
    }

    fun showTitle(title:String){
        text_shop_title.text=title
    }

    fun setCarNum(carNum:Int){
        // A count of zero or below hides the badge instead of showing "0".
        if (carNum<=0){
            car_layout.hiddenBadge()
        }else{
            car_layout.showTextBadge(carNum.toString())
        }
    }

    fun setSortDefault(){
        text_defult.setTextColor(Color.parseColor("#1a1a1a"))
        text_hot.setTextColor(Color.parseColor("#1a1a1a"))
        img_hot.setImageResource(R.mipmap.pic_sort_default)

        text_time.setTextColor(Color.parseColor("#1a1a1a"))
        img_time.setImageResource(R.mipmap.pic_sort_default)

        text_sales.setTextColor(Color.parseColor("#1a1a1a"))
        img_sales.setImageResource(R.mipmap.pic_sort_default)
    }

    fun setSortHot(){
        // A value of 0 or 2 becomes 1 with the down arrow, and 1 becomes 2 with the up arrow.
        // Starting from off, repeated clicks give 1, 2, 1 and so on. Every click reloads from page
        // 1.
        when(isHot){
            0,2 ->{
                text_hot.setTextColor(Color.parseColor("#b1791e"))
                img_hot.setImageResource(R.mipmap.pic_sort_down)
                isHot=1
            }
            else ->{
                text_hot.setTextColor(Color.parseColor("#b1791e"))
                img_hot.setImageResource(R.mipmap.pic_sort_up)
                isHot=2
            }
        }
        showLoading("")
        mPage=1
        loadShopListAction()
    }

    fun setSortTime(){
        when(isTime){
            0,2 ->{
                text_time.setTextColor(Color.parseColor("#b1791e"))
                img_time.setImageResource(R.mipmap.pic_sort_down)
                isTime=1
            }
            else ->{
                text_time.setTextColor(Color.parseColor("#b1791e"))
                img_time.setImageResource(R.mipmap.pic_sort_up)
                isTime=2
            }
        }
        showLoading("")
        mPage=1
        loadShopListAction()
    }

    fun setSortSales(){
        when(isBuy){
            0,2 ->{
                text_sales.setTextColor(Color.parseColor("#b1791e"))
                img_sales.setImageResource(R.mipmap.pic_sort_down)
                isBuy=1
            }
            else ->{
                text_sales.setTextColor(Color.parseColor("#b1791e"))
                img_sales.setImageResource(R.mipmap.pic_sort_up)
                isBuy=2
            }
        }
        showLoading("")
        mPage=1
        loadShopListAction()
    }

    /**
     * A missing extras bundle or a missing "brand" entry both give a BrandResp with id 0 and the
     * default title. Any other stored type makes the cast throw a ClassCastException.
     */
    fun getShopBrand():BrandResp{
        val bundle=intent.extras ?: run {
            val resp=BrandResp()
            resp.id=0
            resp.title="商品列表"
            return resp
        }

        val brandResp=bundle.getSerializable("brand") ?: run {
            val resp=BrandResp()
            resp.id=0
            resp.title="商品列表"
            return resp
        }

        return brandResp as BrandResp
    }

    fun loadShopListAction(){
        val maps= HashMap<String,String>()
        maps["uid"]=getUId().toString()
        maps["token"]=getToken()
        // The brand is read from the intent on every request, so type_id stays the same across
        // pages and sort changes.
        val brandResp=getShopBrand()
        maps["type_id"]=brandResp.id.toString()
        maps["page"]=mPage.toString()
        // The page size is fixed at 20 items per request.
        maps["num"]="20"

        if (isHot!=0)
            maps["is_hot"]=isHot.toString()

        if (isTime!=0)
            maps["is_time"]=isTime.toString()

        if (isBuy!=0)
            maps["is_buy"]=isBuy.toString()

        onRequestAction(HttpUrls.SHOP_LIST_URL, HttpUrls.getRequestBody(maps), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {

                val data=JSONObject(response).optJSONObject("data")

                //标题
                val title=data.optString("type_title")
                showTitle(title)

                //购物车数量
                val carNum=data.optInt("car_num")
                setCarNum(carNum)

                //商品列表
                val shopArray: ArrayList<ShopResp> = Gson().fromJson(data.optString("list"), object :
                    TypeToken<ArrayList<ShopResp>>() {}.type) ?: ArrayList()

                // An empty page turns off further load-more. The empty list is still applied, so
                // an empty page 1 clears the grid.
                if (shopArray.size==0) refreshLayout.finishLoadMoreWithNoMoreData()
                if (mPage==1)
                    mShopAdapter!!.data=(shopArray)
                else
                    mShopAdapter!!.addMoreData(shopArray)

                // This checks the adapter's total after the replace or append. An empty later page
                // therefore keeps the earlier items visible, and only an empty total shows the
                // empty layout.
                if (mShopAdapter!!.data.size==0){
                    mShopAdapter!!.clear()
                    recyclerView.visibility=View.GONE
                    base_empty_layout.visibility=View.VISIBLE
                }else{
                    recyclerView.visibility=View.VISIBLE
                    base_empty_layout.visibility=View.GONE
                }

            }
            // This callback, not the success one, closes the loading dialog and both refresh
            // indicators.
            override fun onRequestFinish() {
                hideLoading()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }
        })
    }

}
