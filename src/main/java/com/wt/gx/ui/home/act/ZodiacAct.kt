/*
 * Shows one day's almanac on screen. The selected day is held in a Calendar, which the previous
 * and next arrows or a bottom date-picker dialog replace. Each change posts that day as yyyy-MM-dd
 * to the zodiac endpoint. The success callback parses the first element of the response's data
 * array with Gson, and setZodiacInfo fills every label, turning several fields into tag views or
 * line-broken text. mCurtDate must be set in initData before any handler runs, because the methods
 * that read it unwrap it with !!.
 */
package com.wt.gx.ui.home.act

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.Gson
import com.valtavia.library.utils.log.HHLog
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.ZodiacResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.act_zodiac.*

import org.json.JSONObject

class ZodiacAct : ProAct() {
    /**
     * The day being shown. It is null until initData runs, and each change assigns a new Calendar
     * instead of mutating the old one.
     */
    var mCurtDate: Calendar? = null
    /**
     * Lookup table for the pengzu field. setZodiacInfo matches each space-separated pengzu token
     * by its first two characters and appends the first entry here that contains them.
     */
    var mPengZuValue = arrayOf(
        "甲不开仓，财物耗亡；","乙不栽植，千株不长；",
        "丙不修灶，必见灾殃；","丁不剃头，头主生疮；",
        "戊不受田，田主不祥；","己不破券，二比并亡；",
        "庚不经络，织机虚张；","辛不合酱，主人不尝；",
        "壬不泱水，更难提防；","癸不词讼，理弱敌强；",
        "子不问卜，自惹祸殃；","丑不冠带，主不还乡；",
        "寅不祭祀，神鬼不尝；","卯不穿井，水泉不香；",
        "辰不哭泣，必主重丧；","巳不远行，财物伏藏；",
        "午不苫盖，屋主更张；","未不服药，毒气入肠；",
        "申不安床，鬼祟入房；","酉不宴客，醉坐颠狂；",
        "戌不吃犬，作怪上床；","亥不嫁娶，不利新郎；"
    )
    override fun getLayoutId() = R.layout.act_zodiac

    override fun initView() {
        setTitle("黄历")
        showRightLabel(R.mipmap.pic_title_icon1)
        // The content stays hidden until the first successful response, so empty labels never
        // show.
        parent_layout.setVisibility(View.GONE)
    }

