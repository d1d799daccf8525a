/*
 * Renders one JSON response into a grid of text views laid out as year, month, day and hour
 * columns, plus two single fields. onRefreshData parses the string with org.json and reads the
 * arrays under qiankunzao, nayin, xunkong and shensha and the strings taiyuan and minggong. It
 * writes each value into a view that it looks up by id in the inflated layout. Colours and the
 * values derived from each dizhi character come from the hosting EightTrayResultAct, so the
 * fragment must be attached to that activity while it renders. Where an array key or index is
 * absent, the views it would fill keep their previous text, while taiyuan and minggong are always
 * overwritten.
 */
package com.wt.gx.ui.home.fragment

import android.os.Bundle

import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.home.act.EightTrayResultAct

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the raw JSON passed in at construction (kept in the arguments, so a fragment the system
 * re-creates has it too). initData renders it once, and onRefreshData can be called again later
 * with new data.
 */
class TabEightTrayFragment() : ProFragment() {
    /**
     * The no-arg primary constructor stays so the framework can instantiate the fragment itself.
     * This constructor only packs the string under the key that mDataResponse reads.
     */
    constructor(dataResponse: String) : this() { arguments = Bundle().apply { putString("dataResponse", dataResponse) } }
    /**
     * Reads the Bundle on every access and defaults to "" when the key is absent. Both accessors
     * call requireArguments(), which throws IllegalStateException if the fragment was built with
     * the no-arg constructor and never given arguments. Setting this does not re-render anything,
     * and onRefreshData never writes it back.
     */
    var mDataResponse: String
        get() = requireArguments().getString("dataResponse", "")
        set(value) { requireArguments().putString("dataResponse", value) }

