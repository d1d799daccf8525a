/*
 * Shows the user's favourites as three tabs, each backed by a fragment in a ViewPager. initView
 * builds the fragment list and the tabs first, and initViewPager then reads that list, so the two
 * must run in that order. Each fragment receives this activity. onLoadDataListAction builds the
 * paged favourites request for a given type and page and hands the response to the caller's
 * callback.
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
import com.wt.gx.ui.user.fragment.UserCollectCourseFragment
import com.wt.gx.ui.user.fragment.UserCollectInformationFragment
import com.wt.gx.ui.user.fragment.UserCollectShopFragment

import kotlinx.android.synthetic.main.include_tab_layout.*

/**
 * 我的收藏
 */
class UserCollectAct : ProAct() {

    // Filled in the same order as mTitles, so the fragment and the title at each position line up.
    var mFragmentList: ArrayList<ProFragment>? = null
    var mTitles = arrayOf("课程", "资讯", "商品")

    override fun getLayoutId(): Int {
        return R.layout.include_tab_layout
    }

    override fun initData() {
    }

    override fun initView() {
        setTitle("我的收藏")
        initTabLayout()
        initViewPager()
    }

    override fun initListener() {
    }

    private fun initTabLayout() {
        // The list is only created when null, but each call appends three more fragments, so
        // calling this twice would give six pages.
        if (mFragmentList == null) mFragmentList = ArrayList()
        mFragmentList!!.add(UserCollectCourseFragment(this))
        mFragmentList!!.add(UserCollectInformationFragment(this))
        mFragmentList!!.add(UserCollectShopFragment(this))

        mTitles.forEach {
            xTabLayout.addTab(xTabLayout.newTab().setText(it))
        }


        xTabLayout.setTabMode(XTabLayout.MODE_FIXED)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {}
            override fun onTabSelected(tab: XTabLayout.Tab?) {}
            override fun onTabUnselected(tab: XTabLayout.Tab?) {}
        })
    }

    private fun initViewPager() {
        // With the limit equal to the page count (3), every page stays alive while switching
        // between tabs.
        viewPager.offscreenPageLimit = mFragmentList!!.size
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragmentList!![position]
            }

            override fun getCount(): Int {
                return mFragmentList!!.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return mTitles[position]
            }
        }
        // Links tab selection with page swipes. The pager's titles come from getPageTitle, which
        // indexes mTitles.
        xTabLayout.setupWithViewPager(viewPager)
    }

    /**
     * 加载数据列表
     */
    fun onLoadDataListAction(type: Int, page: Int, callBack: IRequestCallback) {
        val params = hashMapOf<String, String>().apply {
            put("uid", getUId().toString())
            put("token", getToken())
            put("type", type.toString())
            put("page", page.toString())
            put("num", "20")
        }
        onRequestAction(HttpUrls.USER_COLLECT_URL, HttpUrls.getRequestBody(params), callBack)
    }
}
