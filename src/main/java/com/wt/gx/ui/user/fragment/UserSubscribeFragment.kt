/*
 * Shows one tab of paged subscription orders, fetched through the hosting UserSubscribeAct with
 * this tab's type and the current page number. The JSON reply's "data" array is parsed into
 * SubscribeResp rows, and setSubscribeList either replaces the list (page 1) or appends to it.
 * Pull-to-refresh, load-more, returning from a refund screen and a failed request all move mPage,
 * which every request reads. Tapping a row's order button opens either the refund application or
 * the refund details screen, depending on refund_status. A collect action through CollectPresenter
 * removes the row at mSelectPosition when it succeeds.
 */
package com.wt.gx.ui.user.fragment

import android.content.Intent
import android.graphics.Color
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
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.bean.SubscribeResp
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.presenter.CollectPresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.act.UserRefundApplyAct
import com.wt.gx.ui.user.act.UserRefundDetailsAct
import com.wt.gx.ui.user.act.UserSubscribeAct
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration

import java.lang.reflect.Type

import org.json.JSONObject

/**
 * The host must be a UserSubscribeAct or the cast in mAct throws. type is passed back to it with
 * every page request.
 */
class UserSubscribeFragment() : ProFragment(), ICollectInterface {
    /**
     * Puts type into the arguments bundle, where mType reads it, so the value lives with the
     * fragment's arguments rather than in a field.
     */
    constructor(act: ProAct, type: Int) : this() { arguments = Bundle().apply { putInt("type", type) } }

    /**
     * requireActivity throws if the fragment is not attached, so this getter is only usable while
     * the fragment has a host.
     */
    val mAct: UserSubscribeAct get() = requireActivity() as UserSubscribeAct
    /**
     * Read once, on first access; getInt gives 0 when the "type" key is absent.
     */
    val mType by lazy { requireArguments().getInt("type") }
    /**
     * 1-based number of the page most recently requested: refresh and activity results set it to
     * 1, load-more adds one, and a failed page above 1 takes one back.
     */
    var mPage=1
    /**
     * Null until initRecyclerView runs; every `!!` on it below depends on that having happened
     * first.
     */
    var mAdapter: ItemAdapter?=null
    /**
     * Index that setCollectResult removes from the adapter; it starts at -1.
     */
    var mSelectPosition=-1
    /**
     * Created on the first cancelCollectionAction call and reused afterwards.
     */
    var mCollectPresenter: CollectPresenter?=null

    /**
     * Fetches only while the adapter holds no rows, so returning to a filled tab does not refetch.
     * A first page that came back empty leaves the adapter empty, so that tab reloads every time
     * it becomes visible.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        if (mAdapter!!.data.size==0){
            showLoading("")
            mPage=1
            loadDataListAction()
        }
    }

    /**
     * This layout must provide smartRefreshLayout, recyclerView, base_empty_layout and
     * base_empty_text, which are all looked up by id below.
     */
    override fun getRootLayoutResID(): Int {
        return R.layout.include_recyclerview_list
    }


    override fun initData() {

    }

    override fun initListener() {

    }

    override fun initView() {
        hideToolbar()

        initRefreshView()
        initRecyclerView()

        (requireView().findViewById(R.id.base_empty_text) as MediumTextView).text="暂无内容"
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun initRefreshView(){
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            // Going back to page 1 makes setSubscribeList replace the list instead of appending.
            mPage=1
            loadDataListAction()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError takes it back if the request
            // fails.
            mPage=mPage+1
            loadDataListAction()
        }
    }


    private fun initRecyclerView(){
        // The 15dp value is passed as the first two arguments of the decoration and the 10dp value
        // as the last two.
        val itemDecorationH = Apps.dp2px(15.0f)
        val itemDecorationV = Apps.dp2px(10.0f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
                LinearSpacingItemDecoration(
                        itemDecorationH,
                        itemDecorationH,
                        itemDecorationV,
                        itemDecorationV
                )
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(requireView().findViewById(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // ItemAdapter registers clicks for itemLayout and text_order, but only text_order leads to
        // any action here.
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                    parent: ViewGroup?,
                    childView: View?,
                    position: Int
            ) {
                // The row is read before the login check; when isValidaLogin returns false,
                // nothing else happens.
                val orderBean = mAdapter!!.data[position]
                if (!isValidaLogin()) return
                if (childView!!.id==R.id.text_order){
                    // Status 0 opens the refund application with refundType 1, the paid price and
                    // the order id. Statuses 1–4 open the refund details screen. Any other status
                    // does nothing. Both screens use request code 8888, which onActivityResult
                    // checks for.
                    when(orderBean.refund_status){
                        0->{
                            val bundle = Bundle()
                            bundle.putInt("refundType",1)
                            bundle.putString("refundPrice",orderBean.pay_price)
                            bundle.putInt("refundApplyId",orderBean.id)
                            onIntentForResult(UserRefundApplyAct::class.java,bundle,8888)
                        }
                        1,2,3,4->{
                            val refundOrderId = orderBean.refund_id
                            // refund_id is a string; an empty one is rejected with a toast before
                            // it is converted with toInt.
                            if (refundOrderId.isEmpty()){
                                showToast("退款信息有误！")
                                return
                            }
                            val bundle = Bundle()
                            bundle.putInt("orderId",orderBean.refund_id.toInt())
                            onIntentForResult(UserRefundDetailsAct::class.java,bundle,8888)
                        }
                    }
                }
            }
        })
    }

