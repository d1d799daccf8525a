/*
 * Hosts one user-related fragment in content_container, chosen by the showType int extra. For the
 * types that need a UserInfoResp, it is read from the serializable userInfo extra. Types 1 and 2
 * show a toast and finish the activity after a one-second delay when userInfo is missing, while
 * type 10 passes it straight to SettingVerifyFragment. Values not listed in the when put no
 * fragment into the container.
 */
package com.wt.gx.ui.user.act

import android.os.Handler

import com.wt.gx.R
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.user.fragment.SettingVerifyFragment
import com.wt.gx.ui.user.fragment.ShareFragment
import com.wt.gx.ui.user.fragment.UserConsumeRecordFragment
import com.wt.gx.ui.user.fragment.UserCouponFragment
import com.wt.gx.ui.user.fragment.UserCourseFragment
import com.wt.gx.ui.user.fragment.UserInfoFragment
import com.wt.gx.ui.user.fragment.UserMemberFragment

/**
 * 个人相关信息界面
 */
class UserAct : ProAct() {

    /**
     * 需要展示的Fragment类型
     */
    private val showFragmentType: Int
        get() {
            val bundle = intent.extras
            return bundle!!.getInt("showType")
        }

    /**
     * 个人信息
     */
    private val userInfo: UserInfoResp?
        get() {
            val bundle = intent.extras ?: return null
            // Returns null when there are no extras or when the userInfo key is absent.
            return bundle.getSerializable("userInfo") as UserInfoResp?
        }

    override fun getLayoutId(): Int {
        return R.layout.act_entry
    }

    override fun initData() {
        when (showFragmentType) {
            // Type 1 checks userInfo, then shows the invite-code page.
            1 -> {//邀请码
                if (userInfo == null) {
                    showToast("邀请码信息有误")
                    // finish runs one second later, after the toast has already been shown.
                    Handler().postDelayed({ finish() }, 1000)
                } else {
                    replaceContainerFragment(R.id.content_container, ShareFragment())
                }
            }
            2 -> {//个人信息
                // Copied to a local variable so the null check can smart-cast it. The getter reads
                // the intent extras again on every access.
                val info = userInfo
                if (info == null) {
                    showToast("个人信息有误")
                    Handler().postDelayed({ finish() }, 1000)
                } else {
                    replaceContainerFragment(R.id.content_container, UserInfoFragment(info))
                }
            }
            5 -> {//优惠券
                replaceContainerFragment(R.id.content_container, UserCouponFragment())
            }
            6 -> {//课程
                replaceContainerFragment(R.id.content_container, UserCourseFragment())
            }
            8 -> {//消费记录
                replaceContainerFragment(R.id.content_container, UserConsumeRecordFragment())
            }
            9 -> {//分享
                replaceContainerFragment(R.id.content_container, ShareFragment())
            }
            10 -> {//认证
                replaceContainerFragment(R.id.content_container, SettingVerifyFragment(userInfo!!))
            }
            11 -> {//成员
                replaceContainerFragment(R.id.content_container, UserMemberFragment())
            }
        }
    }

    override fun initListener() {
    }

    override fun initView() {
        // No title is set here; the toolbar is hidden whichever fragment type is shown.
        hideToolbar()
    }
}
