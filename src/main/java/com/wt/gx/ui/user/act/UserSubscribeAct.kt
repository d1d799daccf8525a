/*
 * Shows the user's appointments as four swipeable tabs, each backed by a UserSubscribeFragment
 * built with a status type, and lets those fragments load their pages through this activity.
 * initView fills the fragment list before it wires the pager. The pager adapter reads that list
 * and the title array by the same position. onLoadDataListAction sends one page request for a
 * given type and hands the reply to the caller's callback.
 */
package com.wt.gx.ui.user.act

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.androidkun.xtablayout.XTabLayout
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.fragment.UserSubscribeFragment
import kotlinx.android.synthetic.main.include_tab_layout.*

/**
 * 我的预约
 */
class UserSubscribeAct:ProAct() {

    // Filled once in initTabLayout. initViewPager dereferences it with !!, so initTabLayout must
    // run first or the pager setup throws.
    var mFragmentList:ArrayList<ProFragment>?=null
    //tabTitle
    var mTitles = arrayOf("全部预约","待处理","已完成","退款")

    override fun getLayoutId(): Int {
        return R.layout.include_tab_layout
    }

    override fun initView() {
        setTitle("我的预约")
        initTabLayout()
        initViewPager()
    }

    private fun initTabLayout(){
        if(mFragmentList==null){
            mFragmentList= ArrayList()
        }
        //全部预约 待处理 已完成 退款
        mFragmentList!!.add(UserSubscribeFragment(this,0))
        // Types are matched to mTitles by position: position 0 ("全部预约") uses type 0, and positions
        // 1 to 3 use 2, 3 and 4. Both lists must keep the same length and order.
        mFragmentList!!.add(UserSubscribeFragment(this,2))//2
        mFragmentList!!.add(UserSubscribeFragment(this,3))//3
        mFragmentList!!.add(UserSubscribeFragment(this,4))//4
        mTitles.forEach {
            //动态添加tab
            xTabLayout.addTab(xTabLayout.newTab().setText(it))
        }
        xTabLayout.setTabMode(XTabLayout.MODE_FIXED)//固定长度
        xTabLayout.addOnTabSelectedListener(object :XTabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: XTabLayout.Tab?) {

            }

            override fun onTabSelected(tab: XTabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {

            }

        })
    }

    // The off-screen limit equals the page count, so with four pages every tab's fragment stays
    // created while the user swipes.
    private fun initViewPager(){
        //设置预加载limit
        viewPager.offscreenPageLimit = mFragmentList!!.size
        viewPager.adapter=object : androidx.fragment.app.FragmentPagerAdapter(supportFragmentManager){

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
                // Uses the same index as getItem, so a fragment list longer than mTitles would
                // throw here.
                return mTitles[position]
            }
        }
        xTabLayout.setupWithViewPager(viewPager)
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    /**
     * 分页加载预约列表
     */
    fun onLoadDataListAction(type:Int,page:Int,callBack:IRequestCallback){
        val map=HashMap<String,String>()
        map["uid"]=getUId().toString()
        map["token"]=getToken()
        map["type"]=type.toString()
        map["page"]=page.toString()
        map["num"]="20"
        // Each page asks for 20 items, with uid and token taken from getUId and getToken. Success,
        // error and finish all reach the caller's callBack through onRequestAction.
        onRequestAction(HttpUrls.USER_SUBSCRIBE_URL,HttpUrls.getRequestBody(map),callBack)
    }
}
