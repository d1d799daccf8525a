/*
 * Shows the signed-in user's VIP membership: a header with avatar, name and status, and a list of
 * membership benefits. The content layout starts hidden in initView. Each time the fragment
 * becomes visible, loadDataAction posts uid and token to the member-info endpoint. On success it
 * reveals the layout, parses the "userinfo" and "equity_info" members of the response's data
 * object with Gson, and hands them to setUserMemberInfo and setEquityDataList. The toolbar's right
 * text opens the record screen, and the renewal text opens the submit screen for a result.
 * initRecyclerView must run before any data arrives, because setEquityDataList dereferences the
 * adapter it creates.
 */
package com.wt.gx.ui.user.fragment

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
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.act.UserMemberRecordAct
import com.wt.gx.ui.user.act.UserMemberSubmitAct

import org.json.JSONObject

class UserMemberFragment: ProFragment() {

    /**
     * Created in initRecyclerView and null before initView runs; setEquityDataList and the item
     * listener setup both assume it is set.
     */
    var mAdapter: ItemAdapter ?= null

    override fun getRootLayoutResID(): Int = R.layout.fragment_user_member

    override fun initView() {
        setTitle("我的VIP会员")
        setRightTextView("开通记录")
        toolbarRightText.setTextColor(Color.parseColor("#333333"))

        initRecyclerView()

        // Kept hidden until a member-info request succeeds, so the page stays blank instead of
        // showing unfilled header and list views while loading.
        requireView().findViewById<LinearLayout>(R.id.parent_layout).visibility =  View.GONE
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            onIntent(UserMemberRecordAct::class.java)
        }

        requireView().findViewById<MediumTextView>(R.id.text_renewal).setOnClickListener {
            // 8888 is the request code under which the submit screen's result comes back to this
            // fragment.
            onIntentForResult(UserMemberSubmitAct::class.java, null, 8888)
        }
    }

    override fun initData() {
        // The loader shown here is dismissed by loadDataAction's onRequestFinish, once that
        // request completes.
        showLoading("")
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Reloading on every return to visibility lets a renewal made on the submit screen show up
        // when the user comes back.
        loadDataAction()
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        mAdapter =
            ItemAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {

            }

        })

    }

    fun setUserMemberInfo(userInfo: UserInfoResp) {
        // A user_type of 1 shows the not-yet-opened text. Any other value shows valid_time with
        // the expiry suffix, so a valid_time of X reads "X到期".
        if (userInfo.user_type == 1) {
            requireView().findViewById<MediumTextView>(R.id.text_user_status).text = "未开通VIP"
        } else {
            requireView().findViewById<MediumTextView>(R.id.text_user_status).text = "${userInfo.valid_time}到期"
        }

        ImageUtil.getInstance().loadImage(context, requireView().findViewById<BGAImageView>(R.id.img_header), userInfo.head_icon)
        requireView().findViewById<BoldTextView>(R.id.text_username).text = userInfo.username
    }

    fun setEquityDataList(list: List<BrandResp>) {
        // Replaces the adapter's whole list with the parsed benefits.
        mAdapter!!.data = list
    }

    /**
     * Renders one BrandResp per row from item_user_member_equity, filling the icon, title and
     * content views.
     */
    class ItemAdapter(recyclerView: RecyclerView): BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.item_user_member_equity) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registers itemLayout so that taps on it reach the fragment's item child click
            // listener with the row position.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_icon), model.icon)
            helper.setText(R.id.text_title, model.title)
            helper.setText(R.id.text_content, model.content)
        }
    }

    /**
     * 获取会员数据
     */
    fun loadDataAction() {
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()

        onRequestAction(HttpUrls.USER_MEMBER_INFO_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Both members read below live under the response's data object, not at its top
                // level.
                val data = JSONObject(response).optJSONObject("data")

                requireView().findViewById<LinearLayout>(R.id.parent_layout).visibility =  View.VISIBLE
                // optString returns the userinfo member as JSON text, which Gson then maps onto
                // UserInfoResp.
                val resp = Gson().fromJson<UserInfoResp>(data.optString("userinfo"), UserInfoResp::class.java)
                setUserMemberInfo(resp)

                // The TypeToken carries the generic element type that a plain class literal
                // cannot. The result is nullable, and the next line substitutes an empty list,
                // which clears the benefits.
                val list:ArrayList<BrandResp> ?= Gson().fromJson<ArrayList<BrandResp>>(data.optString("equity_info"), object :TypeToken<List<BrandResp>>(){}.type)
                setEquityDataList(list?:ArrayList())
            }

            override fun onRequestError(msg: String) {

            }

            override fun onRequestFinish() {
                // Runs after either success or error, so the loader from initData is closed in
                // both cases.
                hideLoading()
            }

        })
    }

}
