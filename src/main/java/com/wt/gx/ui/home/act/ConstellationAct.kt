/*
 * Shows one zodiac sign's fortune for today and for the year, fetched from the server, and lets
 * the user switch to another sign. initData sends two requests: one for the default sign's info
 * (type 1) and one for the list of signs. The content stays hidden until the first info response
 * arrives and fills the views. Tapping the name row opens a picker built from the list, loading
 * the list first if it is still empty. A pick sets mType to 2 and reloads the info by astroid,
 * while mType, mConstellationList and mTodayPresummary are shared between the callbacks, the
 * dialog and the listeners.
 */
package com.wt.gx.ui.home.act

import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.dialog.ConstellationDialog
import com.wt.gx.utils.dialog.TipsKnowDialog
import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar
import org.json.JSONObject

class ConstellationAct : ProAct() {
    /**
     * 1 asks the server for its default sign and 2 for the sign given by astroid; once a pick sets
     * 2 it stays 2 until initData runs again.
     */
    var mType = 1

    /**
     * Holds the latest today summary so the "more" dialog can show it in full; it is empty until
     * an info response arrives.
     */
    var mTodayPresummary = ""

    /**
     * Created on the first picker request and then reused, so its labels are not rebuilt when the
     * list is reloaded later.
     */
    var mDialog: ConstellationDialog? = null

    /**
     * Null until loadConstellationListAction first runs; after that, list responses refill it in
     * place.
     */
    var mConstellationList: ArrayList<Constellation>? = null

    override fun initView() {
        setTitle("星座运势")

        showRightLabel(R.mipmap.pic_title_icon1)

        val contentView = findViewById<NestedScrollView>(R.id.parent_layout)
        // Stays hidden until loadConstellationAction succeeds and makes it visible.
        contentView.visibility = View.GONE
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.constellation_name_layout).setOnClickListener {
            // If the list is still pending or came back empty, it is requested again with
            // show=true so the picker opens when the list arrives.
            if ((mConstellationList != null) &&
                (mConstellationList!!.size != 0)
            ) {
                showConstellationDialog()
            } else {
                showLoading("")

                loadConstellationListAction(true)
            }
        }