    /**
     * An empty list on any page marks load-more as finished with no more data. On page 1, an empty
     * list shows the empty view and hides the list without clearing the adapter, so earlier rows
     * stay in it, only hidden. On later pages, rows are appended, and an empty list adds nothing.
     */
    fun setSubscribeList(list: List<SubscribeResp>) {

        if (list.size==0){
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
        }

        if (mPage==1){
            if (list.size==0){
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility= View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility= View.GONE
            }else{
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility= View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility= View.VISIBLE
                mAdapter!!.setData(list)
            }
        }else{
            mAdapter!!.addMoreData(list)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reloads whatever resultCode the refund screen returns.
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the refund screens reloads the list from the first page
        if (requestCode==8888){
            mPage=1
            loadDataListAction()
        }
    }


    /**
     * Each call asks the host for page mPage of type mType. The callback parses the result and
     * hands it to setSubscribeList, which uses the same mPage to choose between replacing and
     * appending.
     */
    fun loadDataListAction(){
        mAct.onLoadDataListAction(mType,mPage,object: IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // A missing or null "data" field makes Gson return null. That null is replaced by
                // an empty list, so it counts as a page with no more data.
                val data = JSONObject(response).optString("data")
                // The anonymous TypeToken keeps the generic element type, which Gson needs because
                // List<SubscribeResp> is erased at runtime.
                val typeToken: Type = object : TypeToken<List<SubscribeResp?>?>() {}.type
                var list = Gson().fromJson<List<SubscribeResp>>(data, typeToken)
                if (list == null)  list = ArrayList()
                setSubscribeList(list)
            }

            // On error the list is left as it was, and a failed load-more gives its page back,
            // so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            // Closes the loading dialog and both the refresh and the load-more indicators,
            // whichever of them was started.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * Shows the loading dialog and starts the collect request; a successful result comes back
     * through setCollectResult.
     */
    fun cancelCollectionAction(type: Int, courseId: Int) {
        if (mCollectPresenter==null)mCollectPresenter= CollectPresenter(this)
        showLoading("")
        mCollectPresenter!!.onCollectAction(type, courseId)
    }
    /**
     * Removes the row at mSelectPosition, then shows the empty view or the list depending on how
     * many rows remain.
     */
    override fun setCollectResult(msg: String, dataObj: JSONObject) {
        showToast(msg)
        mAdapter!!.removeItem(mSelectPosition)
        if (mAdapter!!.data.size==0){
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility= View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility= View.GONE
        }else{
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility= View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility= View.VISIBLE
        }
    }



    /**
     * Binds each SubscribeResp to an item_subscribe row; the image, name and price come from the
     * nested teacher_info.
     */
    class ItemAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<SubscribeResp>(recyclerView, R.layout.item_subscribe) {
        /**
         * Both ids must be registered here for their taps to reach the fragment's
         * onItemChildClick.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.text_order)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: SubscribeResp) {
            helper.setText(R.id.text_pay_time,"支付时间："+model.pay_time)
            val teacherBean = model.teacher_info
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_icon), teacherBean.icon)
            helper.setText(R.id.text_name,teacherBean.title)
            helper.setText(R.id.text_subscribe_time,"预约时间：${model.expect_time}")
            helper.setText(R.id.text_pay_money, "￥" + model.StringFormatToTwo((teacherBean.price)))


            val orderView = helper.getTextView(R.id.text_order)
            val statusView = helper.getTextView(R.id.text_status)
            // The status label checks refund_status before order_status. Refund status 2 shows
            // "refunded" in grey. Otherwise, order_status 2 shows "pending" in red, and any other
            // order status sets "completed" but hides the label.
            if (model.refund_status==2){
                statusView.text="已退款"
                statusView.setTextColor(Color.parseColor("#999999"))
                statusView.visibility= View.VISIBLE
            }else{
                if (model.order_status==2){
                    statusView.text="待处理"
                    statusView.setTextColor(Color.parseColor("#CB4141"))
                    statusView.visibility= View.VISIBLE
                }else{
                    statusView.text="已完成"
                    statusView.setTextColor(Color.parseColor("#999999"))
                    statusView.visibility= View.GONE
                }
            }

            // The button text and style follow refund_status: 0 apply for refund, 1 refunding, 2
            // refund succeeded, 3 refund rejected, 4 cancelled. A value outside 0–4 matches no
            // branch, so a recycled holder keeps the text and style of the row it last showed.
            when(model.refund_status){
                0->{
                    orderView.text = "申请退款"
                    orderView.setTextColor(Color.parseColor("#000000"))
                    orderView.setBackgroundResource(R.drawable.base_radius_frame_black_5)
                }
                1->{
                    orderView.text = "退款中"
                    orderView.setTextColor(Color.parseColor("#DE3B3B"))
                    orderView.setBackgroundResource(R.drawable.base_radius_frame_red_5)
                }
                2->{
                    orderView.text = "退款成功"
                    orderView.setTextColor(Color.parseColor("#999999"))
                    orderView.setBackgroundResource(R.drawable.base_radius_frame_dcdcdc_5)
                }
                3->{
                    orderView.text = "拒绝退款"
                    orderView.setTextColor(Color.parseColor("#000000"))
                    orderView.setBackgroundResource(R.drawable.base_radius_frame_black_5)
                }
                4->{
                    orderView.text = "已撤销"
                    orderView.setTextColor(Color.parseColor("#000000"))
                    orderView.setBackgroundResource(R.drawable.base_radius_frame_black_5)
                }
            }
        }
    }

}
