/*
 * Shows the result of a chart lookup as two swipeable tabs, and provides lookups that turn single
 * characters into related text and display colours. initView sets up the toolbar and then builds
 * the tabs and the pager. The string saved under "eightTrayInfo" is read once and passed to both
 * tab fragments. mFragmentList and mTitles are read by index, so fragment 0 and fragment 1 line up
 * with the titles "八字" and "流盘". The two lookup methods keep no state and can be called at any
 * time.
 */
package com.wt.gx.ui.home.act

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.androidkun.xtablayout.XTabLayout
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.wt.gx.R
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.home.fragment.TabEightTrayFragment
import com.wt.gx.ui.home.fragment.TabFlowDiscFragment
import kotlinx.android.synthetic.main.act_eight_tray_result.*

/**
 * 八字排盘结果界面
 */
class EightTrayResultAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_eight_tray_result

    // 每个tabText
    var mTitles = arrayOf<String>("八字", "流盘")

    //  tablayou中加载fragment的集合
    var mFragmentList: ArrayList<ProFragment>? = null

    override fun initView() {
        setTitle("八字排盘")
        showRightLabel(R.mipmap.pic_title_icon1)
        setRightTextView("历史记录")
        // Assumes setRightTextView has already created toolbarRightText, otherwise the !! throws.
        toolbarRightText!!.setTextColor(Color.parseColor("#131313"))
        toolbarRightText!!.setTextSize(15f)
        // Order matters: initTabLayout fills mFragmentList, and initViewPager reads it right away.
        initTabLayout()
        initViewPager()
    }

    override fun initData() {
    }

    override fun initListener() {
        toolbarRightText!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The record screen is closed through closeActivity first, then launched again
                // with onIntent.
                closeActivity(EightTrayRecordAct::class.java)
                onIntent(EightTrayRecordAct::class.java)
            }
        })
    }

    //   加载tabLayout
    private fun initTabLayout() {
        // Only creates the list when it is missing. Calling this method again would append a
        // second pair of fragments and tabs.
        if (mFragmentList == null) {
            mFragmentList = ArrayList<ProFragment>()
        }
        // Falls back to "" when nothing is stored, so both fragments then get an empty string.
        var eightTrayInfo = SPUtils.get("eightTrayInfo", "").toString()
        HHLog.e("排盘信息>>>>>>>>>>" + eightTrayInfo)
        val tabFragment = TabEightTrayFragment(eightTrayInfo)
        mFragmentList!!.add(tabFragment)
//        流盘
        val flowDiscFragment = TabFlowDiscFragment(eightTrayInfo)
        mFragmentList!!.add(flowDiscFragment)
        // One tab per title. With mTitles holding 2 entries, this adds 2 tabs.
        for (i in mTitles.indices) {
            xTabLayout.addTab(xTabLayout.newTab().setText(mTitles.get(i)))
        }
        xTabLayout.setTabMode(XTabLayout.MODE_SCROLLABLE)
        xTabLayout.setTabGravity(1)
        xTabLayout.addOnTabSelectedListener(object :
            XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabReselected(tab: XTabLayout.Tab?) {
            }
        })

    }

    //    添加ViewPager
    private fun initViewPager() {
        // Set to the fragment count (2), so neither page is dropped when the other one is showing.
        viewPager.offscreenPageLimit = mFragmentList!!.size
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragmentList!!.get(position)
            }

            override fun getCount(): Int {
                return mFragmentList!!.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return mTitles.get(position)
            }
        }
        //        将tabLayout与viewPager绑定到一块
        xTabLayout.setupWithViewPager(viewPager)
    }

    //    根据地支获取所有天干  , 拼接
    fun getZangGanByDiZhi(dizhi: String): String {
        // Returns a comma-separated list of characters for one branch character. For example, "寅"
        // gives "甲,丙,戊" and "午" gives "丁,己". Single-item results such as "子" give "癸," with a
        // trailing comma, and any input not in the table gives "".
        when (dizhi) {
            "子" -> return "癸,"
            "丑" -> return "癸,辛,己"
            "寅" -> return "甲,丙,戊"
            "卯" -> return "乙,"
            "辰" -> return "乙,戊,癸"
            "巳" -> return "庚,丙,戊"
            "午" -> return "丁,己"
            "未" -> return "乙,己,丁"
            "申" -> return "戊,庚,壬"
            "酉" -> return "辛,"
            "戌" -> return "辛,丁,戊"
            "亥" -> return "壬,甲"
            else -> return ""
        }
    }

    //    根据文字返回颜色
    fun getColorByText(key: String): Int {
        // Default colour, used for any key that is not in the table below, such as a
        // multi-character string.
        var textColor = "#000000"
        when (key) {
            "乙" -> textColor = "#469E75"
            "甲" -> textColor = "#469E75"
            "寅" -> textColor = "#469E75"
            "卯" -> textColor = "#469E75"
            "亥" -> textColor = "#3E6EC9"
            "壬" -> textColor = "#3E6EC9"
            "子" -> textColor = "#3E6EC9"
            "癸" -> textColor = "#3E6EC9"
            "申" -> textColor = "#F4A438"
            "酉" -> textColor = "#F4A438"
            "庚" -> textColor = "#F4A438"
            "辛" -> textColor = "#F4A438"
            "未" -> textColor = "#937854"
            "己" -> textColor = "#937854"
            "丑" -> textColor = "#937854"
            "戌" -> textColor = "#937854"
            "辰" -> textColor = "#937854"
            "巳" -> textColor = "#EC4F44"
            "丙" -> textColor = "#EC4F44"
            "戊" -> textColor = "#937854"
            "午" -> textColor = "#EC4F44"
            "丁" -> textColor = "#EC4F44"
        }
        // Every value is a literal "#RRGGBB" string, so parseColor gets a valid format here.
        return Color.parseColor(textColor)
    }
}