        findViewById<MediumTextView>(R.id.text_msg_more).setOnClickListener {
            // Shows mTodayPresummary, which is empty if no info has loaded yet.
            val tipsDialog = TipsKnowDialog(getContext(), null)
            tipsDialog.show()
            tipsDialog.setConfirmText("我知道了")
            tipsDialog.setTipsTitle("今日运势")
            tipsDialog.setTips(mTodayPresummary)
        }
    }

    override fun initData() {
        mType = 1
        showLoading("")

        // The -1 is never sent, because with mType 1 no astroid field is added.
        loadConstellationAction(-1)
        loadConstellationListAction(false)
    }

    /**
     * Fills the screen from the response's data object; missing strings show as empty text, and
     * the code expects the today and year objects to be present.
     */
    fun setConstellationInfo(info: JSONObject) {
        // 星座图片
        ImageUtil.getInstance().loadImage(
            getContext(), findViewById<BGAImageView>(R.id.img_header),
            info.optString("pic")
        )

        var mediumTextView = findViewById<MediumTextView>(R.id.text_name)
        mediumTextView.text = info.optString("astroname")

        mediumTextView = findViewById(R.id.text_today)
        mediumTextView.text = "今日运势（" + getCurrentMonth() + "月" + getCurrentDay() + "日）"

        // 今日运势信息
        val today = info.optJSONObject("today")

        mTodayPresummary = today.optString("presummary")

        mediumTextView = findViewById(R.id.text_msg)
        mediumTextView.text = mTodayPresummary

        // Each score is multiplied by 20 and truncated, so 4 gives 80 and 3.5 gives 70; a missing
        // score gives NaN, which toInt turns into 0.
        var viewValue = (today.optDouble("summary") * 20).toInt()
        mediumTextView = findViewById(R.id.text_summary)
        mediumTextView.text = viewValue.toString()

        var progressBar = findViewById<ZzHorizontalProgressBar>(R.id.bar_summary)
        progressBar.progress = viewValue
        // 恋爱指数
        viewValue = (today.optDouble("love") * 20).toInt()

        mediumTextView = findViewById(R.id.text_love_num)
        mediumTextView.text = viewValue.toString()

        progressBar = findViewById(R.id.bar_love)
        progressBar.progress = viewValue
        // 事业指数
        viewValue = (today.optDouble("career") * 20).toInt()

        mediumTextView = findViewById(R.id.text_work_num)
        mediumTextView.text = viewValue.toString()

        progressBar = findViewById(R.id.bar_work)
        progressBar.progress = viewValue
        // 财运指数
        viewValue = (today.optDouble("money") * 20).toInt()

        mediumTextView = findViewById(R.id.text_money_num)
        mediumTextView.text = viewValue.toString()

        progressBar = findViewById(R.id.bar_money)
        progressBar.progress = viewValue
        // 健康指数
        viewValue = (today.optDouble("health") * 20).toInt()

        mediumTextView = findViewById(R.id.text_health_num)
        // Health is shown only as percentage text, and no progress bar is updated for it.
        mediumTextView.text = "$viewValue%"
        // 今日吉幸颜色
        mediumTextView = findViewById(R.id.text_color)
        mediumTextView.text = today.optString("color")
        // 今日吉幸号码
        mediumTextView = findViewById(R.id.text_number)
        mediumTextView.text = today.optString("number")
        // 今日贵人星座
        mediumTextView = findViewById(R.id.text_guiren)
        mediumTextView.text = today.optString("star")
        // 该星座整年运势
        val year = info.optJSONObject("year")
        // 该星座整年运势综合分析
        mediumTextView = findViewById(R.id.text_zonghe)
        mediumTextView.text = year.optString("summary")
        // 该星座整年爱情运势
        mediumTextView = findViewById(R.id.text_love)
        mediumTextView.text = year.optString("love")
        // 该星座整年事业运势
        mediumTextView = findViewById(R.id.text_career)
        mediumTextView.text = year.optString("career")
        // 该星座整年财运
        mediumTextView = findViewById(R.id.text_money)
        mediumTextView.text = year.optString("money")
    }

    fun showConstellationDialog() {
        // Labels are copied in list order, so a picked position indexes the same entry in
        // mConstellationList.
        if (mDialog == null) {
            val constellationList = ArrayList<String>()

            for (constellation in mConstellationList!!) {
                constellationList.add(constellation.astroname!!)
            }

            mDialog = ConstellationDialog(
                getContext(), object : ConstellationDialog.OnClick {
                    override fun click(position: Int) {
                        // From here on, requests look the sign up by the picked astroid.
                        mType = 2
                        showLoading("")

                        loadConstellationAction(mConstellationList!![position].astroid!!)
                    }

                })
            mDialog!!.show()
            mDialog!!.setTipsTitle("选择星座")
            mDialog!!.setDataList(constellationList)
        } else {
            mDialog!!.show()
        }
    }

    /**
     * The user's uid and token are added only when the id is not -1 and the token is non-empty;
     * otherwise the request carries neither.
     */
    fun loadConstellationAction(constellationId: Int) {
        val formMap = HashMap<String, String>()
        // 用户ID
        if ((getUId() != -1) && (getToken().isNotEmpty())) {
            formMap["uid"] = getUId().toString()
            formMap["token"] = getToken()
        }
        // 1 默认实时信息，2 根据星座id查询
        formMap["type"] = mType.toString()
        // 星座id，若type=2，本参数必须
        if (mType == 2) {
            formMap["astroid"] = constellationId.toString()
        }

        onRequestAction(
            HttpUrls.CONSTELLATION_INFO_URL, HttpUrls.getRequestBody(formMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // The content is made visible before it is filled, so the first success also
                    // reveals the layout.
                    val data = JSONObject(response).optJSONObject("data")

                    val contentView = findViewById<NestedScrollView>(R.id.parent_layout)
                    contentView.visibility = View.VISIBLE

                    setConstellationInfo(data)
                }

                // Errors are ignored, so the screen keeps whatever it showed before.
                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    // Runs after both success and error, so the loading indicator is cleared
                    // either way.
                    hideLoading()
                }

            })
    }

    fun loadConstellationListAction(show: Boolean) {
        // Creates the list before the request so the callback can use it without a null check.
        if (mConstellationList == null) {
            mConstellationList = ArrayList()
        }

        onRequestAction(HttpUrls.CONSTELLATION_LIST_URL, HttpUrls.getRequestBody(null),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val gData = JSONObject(response).optString("data")

                    val type = object : TypeToken<ArrayList<Constellation>>() {

                    }.type
                    // A null result from Gson is replaced by an empty list below, so addAll always
                    // gets a list.
                    var dataList: ArrayList<Constellation>? = Gson().fromJson(gData, type)

                    if (dataList == null) {
                        dataList = ArrayList()
                    }

                    // The same list object is refilled, not replaced, so code holding it sees the
                    // new entries.
                    if (mConstellationList!!.size > 0) {
                        mConstellationList!!.clear()
                    }

                    mConstellationList!!.addAll(dataList)

                    // Only the tap path passes true; the initial load just caches the list.
                    if (show) {
                        showConstellationDialog()
                    }
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    override fun getLayoutId() = R.layout.act_constellation

    /**
     * One list entry parsed by Gson: astroname becomes a picker label and astroid is sent back as
     * the astroid field.
     */
    class Constellation {
        var astroid: Int? = 0
        var astroname: String? = ""
        var date: String? = ""
    }
}