    /**
     * This layout must contain every view id that onRefreshData looks up, because most lookups are
     * dereferenced straight away without a null check.
     */
    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_eight_tray_result
    }
    override fun initView() {
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    /**
     * Renders whatever string is held in the arguments. With the default "", onRefreshData logs
     * and returns at its first check and touches no view.
     */
    override fun initData() {
        onRefreshData(mDataResponse)
    }

    /**
     * Each section is guarded on its own. A key that is missing makes optJSONArray return null and
     * skips that whole section, and a short array fills only its leading columns. Because the
     * method writes only what is present, a second call with sparser data leaves older values
     * visible in the views it skips.
     */
    fun onRefreshData(dataResponse: String) {
        // Stops before any parsing, so an empty string leaves the views untouched and throws
        // nothing.
        if (dataResponse.isEmpty()) {
            HHLog.e("八字信息为空")
            return
        }

        // requireView() throws if the fragment has no view yet. This null check returns early only
        // when the inflated layout has no text_ganshen_year view.
        var yearView: MediumTextView? = requireView().findViewById(R.id.text_ganshen_year)
        if (yearView == null) {
            HHLog.e("xml还未初始化")
            return
        }

        // The cast throws if the fragment is attached to any other activity, or to none. The act
        // reference is used for colours and for the comma-separated lists looked up from each
        // dizhi character.
        val act = context as EightTrayResultAct
        // Text that is not valid JSON makes this throw JSONException, which is not caught here.
        // The exception occurs after the early checks and before any view is written.
        val json = JSONObject(dataResponse)
        var qiankunzao: JSONArray? = json.optJSONArray("qiankunzao")
        qiankunzao?.let {
            if (it.length() >= 1) {
                // The first element is an array of up to four strings. Each string is copied as is
                // into the ganshen view of the matching column, with index 0 as year through index
                // 3 as hour.
                var item = it.optJSONArray(0)
                item?.let {
                    if (it.length() >= 1) {
                        requireView().findViewById<MediumTextView>(R.id.text_ganshen_year).text =
                            it.get(0).toString()
                    }
                    if (it.length() >= 2) {
                        requireView().findViewById<MediumTextView>(R.id.text_ganshen_month).text =
                            it.get(1).toString()
                    }
                    if (it.length() >= 3) {
                        requireView().findViewById<MediumTextView>(R.id.text_ganshen_day).text =
                            it.get(2).toString()
                    }
                    if (it.length() >= 4) {
                        requireView().findViewById<MediumTextView>(R.id.text_ganshen_hour).text =
                            it.get(3).toString()
                    }
                }
            }
            // This is back in the outer let, so it refers to qiankunzao again. The inner let above
            // shadowed the name only inside its own block.
            if (it.length() >= 2) {
                // The second element holds up to four entries, one per column. Each entry is split
                // into its first character, shown in the tiangan view, and its second character,
                // shown in the dizhi view. Both characters are coloured via act.getColorByText.
                // For example, the entry "XY" gives "X" and "Y". An entry shorter than two
                // characters makes substring throw StringIndexOutOfBoundsException.
                var item = it.optJSONArray(1)
                item?.let {
                    if (it.length() >= 1) {
                        // get(0) throws JSONException if the element is missing, but the length
                        // check above guarantees the element exists. Any JSON value is turned into
                        // text by toString() before the split.
                        var str = it.get(0).toString()
                        str = str.substring(0, 1)
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_year).text = str
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_year)
                            .setTextColor(act.getColorByText(str))

                        str = it.get(0).toString()
                        str = str.substring(1, 2)
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_year).text = str
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_year)
                            .setTextColor(act.getColorByText(str))

                        // The zanggan come back comma-separated, and only the first three are
                        // shown. Two empty entries are appended, so all three slots are always
                        // written and a branch with fewer stems blanks the slots it lacks.
                        var strArray = (act.getZangGanByDiZhi(str) + ",,").split(",")
                        if (strArray.size >= 1) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_year1).text =
                                strArray[0]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_year1)
                                .setTextColor(act.getColorByText(strArray[0]))
                        }
                        if (strArray.size >= 2) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_year2).text =
                                strArray[1]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_year2)
                                .setTextColor(act.getColorByText(strArray[1]))
                        }
                        if (strArray.size >= 3) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_year3).text =
                                strArray[2]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_year3)
                                .setTextColor(act.getColorByText(strArray[2]))
                        }
                    }

                    // Applies the same split as the year entry to index 1, for the month views.
                    // The day and hour blocks below repeat it for indices 2 and 3.
                    if (it.length() >= 2) {
                        var str = it.get(1).toString()
                        str = str.substring(0, 1)
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_month).text =
                            str
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_month)
                            .setTextColor(act.getColorByText(str))

                        str = it.get(1).toString()
                        str = str.substring(1, 2)
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_month).text = str
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_month)
                            .setTextColor(act.getColorByText(str))

                        // As a worked example, a result of "A,B" becomes "A,B,," and splits into
                        // ["A","B","",""]. The three slots then get A, B and "", and the fourth
                        // piece is ignored. An empty result gives ["","",""], which blanks all
                        // three slots.
                        var strArray = (act.getZangGanByDiZhi(str) + ",,").split(",")
                        if (strArray.size >= 1) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_month1).text =
                                strArray[0]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_month1)
                                .setTextColor(act.getColorByText(strArray[0]))
                        }
                        if (strArray.size >= 2) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_month2).text =
                                strArray[1]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_month2)
                                .setTextColor(act.getColorByText(strArray[1]))
                        }
                        if (strArray.size >= 3) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_month3).text =
                                strArray[2]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_month3)
                                .setTextColor(act.getColorByText(strArray[2]))
                        }
                    }

                    if (it.length() >= 3) {
                        var str = it.get(2).toString()
                        str = str.substring(0, 1)
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_day).text = str
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_day)
                            .setTextColor(act.getColorByText(str))

                        str = it.get(2).toString()
                        str = str.substring(1, 2)
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_day).text = str
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_day)
                            .setTextColor(act.getColorByText(str))

                        var strArray = (act.getZangGanByDiZhi(str) + ",,").split(",")
                        if (strArray.size >= 1) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_day1).text =
                                strArray[0]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_day1)
                                .setTextColor(act.getColorByText(strArray[0]))
                        }
                        if (strArray.size >= 2) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_day2).text =
                                strArray[1]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_day2)
                                .setTextColor(act.getColorByText(strArray[1]))
                        }
                        if (strArray.size >= 3) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_day3).text =
                                strArray[2]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_day3)
                                .setTextColor(act.getColorByText(strArray[2]))
                        }
                    }

                    if (it.length() >= 4) {
                        var str = it.get(3).toString()
                        str = str.substring(0, 1)
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_hour).text = str
                        requireView().findViewById<BoldTextView>(R.id.text_tiangan_hour)
                            .setTextColor(act.getColorByText(str))

                        str = it.get(3).toString()
                        str = str.substring(1, 2)
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_hour).text = str
                        requireView().findViewById<BoldTextView>(R.id.text_dizhi_hour)
                            .setTextColor(act.getColorByText(str))

                        var strArray = (act.getZangGanByDiZhi(str) + ",,").split(",")
                        if (strArray.size >= 1) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_hour1).text =
                                strArray[0]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_hour1)
                                .setTextColor(act.getColorByText(strArray[0]))
                        }
                        if (strArray.size >= 2) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_hour2).text =
                                strArray[1]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_hour2)
                                .setTextColor(act.getColorByText(strArray[1]))
                        }
                        if (strArray.size >= 3) {
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_hour3).text =
                                strArray[2]
                            requireView().findViewById<BoldTextView>(R.id.text_zanggan_hour3)
                                .setTextColor(act.getColorByText(strArray[2]))
                        }
                    }
                }
            }

            // The third element holds three inner arrays, read in order as itemYear, itemMonth and
            // itemDay, and each inner array is indexed by column. The zhishen view for column k
            // joins element k of all three arrays, so each view reads across the three arrays
            // rather than down one of them.
            if (it.length() >= 3) {
                var itemArray = it.optJSONArray(2)
                var itemYear = itemArray.optJSONArray(0)
                var itemMonth = itemArray.optJSONArray(1)
                var itemDay = itemArray.optJSONArray(2)

                // Each non-empty entry drops its first character; the lines are joined by "\n"
                //年柱
                var str0 = itemYear.optString(0)
                // As a worked example, take itemYear[0] = "aP", itemMonth[0] = "" and itemDay[0] =
                // "bQ". The year view then shows "P\nQ", because the empty middle entry is skipped
                // without adding a separator. optString returns "" for a missing index, so a short
                // inner array also counts as empty.
                var str = if (str0.isEmpty()) "" else str0.substring(1)
                var str1 = itemMonth.optString(0)
                // The separator is added whenever this entry is non-empty, even if str is still
                // "". An empty first entry followed by a non-empty one therefore produces text
                // that starts with a newline.
                str = if (str1.isEmpty()) str else str + "\n" + str1.substring(1)
                var str2 = itemDay.optString(0)
                str = if (str2.isEmpty()) str else str + "\n" + str2.substring(1)
                requireView().findViewById<MediumTextView>(R.id.text_zhishen_year).text = str
                //月柱
                str0 = itemYear.optString(1)
                str = if (str0.isEmpty()) "" else str0.substring(1)
                str1 = itemMonth.optString(1)
                str = if (str1.isEmpty()) str else str + "\n" + str1.substring(1)
                str2 = itemDay.optString(1)
                str = if (str2.isEmpty()) str else str + "\n" + str2.substring(1)
                requireView().findViewById<MediumTextView>(R.id.text_zhishen_month).text = str
                //日柱
                str0 = itemYear.optString(2)
                str = if (str0.isEmpty()) "" else str0.substring(1)
                str1 = itemMonth.optString(2)
                str = if (str1.isEmpty()) str else str + "\n" + str1.substring(1)
                str2 = itemDay.optString(2)
                str = if (str2.isEmpty()) str else str + "\n" + str2.substring(1)
                requireView().findViewById<MediumTextView>(R.id.text_zhishen_day).text = str
                //时柱
                str0 = itemYear.optString(3)
                str = if (str0.isEmpty()) "" else str0.substring(1)
                str1 = itemMonth.optString(3)
                str = if (str1.isEmpty()) str else str + "\n" + str1.substring(1)
                str2 = itemDay.optString(3)
                str = if (str2.isEmpty()) str else str + "\n" + str2.substring(1)
                requireView().findViewById<MediumTextView>(R.id.text_zhishen_hour).text = str
            }
        }

        // Both this array and xunkong below are plain string arrays, one entry per column in year,
        // month, day, hour order. Each entry is copied unchanged. A missing key skips the section,
        // and a missing index within the length bound cannot occur.
        var nayin: JSONArray? = json.optJSONArray("nayin")
        nayin?.let {
            if (it.length() >= 1) {
                requireView().findViewById<MediumTextView>(R.id.text_nayin_year).text =
                    it.optString(0)
            }
            if (it.length() >= 2) {
                requireView().findViewById<MediumTextView>(R.id.text_nayin_month).text =
                    it.optString(1)
            }
            if (it.length() >= 3) {
                requireView().findViewById<MediumTextView>(R.id.text_nayin_day).text =
                    it.optString(2)
            }
            if (it.length() >= 4) {
                requireView().findViewById<MediumTextView>(R.id.text_nayin_hour).text =
                    it.optString(3)
            }
        }

        // Uses the same column mapping as nayin, but writes into the kongwang views.
        var xunkong: JSONArray? = json.optJSONArray("xunkong")
        xunkong?.let {
            if (it.length() >= 1) {
                requireView().findViewById<MediumTextView>(R.id.text_kongwang_year).text =
                    it.optString(0)
            }
            if (it.length() >= 2) {
                requireView().findViewById<MediumTextView>(R.id.text_kongwang_month).text =
                    it.optString(1)
            }
            if (it.length() >= 3) {
                requireView().findViewById<MediumTextView>(R.id.text_kongwang_day).text =
                    it.optString(2)
            }
            if (it.length() >= 4) {
                requireView().findViewById<MediumTextView>(R.id.text_kongwang_hour).text =
                    it.optString(3)
            }
        }

        // Each of up to four elements is itself an array of strings. The strings are stacked one
        // per line into the shensha view of the matching column.
        var shensha: JSONArray? = json.optJSONArray("shensha")
        shensha?.let {
            if (it.length() >= 1) {
                var item = it.optJSONArray(0)
                // Setting count to length - 1 makes 0..count cover every index. An empty inner
                // array gives the empty range 0..-1, so the view is set to "". Each entry is
                // followed by "\n", so the text ends with a newline; for example, ["a","b"]
                // becomes "a\nb\n".
                val count = item.length() - 1
                var str = ""
                for (index in 0..count) {
                    str += item.optString(index) + "\n"
                }
                requireView().findViewById<MediumTextView>(R.id.text_shensha_year).text = str

            }
            if (it.length() >= 2) {
                var item = it.optJSONArray(1)
                val count = item.length() - 1
                var str = ""
                for (index in 0..count) {
                    str += item.optString(index) + "\n"
                }
                requireView().findViewById<MediumTextView>(R.id.text_shensha_month).text = str
            }
            if (it.length() >= 3) {
                var item = it.optJSONArray(2)
                val count = item.length() - 1
                var str = ""
                for (index in 0..count) {
                    str += item.optString(index) + "\n"
                }
                requireView().findViewById<MediumTextView>(R.id.text_shensha_day).text = str
            }
            if (it.length() >= 4) {
                var item = it.optJSONArray(3)
                val count = item.length() - 1
                var str = ""
                for (index in 0..count) {
                    str += item.optString(index) + "\n"
                }
                requireView().findViewById<MediumTextView>(R.id.text_shensha_hour).text = str
            }
        }

        // optString on the object returns "" for a missing key. Unlike the array sections, this
        // view and the minggong view below are therefore always written, and they are blanked when
        // their key is absent.
        var taiyuan = json.optString("taiyuan")
        requireView().findViewById<MediumTextView>(R.id.text_taiyuan).text = taiyuan

        var minggong = json.optString("minggong")
        requireView().findViewById<MediumTextView>(R.id.text_minggong).text = minggong
    }
}
