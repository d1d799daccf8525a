/*
 * Lets the user send return-shipping details for a refund application. Tapping the company field
 * fetches the courier list and shows it in a wheel picker, and the choice is written into that
 * field's text. Submit then reads that text and the trimmed tracking number, checks that both are
 * non-empty and posts them with uid, token and the refundApplyId extra. mCompanyList caches the
 * fetched list between taps, and the screen finishes once submission succeeds.
 */
package com.wt.gx.ui.shop.act.order

import android.view.View
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import org.json.JSONObject

/**
 * 提交物流信息
 */
class OrderRefundCourierAct : ProAct() {

    /**
     * Null until initView sets an empty list; each fetch then replaces it with the parsed server
     * list.
     */
    var mCompanyList :ArrayList<BrandResp>?= null

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_courier
    }

    override fun initData() {

    }

    override fun initView() {
        setTitle("填写快递单号")

        mCompanyList = ArrayList()
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_company).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // An empty list means nothing usable is cached yet, so the list is requested. The
                // error callback leaves the list untouched and an empty reply stays empty, so in
                // both cases the next tap requests again.
                if (mCompanyList?.size == 0){
                    onLoadRefundCourierListAction()
                }else{
                    showRefundCourierDialog(mCompanyList!!)
                }
            }

        })

        findViewById<MediumTextView>(R.id.btn_submit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                onSubmitAction()
            }

        })
    }

    private fun getEditCode():String{
        return findViewById<MediumEditView>(R.id.edit_code).text.toString().trim()
    }

    fun getOrderId():Int{
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId",0)
    }

    /**
     * Returns the refundApplyId extra, or 0 when that key or the whole extras bundle is missing;
     * onSubmitAction sends this value as buyafter_id.
     */
    fun getOrderApplyId():Int{
        val bundle = intent.extras ?: return 0
        return bundle.getInt("refundApplyId",0)
    }


    private fun showRefundCourierDialog(courierList:List<BrandResp>){
        if (courierList.size == 0){
            showToast("快递公司信息有误")
            return
        }

        val pvOptions =
            OptionsPickerBuilder(context,
                OnOptionsSelectListener { options1, _, _, _ ->
                    if (courierList.size>0){
                        // options1 is the row index in courierList. The field text is the only
                        // record of the choice, and it is what onSubmitAction sends as
                        // kuaidi_company.
                        findViewById<MediumTextView>(R.id.text_company).text = courierList[options1].title
                    }
                })
                .setTitleText("")
                .setSubmitColor(
                    ContextCompat.getColor(context,
                    R.color.select_color))
                .setCancelColor(ContextCompat.getColor(context,
                    R.color.edit_hint))
                .setDividerColor(ContextCompat.getColor(context,
                    R.color.line))
                .setTextColorCenter(ContextCompat.getColor(context,
                    R.color.select_color))
                .setContentTextSize(20)
                .build<BrandResp>()
        pvOptions.setPicker(courierList)
        pvOptions.show()
    }

    private fun onLoadRefundCourierListAction(){
        showLoading("")
        onRequestAction(HttpUrls.ORDER_REFUND_COURIER_URL,HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Expects a JSON object whose data field holds the courier array; org.json's
                // getString throws if data is absent.
                val data = JSONObject(response).getString("data")
                mCompanyList = Gson().fromJson(data,object : TypeToken<List<BrandResp>>(){}.type)
                // A null parse becomes an empty list, which showRefundCourierDialog answers with a
                // toast instead of a picker.
                if (mCompanyList == null){
                    mCompanyList = ArrayList()
                }
                showRefundCourierDialog(mCompanyList!!)

            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {

            }

        })
    }


    private fun onSubmitAction(){
        val courierTitle = findViewById<MediumTextView>(R.id.text_company).text.toString()
        if (courierTitle.isEmpty()){
            showToast("请选择快递公司")
            return
        }

        val code = getEditCode()
        if (code.isEmpty()){
            showToast("请输入快递单号")
            return
        }

        // Loading is shown only after both checks pass, so the early returns have nothing to hide.
        showLoading("")


        val map = HashMap<String,String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["buyafter_id"] = getOrderApplyId().toString()
        map["kuaidi_hao"] = code
        map["kuaidi_company"] = courierTitle

        onRequestAction(HttpUrls.ORDER_REFUND_COURIER_SUBMIT_URL,HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // On success the screen closes. On failure it stays open with the chosen company
                // and typed number kept for another try.
                showToast(msg)
                hideLoading()

                finish()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {

            }

        })

    }


    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

}
