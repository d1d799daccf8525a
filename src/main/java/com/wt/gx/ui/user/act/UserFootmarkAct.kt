/*
 * Shows the user's browsing footprints in three tabs (course, information, goods), each backed by
 * a fragment paged in a ViewPager. The fragments are built with this activity and use
 * onLoadDataListAction and onDelFootmarkAction to fetch or delete their records. initTabLayout
 * must run before initViewPager, because it fills mFragmentList, which the pager adapter and page
 * limit read. The selected tab is tracked as a 1-based number so the toolbar's clear button can
 * reach the matching fragment.
 */
package com.wt.gx.ui.user.act

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.androidkun.xtablayout.XTabLayout
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.fragment.UserFootmarkCourseFragment
import com.wt.gx.ui.user.fragment.UserFootmarkInformationFragment
import com.wt.gx.ui.user.fragment.UserFootmarkShopFragment

import kotlinx.android.synthetic.main.include_tab_layout.*

import java.util.ArrayList
import java.util.HashMap

/**
 * 我的足迹
 */
class UserFootmarkAct : ProAct() {

    /**
     * Fragment order here matches mTitles and the tab positions: course, information, goods.
     */
    var mFragmentList: ArrayList<ProFragment>? = null

    var mTitles = arrayOf("课程", "资讯", "商品")
    var mCourseFragment: UserFootmarkCourseFragment? = null
    var mInformationFragment: UserFootmarkInformationFragment? = null
    var mShopFragment: UserFootmarkShopFragment? = null

    /**
     * This holds a 1-based tab number, so 1 is the first tab, which is selected at start.
     */
    var mSelectPosition = 1

    override fun initView() {
        setTitle("我的足迹")
        setRightTextView("清空")

        // 初始化TabLayout
        initTabLayout()
        // 初始化ViewPager
        initViewPager()
    }

    override fun initListener() {
        toolbarRightText!!.setOnClickListener {
            // The clear button acts only on the tab currently shown. Each fragment's onClearAction
            // does the actual work.
            when (mSelectPosition) {
                1 -> mCourseFragment!!.onClearAction()
                2 -> mInformationFragment!!.onClearAction()
                3 -> mShopFragment!!.onClearAction()
            }
        }
    }

    override fun initData() {

    }

    /**
     * 初始化TabLayout
     */
    private fun initTabLayout() {
        if (mFragmentList == null) {
            mFragmentList = ArrayList()
        }
        mCourseFragment = UserFootmarkCourseFragment(this@UserFootmarkAct)
        mFragmentList!!.add(mCourseFragment!!)

        mInformationFragment = UserFootmarkInformationFragment(this@UserFootmarkAct)
        mFragmentList!!.add(mInformationFragment!!)

        mShopFragment = UserFootmarkShopFragment(this@UserFootmarkAct)
        mFragmentList!!.add(mShopFragment!!)

        for (title in mTitles) {
            xTabLayout.addTab(xTabLayout.newTab().setText(title))
        }
        xTabLayout.tabMode = XTabLayout.MODE_FIXED
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {

            }

            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // The tab's 0-based position is shifted to 1-based. For example, the goods tab at
                // position 2 becomes 3.
                mSelectPosition = tab!!.position + 1
            }
        })
    }

    /**
     * 初始化ViewPager
     */
    private fun initViewPager() {
        // With three fragments the limit is 3, so the pager keeps all tabs alive instead of
        // recreating them on swipe.
        viewPager.offscreenPageLimit = mFragmentList!!.size
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragmentList!![position]
            }

            override fun getCount(): Int {
                return mFragmentList!!.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                // Titles come from the same array used to add tabs, so the index must stay within
                // its three entries.
                return mTitles[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
            }
        }

        xTabLayout.setupWithViewPager(viewPager)
    }

    /**
     * 足迹数据
     */
    fun onLoadDataListAction(type: Int, page: Int, callBack: IRequestCallback) {
        // 请求参数
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        // The type is passed through unchanged from the calling fragment. The page size is fixed
        // at 20.
        params["type"] = type.toString()
        params["page"] = page.toString()
        params["num"] = "20"

        onRequestAction(HttpUrls.USER_FOOTMARK_URL, HttpUrls.getRequestBody(params), callBack)
    }

    /**
     * 清除足迹
     */
    fun onDelFootmarkAction(type: Int, footId: Int, callBack: IRequestCallback) {
        // 请求参数
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        // A value of -1 leaves the key out of the request. With type 2 and footId -1, only uid,
        // token and type are sent.
        if (type != -1) {
            params["type"] = type.toString()
        }
        if (footId != -1) {
            params["foot_id"] = footId.toString()
        }
        onRequestAction(HttpUrls.USER_FOOTMARK_DEL_URL, HttpUrls.getRequestBody(params), callBack)
    }

    override fun getLayoutId(): Int {
        return R.layout.include_tab_layout
    }
}