    override fun initListener() {
        // The day is shifted before reloading because loadZodiacInfoAction reads mCurtDate.
        img_last.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onLastDay()
                loadZodiacInfoAction()
            }
        })
        img_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onNextDay()
                loadZodiacInfoAction()
            }
        })
        text_lunar_date.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               showDateDialog()
            }
        })
        // This area and text_zodiac_date forward their clicks, so all three views open the same
        // picker.
        curt_date_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                text_lunar_date.callOnClick()
            }
        })
        text_zodiac_date.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                text_lunar_date.callOnClick()
            }
        })
    }

    override fun initData() {
        mCurtDate = Calendar.getInstance()
        loadZodiacInfoAction()
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the default locale and time zone.
     */
    fun getTime(date: Date, format: String): String {
        val dateFormat = SimpleDateFormat(format)
        return dateFormat.format(date)
    }

    /**
     * Works on a copy so the previous Calendar is left untouched. Calendar.add rolls over months
     * and years, so 1 March becomes the last day of February.
     */
    fun onLastDay() {
        val calendar = Calendar.getInstance()
        calendar.setTime(mCurtDate!!.getTime())
        calendar.add(Calendar.DATE, -1)
        mCurtDate = calendar
    }

    fun onNextDay() {
        val calendar = Calendar.getInstance()
        calendar.setTime(mCurtDate!!.getTime())
        calendar.add(Calendar.DATE, 1)
        mCurtDate = calendar
    }

    /**
     * Builds a year/month/day picker limited to 1 January 1500 through 1 January 2500. The picker
     * always opens on today's date, not on mCurtDate.
     */
    private fun showDateDialog() {
        val startDate = Calendar.getInstance()
        // Calendar months are zero-based, so 0 means January.
        startDate.set(1500, 0, 1, 0, 0)
        val endDate = Calendar.getInstance()
        endDate.set(2500, 0, 1, 0, 0)

        val pvCyclicDate = TimePickerBuilder(
            getContext(),
            object : OnTimeSelectListener {
                // A picked date replaces mCurtDate and reloads, the same path the arrows take.
                override fun onTimeSelect(date: Date, v: View?) {
                    val calendar = Calendar.getInstance()
                    calendar.setTime(date)
                    mCurtDate = calendar
                    loadZodiacInfoAction()
                    HHLog.e(">>>>>>>>选中的日期：" + getTime(date, "yyyy-MM-dd"))
                }
            })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true)
            .isCyclic(false)
            .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.select_color))
            .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.edit_hint))
            .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.select_color))
            .setDate(Calendar.getInstance())
            .setRangDate(startDate, endDate)
            .isAlphaGradient(true)
            .build()

        // In dialog mode the picker content is stretched full width and anchored to the bottom,
        // with a slide animation and a 30% dim behind it.
        val dialog = pvCyclicDate.getDialog()
        if (dialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvCyclicDate.getDialogContainerLayout().setLayoutParams(params)
            val dialogWindow = dialog.getWindow()
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
                dialogWindow.setGravity(Gravity.BOTTOM)
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvCyclicDate.show()
    }

    fun setZodiacInfo(zodiacInfo: ZodiacResp) {
        // The heading date comes from mCurtDate, not from the response.
        text_curt_date.setText(getTime(mCurtDate!!.getTime(),"yyyy年MM月dd日"))
        text_zodiac_date.setText(zodiacInfo.tiangandizhiyear + "年 " +
                zodiacInfo.tiangandizhimonth + "月 " +
                zodiacInfo.tiangandizhiday + "日 （" +
                zodiacInfo.shengxiao + "）")
        text_lunar_date.setText(zodiacInfo.lubarmonth+zodiacInfo.lunarday)
        // Empty fields are shown as "-".
        text_season.setText(if (zodiacInfo.lmonthname.isEmpty()) "-" else zodiacInfo.lmonthname)
        text_jieqi.setText(if(zodiacInfo.jieqi.isEmpty()) "-" else zodiacInfo.jieqi)
        text_lunar_festival.setText(if(zodiacInfo.lunar_festival.isEmpty()) "-" else zodiacInfo.lunar_festival)
        var festivalTip = "-"
        // Only the first space-separated festival is shown, so "A B" displays "A".
        if (zodiacInfo.festival.isNotEmpty()) {
            val festivalArr = zodiacInfo.festival.split(" ");
            if (festivalArr.size > 0) {
                festivalTip = festivalArr[0]
            } else {
                festivalTip = zodiacInfo.festival
            }
        }
        text_festival.setText(festivalTip)
        setSuitableFlexboxList(zodiacInfo.fitness)
        setAvoidFlexboxList(zodiacInfo.taboo)
        text_chongsha.setText(zodiacInfo.chongsha)

        val suishaStr = zodiacInfo.suisha
        // Every 岁 character is removed from the text.
        val suishaTip = suishaStr.replace("岁", "")
        text_suisha.setText(suishaTip)
        setShenWeiInfo(zodiacInfo.shenwei)

        // The jianshen value is shown with 日 on a second line.
        val jianshenStr = zodiacInfo.jianshen + "\n日"
        text_jianshen.setText(jianshenStr)

        // Handles the comma-separated taishen value. One part is shown as it is. Two parts are
        // joined with a comma and a line break. With three or more, a line break follows the
        // second item, so "a,b,c" becomes "a,b,\nc".
        var taishenStr = zodiacInfo.taishen;
        val arrTaishenStr = taishenStr.split(",");
        when(arrTaishenStr.size){
            0,1 -> {
            }
            2 -> {
                taishenStr = arrTaishenStr[0] + ",\n" +arrTaishenStr[1];
            }
            else -> {
                var taishenTip = ""
                val length = arrTaishenStr.size - 1
                if (length >= 0) {
                    for (i in 0..length) {
                        taishenTip += arrTaishenStr[i] + ","
                        // break the line after the second item
                        if(i==1){
                            taishenTip +="\n";
                        }
                    }
                }
                if (taishenTip.isNotEmpty()) {
                    // Drops the trailing comma added after the last item.
                    taishenTip = taishenTip.substring(0, taishenTip.length - 1)
                }
                taishenStr = taishenTip
            }
        }
        text_taishen.setText(taishenStr)

        // Each pengzu token must have at least two characters for the substring. Tokens with no
        // matching entry add nothing, and each matched saying ends with a newline.
        val pengzuStr = zodiacInfo.pengzu;
        val pengzuArr = pengzuStr.split(" ");
        var pengzu = ""
        for (index in pengzuArr.indices) {
            val pengzuZhi = pengzuArr[index]
            for (value in mPengZuValue) {
                if (value.contains(pengzuZhi.substring(0, 2))) {
                    pengzu += value + "\n";
                    break
                }
            }
        }
        text_pengzu.setText(pengzu)

        text_xingxiu.setText(zodiacInfo.xingsu)
    }

    /**
     * Splits the fitness text on "." and inflates one tag view per part. If the text is empty, the
     * method returns before clearing, so the previous day's tags stay on screen.
     */
    fun setSuitableFlexboxList(fitness: String) {
        if (fitness.isEmpty())
            return
        val arrSuitable = fitness.split(".")
        // Clears the previous day's tags before adding new ones.
        suitable_flexbox.removeAllViews();
        for (index in arrSuitable.indices) {
            val value = arrSuitable[index]
            val zodiacInfoView =
                LayoutInflater.from(getContext()).inflate(R.layout.item_zodiac_flexbox, null);
            val text_item = zodiacInfoView.findViewById(R.id.text_suitable_item) as TextView;
            text_item.setText(value)
            suitable_flexbox.addView(zodiacInfoView)
        }
    }

    /**
     * Does the same as setSuitableFlexboxList but for taboo, reusing the same item layout and text
     * id.
     */
    fun setAvoidFlexboxList(taboo: String) {
        if (taboo.isEmpty())
            return
        val arrAvoid = taboo.split(".")
        avoid_flexbox.removeAllViews();
        for (index in arrAvoid.indices) {
            val value = arrAvoid[index]
            val zodiacInfoView =
                LayoutInflater.from(getContext()).inflate(R.layout.item_zodiac_flexbox, null);
            val text_item = zodiacInfoView.findViewById(R.id.text_suitable_item) as TextView;
            text_item.setText(value)
            avoid_flexbox.addView(zodiacInfoView)
        }
    }

    /**
     * For each label, takes the two characters that start three positions after the label begins:
     * two label characters plus one separator. For example, "喜神：东北" yields "东北". If a label is
     * missing, indexOf returns -1 and the slice starts at index 2.
     */
    fun setShenWeiInfo(shenwei:String){
        var startIndex = shenwei.indexOf("喜神")+3
        var endIndex = startIndex+2
        val xishenStr = shenwei.substring(startIndex,endIndex)
        text_xishen.setText(xishenStr)

        startIndex = shenwei.indexOf("福神")+3
        endIndex = startIndex+2
        val fushenStr = shenwei.substring(startIndex,endIndex)
        text_fushen.setText(fushenStr)

        // The search text here already includes the colon, so the +3 offset lands just past it.
        startIndex = shenwei.indexOf("财神：")+3
        endIndex = startIndex+2
        val caishenStr = shenwei.substring(startIndex,endIndex)
        text_caishen.setText(caishenStr)

        startIndex = shenwei.indexOf("阳贵")+3
        endIndex = startIndex+2
        val yangguiStr = shenwei.substring(startIndex,endIndex)
        text_yanggui.setText(yangguiStr)

        startIndex = shenwei.indexOf("阴贵")+3
        endIndex = startIndex+2
        val yinguiStr = shenwei.substring(startIndex,endIndex)
        text_yingui.setText(yinguiStr)
    }

    fun loadZodiacInfoAction() {
        // The loading indicator shown here is hidden in onRequestFinish.
        showLoading("");
        val params = HashMap<String, String>();
        params["date"] = getTime(mCurtDate!!.getTime(),"yyyy-MM-dd");
        onRequestAction(HttpUrls.ZODIAC_INFO_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String) {
                    // The content is made visible on any success, even when data is empty.
                    parent_layout.setVisibility(View.VISIBLE)
                    // data is expected to be a JSON array string. If it is empty, missing or an
                    // empty list, the current labels are left unchanged, and only element 0 is
                    // ever displayed.
                    val data = JSONObject(response).optString("data");
                    if (data.isNotEmpty()) {
                        val gs = Gson();
                        val zodiacList = gs.fromJson<ArrayList<ZodiacResp>?>(
                            data,
                            ZodiacRespListType().type
                        );
                        if(zodiacList!=null && zodiacList.size > 0){
                            setZodiacInfo(zodiacList[0])
                        }
                    }
                }

                // Errors are ignored here, and the previous content stays on screen.
                override fun onRequestError(msg: String?) {
                }

                override fun onRequestFinish() {
                    hideLoading();
                }
            }
        );
    }
}
