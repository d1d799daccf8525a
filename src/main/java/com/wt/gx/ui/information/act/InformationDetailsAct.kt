/*
 * Shows the details of one information item and lets a signed-in user like, collect, share and
 * comment on it. initData checks the "infoId" extra and requests the details; the success callback
 * passes them to setInformationDetails, which fills the page and then asks CommentListPresenter
 * for the first page of comments. The like, collect and share taps go through presenters that call
 * back into setFabulousResult, setCollectResult and setShareUrl. Those callbacks read and update
 * the cached mDetails, which is set only once the details have loaded.
 */
package com.wt.gx.ui.information.act

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.google.gson.Gson
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CommentResp
import com.wt.gx.http.bean.InformationResp
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.interface_.ICommentListInterface
import com.wt.gx.interface_.IFabulousInterface
import com.wt.gx.interface_.IShareInterface
import com.wt.gx.presenter.CollectPresenter
import com.wt.gx.presenter.CommentListPresenter
import com.wt.gx.presenter.FabulousPresenter
import com.wt.gx.presenter.SharePresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.video.helper.VideoPlayerHelper
import com.wt.gx.ui.shop.adapter.ShopCommentAdapter
import com.wt.gx.ui.user.act.UserLoginAct
import com.wt.gx.utils.StringUtils
import com.wt.gx.utils.dialog.InputDialog
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.act_information_details.*

import org.json.JSONObject

/**
 * 资讯详情页面
 */
class InformationDetailsAct : ProAct(), ICollectInterface, ICommentListInterface, IFabulousInterface, IShareInterface {
    /**
     * Created in initCommentList; setCommentList fills it with each loaded comment list.
     */
    var mAdapter: ShopCommentAdapter? = null

    // 收藏，点赞
    var mCollectPresenter: CollectPresenter? = null
    /**
     * Created lazily on the first like tap and reused for later taps.
     */
    var mFabulousPresenter: FabulousPresenter? = null
    /**
     * Built once by initEditView on the first comment tap; later taps reuse the same dialog.
     */
    var mInputDialog: InputDialog? = null
    /**
     * Created in initData; setInformationDetails and the comment-submit callback both dereference
     * it to reload comments.
     */
    var mCommentPresenter: CommentListPresenter? = null

    /**
     * Cached response. The like and collect results change its flags and counts in place, so the
     * UI updates without a reload.
     */
    var mDetails: InformationResp? = null

    override fun getLayoutId(): Int {
        return R.layout.act_information_details
    }

    /**
     * The content and comment count stay hidden until setInformationDetails and setCommentList
     * make them visible.
     */
    override fun initView() {
        setTitle("资讯详情")
        showRightLabel(R.mipmap.pic_title_icon3)

        parent_layout.visibility = View.GONE
        text_commnet_count.visibility = View.GONE
        initWebView()
        initCommentList()
    }

    override fun initListener() {
        text_add_comment.setOnClickListener {
            if (!isValidaLogin()) {
                return@setOnClickListener
            }
            // The dialog has to exist before show(), so initEditView runs on every tap even though
            // it builds the dialog only once.
            initEditView()
            mInputDialog!!.show()
            // Clears any text left over from an earlier comment, since the dialog instance is
            // reused.
            mInputDialog!!.setInitContent("")
        }

        fabulous_layout.setOnClickListener {
            // Unlike the comment button, this check sends a logged-out user straight to
            // UserLoginAct.
            if (!isLogin()) {
                onIntent(UserLoginAct::class.java)
                return@setOnClickListener
            }
            if (mFabulousPresenter == null) {
                mFabulousPresenter = FabulousPresenter(this)
            }

            showLoading("")
            // Type 2 plus the item id is sent; the reply arrives in setFabulousResult, which
            // toggles the local state.
            mFabulousPresenter!!.onFabulousAction(2, getInformationId())


        }

        collect_layout.setOnClickListener {
            if (!isLogin()) {
                onIntent(UserLoginAct::class.java)
                return@setOnClickListener
            }
            // 收藏
            if (mCollectPresenter == null) {
                mCollectPresenter = CollectPresenter(this)
            }

            showLoading("")
            // Same type 2 and id pattern as the like request; the reply arrives in
            // setCollectResult.
            mCollectPresenter!!.onCollectAction(2, getInformationId())
        }

        // 分享
        img_share.setOnClickListener {
            // Sharing targets WeChat only, so without the app a tips dialog is shown instead.
            if (!WXPayUtils.isWxAppInstalled(getContext())) {
                showErrorDialog()
                return@setOnClickListener
            }

            // The presenter fetches a share URL and hands it to setShareUrl, which opens the share
            // dialog.
            SharePresenter(this).loadDataAction()
        }


    }

