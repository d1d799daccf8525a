/*
 * Renders a stem-and-branch chart from a JSON string: four pillar columns of text, a row of nine
 * ten-year periods (ages, start years, ten-gods, pairs and nayin), and a row of ten annual entries
 * (ages, years and pairs). The string lives in the fragment arguments. initView builds the eight
 * grid adapters, then initData calls onRefreshData, which needs both the adapters and the inflated
 * views. onRefreshData fills the pillars and period rows, picks the period holding the current
 * year, builds the annual rows from it, and then asks the server for that year's pair. The server
 * reply and taps on a period pair both go through onCheckDaYunGanZhiStatus, which moves the
 * selection across the period rows and rebuilds the annual rows through
 * setLiuNianGanZhiByDaYunGanZhi. Selection lives in each DataBean's isSelect, which the adapters
 * read when they bind a cell.
 */
package com.wt.gx.ui.home.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldManager
import com.valtavia.library.weight.font.MediumManager
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.ZodiacResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.home.act.EightTrayResultAct

import kotlinx.android.synthetic.main.fragment_eight_tray_flow_disc_result.*

import org.json.JSONObject

/**
 * Takes the chart JSON as a string and keeps it in the arguments, so initData can render it once
 * the views exist, also in a fragment the system re-creates.
 */
class TabFlowDiscFragment() : ProFragment() {
    /**
     * The system re-creates fragments through the no-argument primary constructor, so the JSON
     * goes into the arguments Bundle, which is restored, and not into a field, which would be
     * lost.
     */
    constructor(dataResponse: String) : this() { arguments = Bundle().apply { putString("dataResponse", dataResponse) } }

    /**
     * Every adapter stays null until initView runs. onRefreshData and the click handlers
     * dereference them with !!, so they must not run before initView.
     */
    var mDaYunSuiAdapter: ItemAdapter? = null//大运岁数
    var mDaYunYearAdapter: ItemAdapter? = null//大运干支对应的年份
    var mDaYunShiShenAdapter: ItemAdapter? = null//大运干支的十神
    var mGanZhiAdapter: GanZhiAdapter? = null//大运干支
    var mNaYinAdapter: ItemAdapter? = null//纳音五行
    var mLiuNianAgeAdapter: ItemAdapter? = null//流年岁数
    var mLiuNianYearAdapter: ItemAdapter? = null//流年年份
    var mLiuNianGanZhiAdapter: GanZhiAdapter? = null//流年干支

    /**
     * Reads and writes the arguments Bundle directly. A missing key gives "", which onRefreshData
     * logs and ignores. requireArguments throws if the fragment was built with the no-argument
     * constructor and never given arguments.
     */
    var mDataResponse: String
        get() = requireArguments().getString("dataResponse", "")
        set(value) { requireArguments().putString("dataResponse", value) }
    /**
     * Holds the sixty pairs in cycle order, separated by commas. Each entry is exactly two
     * characters, and setLiuNianGanZhiByDaYunGanZhi splits each one into an upper and a lower
     * character.
     */
    var mLiuNianKey= "甲子,乙丑,丙寅,丁卯,戊辰,己巳,庚午,辛未,壬申,癸酉,甲戌,乙亥,丙子,丁丑,戊寅,己卯,庚辰,辛巳,壬午,癸未,甲申,乙酉,丙戌,丁亥,戊子,己丑,庚寅,辛卯,壬辰,癸巳,甲午,乙未,丙申,丁酉,戊戌,己亥,庚子,辛丑,壬寅,癸卯,甲辰,乙巳,丙午,丁未,戊申,己酉,庚戌,辛亥,壬子,癸丑,甲寅,乙卯,丙辰,丁巳,戊午,己未,庚申,辛酉,壬戌,癸亥"


    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_eight_tray_flow_disc_result
    }

    override fun initListener() {
    }

    /**
     * Order among these calls does not matter, but all of them must finish before initData,
     * because onRefreshData fills every adapter they create.
     */
    override fun initView() {
        initDaYunSuiRecyclerView()
        initDaYunYearRecyclerView()
        initDaYunShiShenRecyclerView()
        initDaYunGanZhiRecyclerView()
        initNaYinRecyclerView()
        initLiuNianAgeRecyclerView()
        initLiuNianYearRecyclerView()
        initLiuNianGanZhiRecyclerView()
    }

    /**
     * Renders whatever JSON the arguments hold. The refresh is skipped if the string is empty or
     * the layout is not inflated yet.
     */
    override fun initData() {
        onRefreshData(mDataResponse)
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    /**
     * 大运顺排的岁数
     */
    private fun initDaYunSuiRecyclerView() {
        // Fixed size and disabled nested scrolling let each grid sit inside the page's outer
        // scroll as a static row. The same setup is repeated for all eight grids.
        rv_age.setHasFixedSize(true)
        rv_age.isNestedScrollingEnabled = false
        rv_age.isFocusableInTouchMode = false
        // Nine columns put all nine ten-year periods on one row, so the position in each period
        // grid lines up with the same period in the other period grids.
        val layoutManager = GridLayoutManager(context, 9)
        rv_age.layoutManager = layoutManager
        mDaYunSuiAdapter = ItemAdapter(rv_age)
        // The ten-god grid below uses its own colour. The nayin and annual grids set none, so
        // ItemAdapter falls back to its default.
        mDaYunSuiAdapter!!.setTextColor(Color.parseColor("#353430"))
        rv_age.adapter = mDaYunSuiAdapter
        rv_age.itemAnimator = DefaultItemAnimator()
    }

    /**
     * 大运顺排的年份
     */
    private fun initDaYunYearRecyclerView() {
        rv_year.setHasFixedSize(true)
        rv_year.isNestedScrollingEnabled = false
        rv_year.isFocusableInTouchMode = false
        val layoutManager = GridLayoutManager(context, 9)
        rv_year.layoutManager = layoutManager
        mDaYunYearAdapter = ItemAdapter(rv_year)
        mDaYunYearAdapter!!.setTextColor(Color.parseColor("#353430"))
        rv_year.adapter = mDaYunYearAdapter
        rv_year.itemAnimator = DefaultItemAnimator()
    }

    /**
     * 大运顺排的十神
     */
    private fun initDaYunShiShenRecyclerView() {
        rv_shishen.setHasFixedSize(true)
        rv_shishen.isNestedScrollingEnabled = false
        rv_shishen.isFocusableInTouchMode = false
        val layoutManager = GridLayoutManager(context, 9)
        rv_shishen.layoutManager = layoutManager
        mDaYunShiShenAdapter = ItemAdapter(rv_shishen)
        mDaYunShiShenAdapter!!.setTextColor(Color.parseColor("#977A5B"))
        rv_shishen.adapter = mDaYunShiShenAdapter
        rv_shishen.itemAnimator = DefaultItemAnimator()
    }

    /**
     * 大运干支（起运后每10年一排天干地支）
     */
    private fun initDaYunGanZhiRecyclerView() {
        // The host must be EightTrayResultAct, otherwise this cast throws. The adapter keeps the
        // activity to colour each character with getColorByText.
        val act = context as EightTrayResultAct
        rv_ganzhi.setHasFixedSize(true)
        rv_ganzhi.isNestedScrollingEnabled = false
        rv_ganzhi.isFocusableInTouchMode = false
        val layoutManager = GridLayoutManager(context, 9)
        rv_ganzhi.layoutManager = layoutManager
        mGanZhiAdapter = GanZhiAdapter(rv_ganzhi, act)
        rv_ganzhi.adapter = mGanZhiAdapter
        rv_ganzhi.itemAnimator = DefaultItemAnimator()
        // Tapping a period pair works out that period's pair from its start year in the year grid,
        // then moves the selection to it.
        mGanZhiAdapter!!.setOnItemChildClickListener(object: BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                // itemLayout is the only child view that GanZhiAdapter registers for clicks.
                if (childView!!.id == R.id.itemLayout) {
                    // Reads the year grid at the tapped position, so the year grid must have at
                    // least as many items as the pair grid.
                    val data = mDaYunYearAdapter!!.data.get(position)
                    val year = data.title1
                    // The last digit of the year indexes the ten-entry stem table, and the year
                    // modulo 12 indexes the twelve-entry branch table. For example, 2023 gives
                    // index 3 (癸) and 2023 % 12 = 7 (卯), so the pair is 癸卯. A missing year shows
                    // as 0 and gives index 0 in both tables.
                    val tgIndex = year.substring((year.length-1), year.length).toInt()
                    val tianganYear = mTianGanKey.get(tgIndex)
                    val dizhiIndex = year.toInt()%12
                    val dizhiYear = mDiZhiKey.get(dizhiIndex)
                    HHLog.e("${year}年对应的天干地支年>>>>>>>>>>>${tianganYear}${dizhiYear}")
                    onCheckDaYunGanZhiStatus(position, "${tianganYear}${dizhiYear}")
                }
            }
        })
    }

    /**
     * 大运纳音五行
     */
    private fun initNaYinRecyclerView() {
        rv_nayin.setHasFixedSize(true)
        rv_nayin.isNestedScrollingEnabled = false
        rv_nayin.isFocusableInTouchMode = false
        val layoutManager = GridLayoutManager(context, 9)
        rv_nayin.layoutManager = layoutManager
        mNaYinAdapter = ItemAdapter(rv_nayin)
        rv_nayin.adapter = mNaYinAdapter
        rv_nayin.itemAnimator = DefaultItemAnimator()
    }

    /**
     * 流年岁数
     */
    private fun initLiuNianAgeRecyclerView() {
        rv_liunian_age.setHasFixedSize(true)
        rv_liunian_age.isNestedScrollingEnabled = false
        rv_liunian_age.isFocusableInTouchMode = false
        val layoutManager = GridLayoutManager(context, 10)
        rv_liunian_age.layoutManager = layoutManager
        mLiuNianAgeAdapter = ItemAdapter(rv_liunian_age)
        rv_liunian_age.adapter = mLiuNianAgeAdapter
        rv_liunian_age.itemAnimator = DefaultItemAnimator()
    }

    /**
     * 流年年份
     */
    private fun initLiuNianYearRecyclerView() {
        rv_liunian_year.setHasFixedSize(true)
        rv_liunian_year.isNestedScrollingEnabled = false
        rv_liunian_year.isFocusableInTouchMode = false
        val layoutManager = GridLayoutManager(context, 10)
        rv_liunian_year.layoutManager = layoutManager
        mLiuNianYearAdapter = ItemAdapter(rv_liunian_year)
        rv_liunian_year.adapter = mLiuNianYearAdapter
        rv_liunian_year.itemAnimator = DefaultItemAnimator()
    }

    /**
     * 流年干支
     */
    private fun initLiuNianGanZhiRecyclerView() {
        val act = context as EightTrayResultAct
        rv_liunian_ganzhi.setHasFixedSize(true)
        rv_liunian_ganzhi.isNestedScrollingEnabled = false
        rv_liunian_ganzhi.isFocusableInTouchMode = false
        val layoutManager = GridLayoutManager(context, 10)
        rv_liunian_ganzhi.layoutManager = layoutManager
        mLiuNianGanZhiAdapter = GanZhiAdapter(rv_liunian_ganzhi, act)
        rv_liunian_ganzhi.adapter = mLiuNianGanZhiAdapter
        rv_liunian_ganzhi.itemAnimator = DefaultItemAnimator()
    }

    // 按年份尾数取天干、按年份除12的余数取地支
    var mTianGanKey = arrayOf("庚", "辛", "壬", "癸", "甲", "乙", "丙", "丁", "戊", "己")
    /**
     * The table sizes of ten and twelve match the moduli used on years, so the index stays in
     * range for any non-negative year.
     */
    var mDiZhiKey = arrayOf("申", "酉", "戌", "亥", "子", "丑", "寅", "卯", "辰", "巳", "午", "未")

    /**
     * 刷新数据
     *
     * @param dataResponse
     */
    fun onRefreshData(dataResponse: String) {
        // An empty string is logged and nothing is drawn. Any earlier content in the views stays.
        if (dataResponse.isEmpty()) {
            HHLog.e("八字信息为空")
            return
        }
        // A synthetic view lookup is null until the layout is inflated. This year text stands in
        // for the whole layout, and the refresh is skipped if it is missing.
        if (text_ganshen_year == null) {
            HHLog.e("xml还未初始化")
            return
        }
        val act = context as EightTrayResultAct
        // 千坤造
        val jsonObject = JSONObject(dataResponse)
        // Layer 0 holds four plain texts, layer 1 holds four two-character pairs, and layer 2
        // holds up to three rows of four hidden stems. Each length check fills only the leading
        // columns that are present, so a short array leaves the later views unchanged.
        val qiankunzao = jsonObject.optJSONArray("qiankunzao")
        if (qiankunzao != null) {
            //第零层干神
            if (qiankunzao.length() >= 1) {
                val dizhiArr = qiankunzao.optJSONArray(0)
                if (dizhiArr != null) {
                    if (dizhiArr.length() >= 1) text_ganshen_year.text = dizhiArr.get(0).toString()
                    if (dizhiArr.length() >= 2) text_ganshen_month.text = dizhiArr.get(1).toString()
                    if (dizhiArr.length() >= 3) text_ganshen_day.text = dizhiArr.get(2).toString()
                    if (dizhiArr.length() >= 4) text_ganshen_hour.text = dizhiArr.get(3).toString()
                }
            }
            //第一层天干地支
            if (qiankunzao.length() >= 2) {
                val dizhiArr = qiankunzao.optJSONArray(1)
                if (dizhiArr != null) {
                    if (dizhiArr.length() >= 1) {
                        // Each entry must have at least two characters. The first goes to the
                        // upper text and the second to the lower text, and each is coloured by its
                        // own character.
                        val tiangan = dizhiArr.get(0).toString().substring(0, 1)
                        text_tiangan_year.text = tiangan
                        text_tiangan_year.setTextColor(act.getColorByText(tiangan))
                        val dizhi = dizhiArr.get(0).toString().substring(1, 2)
                        text_dizhi_year.text = dizhi
                        text_dizhi_year.setTextColor(act.getColorByText(dizhi))
                    }
                    if (dizhiArr.length() >= 2) {
                        val tiangan = dizhiArr.get(1).toString().substring(0, 1)
                        text_tiangan_month.text = tiangan
                        text_tiangan_month.setTextColor(act.getColorByText(tiangan))
                        val dizhi = dizhiArr.get(1).toString().substring(1, 2)
                        text_dizhi_month.text = dizhi
                        text_dizhi_month.setTextColor(act.getColorByText(dizhi))
                    }
                    if (dizhiArr.length() >= 3) {
                        val tiangan = dizhiArr.get(2).toString().substring(0, 1)
                        text_tiangan_day.text = tiangan
                        text_tiangan_day.setTextColor(act.getColorByText(tiangan))
                        val dizhi = dizhiArr.get(2).toString().substring(1, 2)
                        text_dizhi_day.text = dizhi
                        text_dizhi_day.setTextColor(act.getColorByText(dizhi))
                    }
                    if (dizhiArr.length() >= 4) {
                        val tiangan = dizhiArr.get(3).toString().substring(0, 1)
                        text_tiangan_hour.text = tiangan
                        text_tiangan_hour.setTextColor(act.getColorByText(tiangan))
                        val dizhi = dizhiArr.get(3).toString().substring(1, 2)
                        text_dizhi_hour.text = dizhi
                        text_dizhi_hour.setTextColor(act.getColorByText(dizhi))
                    }
                }
            }
            //第二层藏干
            if (qiankunzao.length() >= 3) {
                val dizhiArr = qiankunzao.optJSONArray(2)
                if (dizhiArr != null) {
                    if (dizhiArr.length() >= 1) {
                        // Each row of layer 2 must be a JSON array. optString returns "" for a
                        // missing column, and the isNotEmpty checks then leave that cell's
                        // previous text and colour.
                        val longArr1 = dizhiArr.optJSONArray(0)
                        val year1 = longArr1.optString(0)
                        if (year1.isNotEmpty()) {
                            // Inserts a dot after the first character, so "AB" becomes "A·B". The
                            // colour comes from that first character alone.
                            text_zanggan_year1.text = StringBuilder(year1).insert(1, "·")
                            text_zanggan_year1.setTextColor(act.getColorByText(year1.substring(0, 1)))
                        }
                        val month1 = longArr1.optString(1)
                        if (month1.isNotEmpty()) {
                            text_zanggan_month1.text = StringBuilder(month1).insert(1, "·")
                            text_zanggan_month1.setTextColor(act.getColorByText(month1.substring(0, 1)))
                        }
                        val day1 = longArr1.optString(2)
                        if (day1.isNotEmpty()) {
                            text_zanggan_day1.text = StringBuilder(day1).insert(1, "·")
                            text_zanggan_day1.setTextColor(act.getColorByText(day1.substring(0, 1)))
                        }
                        val hour1 = longArr1.optString(3)
                        if (hour1.isNotEmpty()) {
                            text_zanggan_hour1.text = StringBuilder(hour1).insert(1, "·")
                            text_zanggan_hour1.setTextColor(act.getColorByText(hour1.substring(0, 1)))
                        }
                    }
                    if (dizhiArr.length() >= 2) {
                        val longArr2 = dizhiArr.optJSONArray(1)
                        val year2 = longArr2.optString(0)
                        if (year2.isNotEmpty()) {
                            text_zanggan_year2.text = StringBuilder(year2).insert(1, "·")
                            text_zanggan_year2.setTextColor(act.getColorByText(year2.substring(0, 1)))
                        }
                        val month2 = longArr2.optString(1)
                        if (month2.isNotEmpty()) {
                            text_zanggan_month2.text = StringBuilder(month2).insert(1, "·")
                            text_zanggan_month2.setTextColor(act.getColorByText(month2.substring(0, 1)))
                        }
                        val day2 = longArr2.optString(2)
                        if (day2.isNotEmpty()) {
                            text_zanggan_day2.text = StringBuilder(day2).insert(1, "·")
                            text_zanggan_day2.setTextColor(act.getColorByText(day2.substring(0, 1)))
                        }
                        val hour2 = longArr2.optString(3)
                        if (hour2.isNotEmpty()) {
                            text_zanggan_hour2.text = StringBuilder(hour2).insert(1, "·")
                            text_zanggan_hour2.setTextColor(act.getColorByText(hour2.substring(0, 1)))
                        }
                    }
                    if (dizhiArr.length() >= 3) {
                        val longArr3 = dizhiArr.optJSONArray(2)
                        val year3 = longArr3.optString(0)
                        if (year3.isNotEmpty()) {
                            text_zanggan_year3.text = StringBuilder(year3).insert(1, "·")
                            text_zanggan_year3.setTextColor(act.getColorByText(year3.substring(0, 1)))
                        }
                        val month3 = longArr3.optString(1)
                        if (month3.isNotEmpty()) {
                            text_zanggan_month3.text = StringBuilder(month3).insert(1, "·")
                            text_zanggan_month3.setTextColor(act.getColorByText(month3.substring(0, 1)))
                        }
                        val day3 = longArr3.optString(2)
                        if (day3.isNotEmpty()) {
                            text_zanggan_day3.text = StringBuilder(day3).insert(1, "·")
                            text_zanggan_day3.setTextColor(act.getColorByText(day3.substring(0, 1)))
                        }
                        val hour3 = longArr3.optString(3)
                        if (hour3.isNotEmpty()) {
                            text_zanggan_hour3.text = StringBuilder(hour3).insert(1, "·")
                            text_zanggan_hour3.setTextColor(act.getColorByText(hour3.substring(0, 1)))
                        }
                    }
                }
            }
        }

        // 大运
        val dayun = jsonObject.optJSONObject("dayun")
        //起运后的岁数
        val sui = dayun.optJSONArray("sui")
        // When the array exists, the row always gets nine cells. optString fills any missing index
        // with "", so a short array gives blank trailing cells.
        if (sui != null) {
            val dataList = ArrayList<DataBean>()
            for (i in 0..8) {
                val bens = DataBean()
                bens.title1 = sui.optString(i)
                dataList.add(bens)
            }
            mDaYunSuiAdapter!!.setData(dataList)
        }
        //起运后的年份
        val year = dayun.optJSONArray("year")
        // This list stays empty when "year" is absent. The period search then leaves the index at
        // 0, and the server lookup at the end is skipped.
        val dayunYearList = ArrayList<Int>()
        if (year != null) {
            val dataList = ArrayList<DataBean>()
            for (i in 0..8) {
                // optInt gives 0 for a missing or non-numeric entry, so a short array puts 0 into
                // both the grid and the list.
                val yearNum = year.optInt(i)
                val bens = DataBean()
                bens.title1 = yearNum.toString()
                dataList.add(bens)
                dayunYearList.add(yearNum)
            }
            mDaYunYearAdapter!!.setData(dataList)
        }
        //大运十神
        val shishen = dayun.optJSONArray("shishen")
        if (shishen != null) {
            val dataList = ArrayList<DataBean>()
            for (i in 0..8) {
                val bens = DataBean()
                bens.title1 = shishen.optString(i)
                dataList.add(bens)
            }
            mDaYunShiShenAdapter!!.setData(dataList)
        }
        //找出当前的大运是那一个
        var dayunIndex = dayunYearList.size
        for (i in 0..(dayunYearList.size-1)) {
            if (getCurrentYear() < dayunYearList.get(i)) {
                dayunIndex = i
                break
            }
        }
        // dayunIndex is the first period whose start year is after the current year, so stepping
        // back one gives the period that holds today. With starts 2003, 2013, 2023, 2033 and the
        // current year 2025, index 3 becomes 2. Index 0 stays 0, and a list with no later start
        // keeps its size, so the last period is selected.
        if (dayunIndex > 0) dayunIndex = dayunIndex - 1
        //大运岁数的选中状态
        var dayunSelectAge = 0
        // Marks the selected period in the age grid and reads its starting age. That age seeds the
        // ages in the annual row.
        for (i in 0..(mDaYunSuiAdapter!!.data.size-1)) {
            val data = mDaYunSuiAdapter!!.getData().get(i)
            if (i == dayunIndex) {
                data.isSelect = true
                //比如是3岁-12岁大运的话，就取左边的3值
                if (dayunIndex == 0) {
                    // The first period's title is read by its leading digits, which are two for a
                    // start at 10岁. Later titles have "岁" stripped and the rest is parsed as a number.
                    dayunSelectAge = data.title1.takeWhile { it.isDigit() }.toInt()
                } else { //比如是11岁-20岁的大运的话，就取11值
                    // A title that is empty or holds other text besides "岁" makes toInt throw
                    // NumberFormatException.
                    dayunSelectAge = data.title1.replace("岁", "").toInt()
                }
            } else {
                data.isSelect = false
            }
        }
        mDaYunSuiAdapter!!.notifyDataSetChanged()
        //大运年份的选中状态
        var dayunSelectYear = 0
        // Reads the start year of the selected period. The annual row counts up from it, and the
        // first annual pair is derived from it.
        for (i in 0..(mDaYunYearAdapter!!.data.size-1)) {
            val data = mDaYunYearAdapter!!.getData().get(i)
            if (i == dayunIndex) {
                data.isSelect = true
                // dayunSelectYear stays 0 if the year grid is empty.
                dayunSelectYear = data.title1.toInt()
            } else {
                data.isSelect = false
            }
        }
        mDaYunYearAdapter!!.notifyDataSetChanged()
        //大运干支天干地支
        val ganzhi = dayun.optJSONArray("ganzhi")
        if (ganzhi != null) {
            val dataList = ArrayList<DataBean>()
            // Builds nine pairs and marks the one at dayunIndex. optString gives "" for a short
            // array.
            for (i in 0..8) {
                val dayunGanZhi = ganzhi.optString(i)
                val bens = DataBean()
                // The first character goes to the upper text as the stem, and the rest goes to the
                // lower text. A missing entry leaves both empty.
                bens.title1 = dayunGanZhi.take(1)
                bens.title2 = dayunGanZhi.drop(1)
                bens.isSelect = false
                if (i == dayunIndex) {
                    bens.isSelect = true
                }
                dataList.add(bens)
            }
            mGanZhiAdapter!!.setData(dataList)
        }
        //大运干支纳音
        val nayin = dayun.optJSONArray("nayin")
        if (nayin != null) {
            val dataList = ArrayList<DataBean>()
            for (i in 0..8) {
                val bens = DataBean()
                bens.title1 = nayin.optString(i)
                dataList.add(bens)
            }
            mNaYinAdapter!!.setData(dataList)
        }

        //流年年份岁数
        val liunianAgeList = ArrayList<DataBean>()
        val liunianYearList = ArrayList<DataBean>()
        // Builds ten consecutive years from the selected period's start year, with ages counted
        // from its starting age. For example, start age 3 at year 2023 with current year 2025
        // gives cells 3岁…12岁 and 2023…2032, and index 2 (5岁, 2025) is selected in both rows.
        for (i in 0..9) {
            val liunianYear = dayunSelectYear+i
            //流年岁数
            val data1 = DataBean()
            data1.title1 = (dayunSelectAge + i).toString() + "岁"
            //流年年份
            val data2 = DataBean()
            data2.title1 = liunianYear.toString()
            // Only a year equal to the current year is marked. If the current year falls outside
            // these ten years, no annual cell is selected.
            if (liunianYear==getCurrentYear()) {
                data1.isSelect = true
                data2.isSelect = true
            }
            liunianAgeList.add(data1)
            liunianYearList.add(data2)
        }
        mLiuNianAgeAdapter!!.setData(liunianAgeList)
        mLiuNianYearAdapter!!.setData(liunianYearList)
        // The annual pairs start at the pair of the selected period's start year, worked out as the
        // period click does, so each lines up with its year.
        setLiuNianGanZhiByDaYunGanZhi("${mTianGanKey[dayunSelectYear % 10]}${mDiZhiKey[dayunSelectYear % 12]}")
        //获取接口数据重新覆盖大运的干支数据，并加载流年数据（没有起运年份时无从查询）
        if (dayunIndex < dayunYearList.size) loadDefaultTianGanDiZhiYearAction(dayunYearList.get(dayunIndex), dayunIndex)
    }

    /**
     * 大运排盘，干支点击后的选中处理
     */
    fun onCheckDaYunGanZhiStatus(position: Int, tiangandizhiYear: String) {
        // position must be valid in the pair, age and year grids, because each of them is indexed
        // with it. The ten-god and nayin grids keep no selection and are not touched.
        val data = mGanZhiAdapter!!.getData().get(position)
        //大运天干地支选中状态
        for (i in 0..(mGanZhiAdapter!!.data.size-1)) {
            val trans = mGanZhiAdapter!!.getData().get(i)
            trans.isSelect = false
            if (i == position) {
                trans.isSelect = true
            }
        }
        mGanZhiAdapter!!.notifyDataSetChanged()
        //大运岁数选中状态
        val dayunSui = mDaYunSuiAdapter!!.getData().get(position)
        var ageStart = 0
        // Uses the same parsing rule as onRefreshData, so a manual tap and the automatic selection
        // give the same starting age.
        if (position == 0) {
            // Uses the same parsing rule as onRefreshData: the leading digits at position 0, and
            // the number without "岁" elsewhere.
            ageStart = dayunSui.title1.takeWhile { it.isDigit() }.toInt()
        } else {
            ageStart = dayunSui.title1.replace("岁", "").toInt()
        }
        for (i in 0..(mDaYunSuiAdapter!!.data.size-1)) {
            val trans = mDaYunSuiAdapter!!.getData().get(i)
            trans.isSelect = false
            if (i == position) {
                trans.isSelect = true
            }
        }
        mDaYunSuiAdapter!!.notifyDataSetChanged()
        //大运年份选中状态
        val dayunYear = mDaYunYearAdapter!!.getItem(position)
        val dayunYearStart = dayunYear.title1.toInt()
        for (i in 0..(mDaYunYearAdapter!!.data.size-1)) {
            val trans = mDaYunYearAdapter!!.getData().get(i)
            trans.isSelect = false
            if (i == position) {
                trans.isSelect = true
            }
        }
        mDaYunYearAdapter!!.notifyDataSetChanged()
        //流年岁数
        val liunianAgeList = ArrayList<DataBean>()
        val liunianYearList = ArrayList<DataBean>()
        // Rebuilds both annual rows with new DataBeans, so no selection from an earlier period
        // carries over.
        for (i in 0..9) {
            //流年岁数
            val data1 = DataBean()
            data1.title1 = (ageStart + i).toString() + "岁"
            //流年年份
            val year = dayunYearStart+i
            val data2 = DataBean()
            data2.title1 = year.toString()
            if (year == getCurrentYear()) {
                data1.isSelect = true
                data2.isSelect = true
            }
            liunianAgeList.add(data1)
            liunianYearList.add(data2)
        }
        mLiuNianAgeAdapter!!.setData(liunianAgeList)
        mLiuNianYearAdapter!!.setData(liunianYearList)
        //大运那一行的干支的选中状态，流年中就展示这个干支开始的流年
        setLiuNianGanZhiByDaYunGanZhi(tiangandizhiYear)
    }

    /**
     * 大运那一行的干支的选中状态，流年中就展示这个干支开始的流年
     *
     * @param selectGanZhi
     */
    fun setLiuNianGanZhiByDaYunGanZhi(selectGanZhi: String) {
        //大运那一行的干支的选中状态，流年中就展示这个干支开始的流年
        val liunianSplitList = mLiuNianKey.split(",")
        var liunianGanZhiIndex = -1
        val liunianGanZhiList = ArrayList<DataBean>()
        for (i in liunianSplitList.indices) {
            val liuniangz = liunianSplitList[i]
            // The table holds no repeated pair. A string that is not exactly one of its entries
            // leaves the index at -1.
            if (liuniangz == selectGanZhi) {
                liunianGanZhiIndex = i
            }
            val liunianganzhi = DataBean()
            liunianganzhi.title1 = liuniangz.substring(0, 1)
            liunianganzhi.title2 = liuniangz.substring(1, 2)
            liunianGanZhiList.add(liunianganzhi)
        }
        // A pair not in the cycle gives no annual pairs, so the row is cleared.
        if (liunianGanZhiIndex < 0) {
            mLiuNianGanZhiAdapter!!.setData(ArrayList())
            return
        }

        //只取后期的60个流年里面的10个数据
        val wrappedGanZhiList = ArrayList<DataBean>()
        // Takes every pair from the match to the end of the cycle. Only the first ten are used
        // below.
        for (i in liunianGanZhiIndex until liunianGanZhiList.size) {
            wrappedGanZhiList.add(liunianGanZhiList[i])
        }
        // Wraps around the cycle when fewer than ten remain. Index 55 gives 55…59, and 0…4 are
        // appended to make ten. Because the table has sixty entries, the list always reaches ten.
        if (wrappedGanZhiList.size < 10) {//不够10个干支，把前面的往后面补充够10个
            for (i in 0 until 10 - wrappedGanZhiList.size) {
                wrappedGanZhiList.add(liunianGanZhiList[i])
            }
        }

        //找出流年年份中当前年份的位置，流年干支中对应位置选中
        var currentGanZhiIndex = -1
        // The year row gives the position of the current year. The ganzhi row starts at the pair
        // of the selected period's start year, so position i lines up with the start year plus i.
        for (i in mLiuNianYearAdapter!!.data.indices) {
            val liuNianData = mLiuNianYearAdapter!!.getData().get(i)
            val year = liuNianData.title1.toInt()
            if (year == getCurrentYear()) {
                currentGanZhiIndex = i
                break
            }
        }
        val liuNianGanZhiList = ArrayList<DataBean>()
        // This check always passes once the wrap-around has run, so the row always gets exactly
        // ten pairs.
        if (wrappedGanZhiList.size >= 10) {
            for (i in 0..9) {
                val bens = wrappedGanZhiList[i]
                if (i == currentGanZhiIndex) { //干支选中加底色
                    bens.isSelect = true
                }
                liuNianGanZhiList.add(bens)
            }
        }
        mLiuNianGanZhiAdapter!!.setData(liuNianGanZhiList)
    }

    /**
     * 加载初始大运的时候显示的那个天干地支年
     *
     * @param year
     * @param index
     */
    fun loadDefaultTianGanDiZhiYearAction(year: Int, index: Int) {
        // Starts as the period chosen in onRefreshData, and may step back one period depending on
        // the server reply.
        var selectIndex = index
        // The loading indicator is hidden in onRequestFinish.
        showLoading("")
        val map = hashMapOf<String, String>()
        // Sends the period's start year with a fixed month and day as the request's "date" field.
        map["date"] = "$year-06-01"
        onRequestAction(HttpUrls.ZODIAC_INFO_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // The "data" field is a JSON array of ZodiacResp. Only its first element is used,
                // and an empty or missing list leaves the selection as onRefreshData set it.
                val data = JSONObject(response).optString("data")
                if (data.isNotEmpty()) {
                    val zodiacList = Gson().fromJson<ArrayList<ZodiacResp>>(data, object : TypeToken<ArrayList<ZodiacResp>>() {}.type)
                    if (zodiacList != null && zodiacList.size > 0) {
                        val zodiacResp = zodiacList[0]
                        //干支流年
                        var tiangandizhiyear = zodiacResp.tiangandizhiyear
                        //所选大运起运年正是今年，但接口返回的干支年与当前干支年不一致时，选中前一个大运
                        if (index > 0 && year == getCurrentYear() && !Apps.mTianGanDiZhiYear.equals(tiangandizhiyear)) {
                            // The annual pairs then start at the earlier period's start year,
                            // whose pair is worked out as the period click does.
                            selectIndex = index - 1
                            val earlierYear = mDaYunYearAdapter!!.getItem(selectIndex).title1.toInt()
                            tiangandizhiyear = "${mTianGanKey[earlierYear % 10]}${mDiZhiKey[earlierYear % 12]}"
                        }
                        // Applies the selection as a tap on that period would, so the server reply
                        // and a user tap end in the same state.
                        onCheckDaYunGanZhiStatus(selectIndex, tiangandizhiyear)
                    }
                }
            }

            // On error, nothing changes, and the selection and annual rows from onRefreshData
            // stay.
            override fun onRequestError(response: String?) {
            }

            // Runs after success and after error alike, so the loading indicator opened above is
            // always closed.
            override fun onRequestFinish() {
                hideLoading()
            }

        })
    }

    /**
     * 天干地支
     */
    class GanZhiAdapter(recyclerView: RecyclerView, act: EightTrayResultAct) : BGARecyclerViewAdapter<DataBean>(recyclerView, R.layout.item_eight_tray_ganzhi) {

        /**
         * Used only to colour the characters of cells that are not selected.
         */
        var proAct:EightTrayResultAct = act

        /**
         * Makes taps on itemLayout reach the fragment's item-child listener with the cell's
         * adapter position.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        /**
         * Both branches set the background and both text colours, so a recycled cell never keeps
         * the look of its previous selection. A selected cell gets a yellow circle with white
         * text, and any other cell gets a grey background with each character coloured by itself.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: DataBean) {
            val text1 = helper.getTextView(R.id.text_ganzhi1)
            text1.text = model.title1
            val text2 = helper.getTextView(R.id.text_ganzhi2)
            text2.text = model.title2
            val layout = helper.getView(R.id.itemLayout) as LinearLayout
            if (model.isSelect) {
                layout.setBackgroundResource(R.drawable.base_circle_yellow_fill)
                text1.setTextColor(Color.parseColor("#FFFFFF"))
                text2.setTextColor(Color.parseColor("#FFFFFF"))
            } else {
                layout.setBackgroundColor(Color.parseColor("#F5F5F5"))
                text1.setTextColor(proAct.getColorByText(model.title1))
                text2.setTextColor(proAct.getColorByText(model.title2))
            }
        }
    }

    /**
     * 单行文字条目（岁数、年份、十神、纳音）
     */
    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<DataBean>(recyclerView, R.layout.item_eight_tray_year) {


        /**
         * 文字颜色，为-1时使用默认颜色
         */
        private var mTextColor: Int = -1

        fun getTextColor(): Int {
            return mTextColor
        }

        fun setTextColor(textColor: Int) {
            this.mTextColor = textColor
        }

        /**
         * -1 is the sentinel for "no colour set". The packed int for opaque white is also -1, so
         * setting white falls back to the default colour.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: DataBean) {
            val text = helper.getTextView(R.id.text_item)
            text.text = model.title1
            if (mTextColor == -1) {
                text.setTextColor(Color.parseColor("#353430"))
            } else {
                text.setTextColor(mTextColor)
            }
            // Selection is shown only by weight: bold when selected and medium otherwise. The
            // colour stays the same.
            if (model.isSelect) {
                text.typeface = BoldManager.getFont(mContext, 0)
            } else {
                text.typeface = MediumManager.getFont(mContext, 0)
            }
        }
    }

    /**
     * title2 is read only by GanZhiAdapter, as the lower character. ItemAdapter shows title1
     * alone. isSelect starts false, and each rebuild sets it again.
     */
    class DataBean {
        var title1: String = ""
        var title2: String = ""
        var isSelect: Boolean = false
    }

}