    override fun initData() {
        // -1 is the default that getInformationId returns when the extra is absent, so an item
        // without an id closes the page at once.
        if (getInformationId() == -1) {
            showToast("资讯id有误！")
            finish()
            return
        }
        showLoading("")
        loadInformationDetailsAction()

        if (mCommentPresenter == null) {
            mCommentPresenter = CommentListPresenter(this)
        }
    }

    private fun initWebView() {
        // Wide viewport plus overview mode scale the HTML to the screen width, and textZoom 100
        // ignores the system font scale.
        webView.settings.javaScriptEnabled = true //支持js
        //  不支持缩放
        webView.settings.setSupportZoom(false)
        //  不显示缩放工具
        webView.settings.builtInZoomControls = false
        //  扩大比例的缩放
        webView.settings.useWideViewPort = true
        //  自适应屏幕
        webView.settings.loadWithOverviewMode = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING;
        //设置文本字体的大小
        webView.settings.textZoom = 100
    }

    private fun initCommentList() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.setLayoutManager(LinearLayoutManager(getContext()))
        mAdapter = ShopCommentAdapter(recyclerView)
        mAdapter!!.setIsShowImg(false)
        recyclerView.adapter = mAdapter
        recyclerView.setItemAnimator(DefaultItemAnimator())
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, childView: View, position: Int) {
                var resp = mAdapter!!.data[position]

            }
        })
    }

    /**
     * The click callback dismisses the dialog and submits only when content is non-null; an empty
     * string is still submitted.
     */
    private fun initEditView() {
        if (mInputDialog == null) {
            mInputDialog = InputDialog(getContext(), object : InputDialog.OnClick {
                override fun click(content: String?) {
                    if (content != null) {
                        mInputDialog!!.dismiss()
                        submitCommentAction(content)
                    }
                }
            })
        }
        mInputDialog!!.setCanceledOnTouchOutside(true)
        val window = mInputDialog!!.window
        // Asks for the soft keyboard to open together with the dialog; this is reapplied on every
        // call.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**
     * Called from the details request's success callback with the parsed response.
     */
    fun setInformationDetails(details: InformationResp) {
        parent_layout.visibility = View.VISIBLE
        mDetails = details

        text_title.text = details.title
        text_create_time.text = details.create_time
        text_look_num.text = details.views.toString()
        val contentStr = details.content
        // The raw content is wrapped by StringUtils with size 15 and colour #000000, then loaded
        // as inline HTML with no base URL.
        webView.loadDataWithBaseURL(
            null,
            StringUtils.getHtmlDataSetFontSizeAndColor(contentStr, 15, "#000000"),
            "text/html",
            "utf-8",
            null
        )


        setFabulousStatus()
        setCollectStatus()
        setCommentNum(details.comment_num)

        var videoUrl = details.video_url
        // The video player is shown and started only when video_url is non-empty; otherwise its
        // view stays gone.
        if(videoUrl.isEmpty()){
            videoView.visibility = View.GONE
        }else{
            videoView.visibility = View.VISIBLE
            VideoPlayerHelper(this, videoView, null).onStartVideo(videoUrl)
        }

        // Loads comment page 1; the result arrives in setCommentList.
        mCommentPresenter!!.onLoadCommentListAction(1, getInformationId())
    }


    fun setFabulousStatus() {
        text_fabulous_num.text = mDetails!!.like_num.toString()
        // is_like 1 shows the selected icon, and any other value shows the normal one;
        // setCollectStatus follows the same rule.
        if (mDetails!!.is_like == 1) {
            img_fabulous.setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            img_fabulous.setImageResource(R.mipmap.pic_fabulous_normal)
        }
    }

    fun setCollectStatus() {
        text_collect_num.text = mDetails!!.collect_num.toString()
        if (mDetails!!.is_collect == 1) {
            img_collect.setImageResource(R.mipmap.pic_collect_select)
        } else {
            img_collect.setImageResource(R.mipmap.pic_collect_normal_black)
        }
    }

    fun setCommentNum(num: Int) {
        // For example, 3 gives "全部评论（3）".
        text_commnet_count.text = "全部评论（" + num.toString() + "）"
    }


    fun getInformationId(): Int {
        // Returns -1 when the "infoId" key is absent, but the extras bundle itself must be
        // present.
        return intent.extras!!.getInt("infoId", -1)
    }

    fun showErrorDialog() {
        var dialog = TipsDialog(getContext())
        dialog!!.show()
        dialog!!.setTipsTitle("温馨提示")
        dialog!!.setTips("请先下载微信APP，才能分享到微信！")
    }

    /**
     * Posts uid, token and the item id as "aid". On success the "data" field of the JSON reply is
     * parsed with Gson into InformationResp.
     */
    fun loadInformationDetailsAction() {
        var map: HashMap<String, String> = HashMap()
        map.put("uid", getUId().toString())
        map.put("token", getToken())
        map.put("aid", getInformationId().toString())

        onRequestAction(HttpUrls.INFORMATION_DETAILS_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    var resp = JSONObject(response).optString("data")
                    var bean = Gson().fromJson(resp, InformationResp::class.java)
                    setInformationDetails(bean)

                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {

                }
            })
    }

    /**
     * The new state is computed from the cached values, not read from dataObj. For example,
     * is_like 0 with like_num 5 becomes is_like 1 with like_num 6, and a second tap brings it back
     * to 0 and 5.
     */
    override fun setFabulousResult(msg: String, dataObj: JSONObject) {
        showToast(msg)
        // 更新点赞状态
        var likeNum = mDetails!!.like_num
        if (mDetails!!.is_like == 1) {
            mDetails!!.is_like = 0
            mDetails!!.like_num = likeNum - 1
        } else {
            mDetails!!.is_like = 1
            mDetails!!.like_num = likeNum + 1
        }
        setFabulousStatus()
    }

    /**
     * Toggles is_collect the same way. For example, is_collect 1 with collect_num 4 becomes
     * is_collect 0 with collect_num 3.
     */
    override fun setCollectResult(msg: String, dataObj: JSONObject) {
        showToast(msg)
        // 更新收藏状态
        var collectNum = mDetails!!.collect_num
        if (mDetails!!.is_collect == 1) {
            mDetails!!.is_collect = 0
            mDetails!!.collect_num = collectNum - 1
        } else {
            mDetails!!.is_collect = 1
            mDetails!!.collect_num = collectNum + 1
        }
        setCollectStatus()
    }

    override fun setCommentList(commentList: ArrayList<CommentResp>) {
        text_commnet_count.visibility = View.VISIBLE
        // The count shown is the size of the loaded list, which replaces the comment_num set from
        // the details.
        setCommentNum(commentList.size)
        // An empty list shows base_empty_layout instead of the RecyclerView and leaves the
        // adapter's old data untouched.
        if (commentList.size == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            mAdapter!!.setData(commentList)
        }

    }

    /**
     * Sends the comment as type 1 with return_id set to the item id; the reply-related fields and
     * the other fields go as empty strings.
     */
    fun submitCommentAction(content: String) {
        showLoading("")


        var map: HashMap<String, String> = HashMap()
        map.put("uid", getUId().toString())
        map.put("token", getToken())
        map.put("pid", "")
        map.put("type", "1")
        // 回复人的UID
        map.put("reply_uid", "")
        map.put("xt_pid", "")
        map.put("content", content)
        // 评论文章ID
        map.put("return_id", getInformationId().toString())
        map.put("comment_type", "")
        map.put("imgarr", "")
        map.put("order_id", "")

        onRequestAction(HttpUrls.COMMENT_ADD_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    var obj = JSONObject(response)
                    showToast(msg)
                    // Reloading page 1 brings in the new comment and refreshes the count through
                    // setCommentList.
                    mCommentPresenter!!.onLoadCommentListAction(1, getInformationId())
                }


                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {

                }
            })
    }


    override fun onResume() {
        super.onResume()
        videoView.resume()
    }

    override fun onBackPressed() {
        // The activity's normal back handling runs only when videoView does not consume the back
        // press.
        if (videoView == null || !videoView!!.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // The page content is reloaded and the video paused each time the activity leaves the
        // foreground.
        webView.reload()
        videoView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.removeAllViews()
        // The WebView's child views are removed before it is destroyed, and the video player is
        // released afterwards.
        webView.destroy()
        videoView?.release()
    }

    /**
     * The WeChat session share uses the app name as its title and the item title as its text. Any
     * other option in the dialog shares to the timeline with the item title and an empty picture
     * URL.
     */
    override fun setShareUrl(shareUrl: String) {

        ShareDialog(getContext(), object : ShareDialog.OnClick {
            override fun click(view: View?) {
                val appName = resources.getString(R.string.app_name)
                val content = mDetails!!.title
                val pictureUrl = ""
                val webUrl = shareUrl
                val share = WXShare(getContext())
                if (view!!.id == R.id.wechat_layout) {
                    share.shareWXSessionAction(appName, content, webUrl, null)
                } else {
                    share.shareWXTimelineAction(content, pictureUrl, webUrl, null)
                }
            }
        }).show()
    }


}
