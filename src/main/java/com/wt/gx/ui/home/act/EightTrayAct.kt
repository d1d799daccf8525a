/*
 * Collects a person's name, sex, birthplace, birth time, calendar type, true-solar-time flag and
 * leap-month flag, then submits them to the eight-tray endpoint. The zone list is fetched once at
 * startup into three parallel lists: provinces, cities per province, and areas per city. These
 * lists feed a three-level picker. The birth-time picker is built lazily on first tap and reused,
 * and its solar and lunar buttons drive mDateType and the leap-month switch. Saving validates
 * every field, sends the request, stores the returned data under "eightTrayInfo" and opens
 * EightTrayResultAct.
 */
package com.wt.gx.ui.home.act

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.AddressInfoPO
import com.wt.gx.http.bean.PCACodePO
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.dialog.ConstellationDialog
import kotlinx.android.synthetic.main.act_eight_tray.*
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class EightTrayAct : ProAct() {

    /**
     * Calendar type: 0 for solar, 1 for lunar. It is changed only by the two buttons inside the
     * birth-time picker, and it is sent as "islunar".
     */
    var mDateType = 0
    /**
     * True-solar-time flag sent as "istaiyang": 1 when switch_sunday is checked, 0 otherwise.
     */
    var mSunDay = 0
    /**
     * -1 means no sex chosen yet. Otherwise it holds the ConstellationDialog position: 0 for
     * female, 1 for male.
     */
    var mSex = -1
    /**
     * City chosen in the picker. Only its title is submitted as "city", and it stays null until a
     * province with at least one city is picked.
     */
    var mSelectCity: AddressInfoPO? = null
    /**
     * provinceItems[i], cityItems[i] and areaItems[i][j] line up by index, so the picker's three
     * option indices address them directly.
     */
    var provinceItems: MutableList<AddressInfoPO> = ArrayList()
    var cityItems: MutableList<List<AddressInfoPO>> = ArrayList()
    var areaItems: MutableList<List<List<AddressInfoPO>>> = ArrayList()
    /**
     * Formatted by getTime. An empty string means no time has been picked yet, which blocks
     * saving.
     */
    var mBirthday = ""
    /**
     * Leap-month flag sent as "islunarmonth": 1 when switch_month is checked, 2 otherwise. Note
     * that 2, not 0, is the "off" value.
     */
    var mMoreMonth = 2
    /**
     * Created by initLunarPicker on the first tap of text_time and reused afterwards, so the
     * picker keeps its solar or lunar mode between openings.
     */
    var mBirthdayDialog: TimePickerView? = null

    override fun getLayoutId(): Int {
        return R.layout.act_eight_tray
    }

    override fun initView() {
        setTitle("八字排盘")
        showRightLabel(R.mipmap.pic_title_icon1)
        setSunDayStatus()
        // The leap-month row starts hidden and unchecked because mDateType starts as solar.
        mMoreMonth = 2
        more_month_layout.visibility = View.GONE
        setMoreMonthStatus()
    }

    override fun initListener() {
        setRightTextView("历史记录")
        toolbarRightText!!.setTextColor(Color.parseColor("#131313"))
        toolbarRightText!!.textSize = 15f
        toolbarRightText!!.setOnClickListener {
            // Calls closeActivity for the record screen before opening it again with onIntent.
            closeActivity(EightTrayRecordAct::class.java)
            onIntent(EightTrayRecordAct::class.java)
        }
        text_sex.setOnClickListener {
            showSexDialog()
        }
        text_zone.setOnClickListener {
            // An empty cityItems means the startup zone request has not filled the lists. The
            // request is issued again with isShow true, so the picker opens as soon as the data
            // arrives.
            if (cityItems.size == 0) {
                getZoneListAction(true)
            } else {
                showOptionsDialog(provinceItems, cityItems, areaItems)
            }
        }
        text_time.setOnClickListener {
            if (mBirthdayDialog == null) {
                initLunarPicker()
            } else {
                mBirthdayDialog!!.show()
            }
        }

        switch_sunday.setOnCheckedChangeListener { buttonView, isChecked ->
            mSunDay = if (isChecked) {
                1
            } else {
                0
            }

        }
        switch_month.setOnCheckedChangeListener { buttonView, isChecked ->
            mMoreMonth = if (isChecked) {
                1
            } else {
                2
            }
        }
        btn_save.setOnClickListener {
            // The login check runs first. If it fails, no field is validated and nothing is sent.
            if (!isValidaLogin()) {
                return@setOnClickListener
            }
            val userName = editUserName
            // editUserName trims the input, so a name made only of spaces also counts as empty.
            if (userName.isEmpty()) {
                showToast("请输入您的姓名")
                return@setOnClickListener
            }
            if (mSex == -1) {
                showToast("请选择性别")
                return@setOnClickListener
            }
            if (mSelectCity == null) {
                showToast("请选择出生地点")
                return@setOnClickListener
            }
            if (mBirthday.isEmpty()) {
                showToast("请选择出生时间")
                return@setOnClickListener
            }
            if (mDateType == -1) {
                showToast("请选择日期类型")
                return@setOnClickListener
            }
            // The values are packed into a JSONObject first. submitEightTrayInfoAction then reads
            // them back into the string map that the request needs.
            val infoObj = JSONObject()
            infoObj.put("name", userName)
            infoObj.put("city", mSelectCity!!.title)
            infoObj.put("birthday", mBirthday)
            infoObj.put("sex", mSex)
            infoObj.put("islunar", mDateType)
            infoObj.put("istaiyang", mSunDay)
            infoObj.put("islunarmonth", mMoreMonth)
            HHLog.e("姓名>>>>>>>>>>$userName")
            HHLog.e("性别>>>>>>>>>>$mSex")
            HHLog.e("出生地点>>>>>>>>>>" + mSelectCity!!.title)
            HHLog.e("出生时间>>>>>>>>>>$mBirthday")
            HHLog.e("日期类型>>>>>>>>>>$mDateType")
            HHLog.e("是否使用太阳时>>>>>>>>>>$mSunDay")
            HHLog.e("是否是闰月>>>>>>>>>>$mMoreMonth")
            submitEightTrayInfoAction(infoObj)
        }
    }

    override fun initData() {
        getZoneListAction(false)
    }

    /**
     * Maps mSex to its label. Any value other than 0 or 1, such as the initial -1, clears the
     * text.
     */
    fun setSexText() {
        if (mSex == 0) {
            text_sex.text = "女"
        } else if (mSex == 1) {
            text_sex.text = "男"
        } else {
            text_sex.text = ""
        }
    }

    /**
     * Builds "province city area" with single spaces, taking the middle part from mSelectCity. An
     * empty area leaves a trailing space.
     */
    fun setCityText(province: String, area: String) {
        text_zone.text = if (mSelectCity == null) {
            ""
        } else {
            "$province " + mSelectCity!!.title + " " + area
        }
    }

    fun setBirthdayText() {
        text_time.text = mBirthday
    }

    /**
     * Whenever the calendar type changes, the leap-month flag is reset to 2. The leap-month row is
     * shown only for lunar input (mDateType 1), and the switch is then synced to the reset value.
     */
    fun setDateTypeText() {
        mMoreMonth = 2
        more_month_layout.visibility = View.GONE
        if (mDateType == 1) {
            more_month_layout.visibility = View.VISIBLE
        }
        setMoreMonthStatus()

    }

    fun setSunDayStatus() {
        // Syncs the switch from the field: any nonzero mSunDay shows as checked.
        switch_sunday.isChecked = mSunDay != 0
    }

    fun setMoreMonthStatus() {
        // Checked for any value other than 2. With the values used here, that means checked only
        // when mMoreMonth is 1.
        switch_month.isChecked = mMoreMonth != 2
    }

    val editUserName: String
        get() {
            val userName = edit_name.text.toString()
            return userName.trim()
        }

    fun showSexDialog() {
        val dataSource: MutableList<String> = ArrayList()
        dataSource.add("女")
        dataSource.add("男")
        // The click position becomes mSex directly, so the list order ("女" first, then "男")
        // defines the 0 and 1 encoding.
        val dialog = ConstellationDialog(context!!, object : ConstellationDialog.OnClick {
            override fun click(position: Int) {
                mSex = position
                setSexText()
            }
        })
        // The title and items are set after show().
        dialog.show()
        dialog.setTipsTitle("选择性别")
        dialog.setDataList(dataSource)
    }

    private fun showOptionsDialog(provinceItems: List<AddressInfoPO>, cityItems: List<List<AddressInfoPO>>, areaItems: List<List<List<AddressInfoPO>>>) {
        val pvOptions = OptionsPickerBuilder(context,
            OnOptionsSelectListener { options1, option2, options3, v ->
                val province = if (provinceItems.size > 0) provinceItems[options1].title else ""
                if (cityItems[options1].size > 0) {
                    mSelectCity = cityItems[options1][option2]
                }
                // The area title is looked up only when both the province's area list and the
                // selected city's area list are non-empty. Otherwise the area is blank.
                val area = if (areaItems[options1].size > 0 && areaItems[options1][option2].size > 0) areaItems[options1][option2][options3].title else ""
                setCityText(province, area)
            })
            .setTitleColor(Color.parseColor("#999999"))
            .setTitleText("选择出生地点")
            .setSubmitColor(ContextCompat.getColor(context!!, R.color.select_color))
            .setCancelColor(ContextCompat.getColor(context!!, R.color.edit_hint))
            .setDividerColor(ContextCompat.getColor(context!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(context!!, R.color.select_color))
            .setContentTextSize(16)
            .build<AddressInfoPO>()
        pvOptions.setPicker(provinceItems, cityItems, areaItems)
        pvOptions.show()
    }

    private fun showBirthdayDialog() {
        val startDate = Calendar.getInstance()
        // This is Calendar.set(year, month, day, hour, minute) with a zero-based month, so the
        // earliest selectable moment is January 1, 1500 at 00:00. The range ends at the current
        // time.
        startDate[1500, 0, 1, 0] = 0
        val selectedDate = Calendar.getInstance()
        val pvTime = TimePickerBuilder(context,
            OnTimeSelectListener { date, v ->
                mBirthday = getTime(date)
                setBirthdayText()
            })
            .setType(booleanArrayOf(true, true, true, true, true, false))
            .isDialog(true)
            .isCyclic(false)
            .setSubmitColor(ContextCompat.getColor(context!!, R.color.select_color))
            .setCancelColor(ContextCompat.getColor(context!!, R.color.edit_hint))
            .setDividerColor(ContextCompat.getColor(context!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(context!!, R.color.select_color))
            .setDate(selectedDate)
            .setRangDate(startDate, selectedDate)
            .isAlphaGradient(true)
            .build()
        // The dialog container is stretched to full width and anchored at the bottom. Its window
        // also gets a slide animation and a 30% dim.
        val dialog: Dialog = pvTime.dialog
        if (dialog != null) {
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }

    private fun initLunarPicker() {
        val selectOnDate = Calendar.getInstance() // 系统当前时间
        val startDate = Calendar.getInstance()
        // Calendar.set(year, month, day) uses a zero-based month, so month 1 here is February and
        // the start date is February 23, 1900.
        startDate[1900, 1] = 23
        val endDate = Calendar.getInstance()
        endDate[2099, 12] = 31
        mBirthdayDialog = TimePickerBuilder(this,
            OnTimeSelectListener { date, v ->
                mBirthday = getTime(date)
                setBirthdayText()
            })
            .setDate(selectOnDate)
            .setRangDate(startDate, endDate)
            .setLayoutRes(R.layout.pickerview_custom_birthday, object : CustomListener {
                override fun customLayout(v: View) {
                    val tvFinish = v.findViewById<TextView>(R.id.tv_finish)
                    val tvCancel = v.findViewById<TextView>(R.id.tv_cancel)
                    tvFinish.setOnClickListener {
                        mBirthdayDialog!!.returnData()
                        mBirthdayDialog!!.dismiss()
                    }
                    tvCancel.setOnClickListener { mBirthdayDialog!!.dismiss() }
                    val textCalendar = v.findViewById<TextView>(R.id.text_calendar)
                    val textLunarCalendar = v.findViewById<TextView>(R.id.text_lunar_calendar)
                    textCalendar.setOnClickListener {
                        // Switches to solar input: it resets the leap-month state, highlights the
                        // solar button, turns off lunar mode and gives all wheels equal width.
                        mDateType = 0
                        setDateTypeText()
                        textCalendar.setBackgroundResource(R.drawable.base_circle_button_theme)
                        textLunarCalendar.setBackgroundResource(R.drawable.base_circle_dc_fill)
                        mBirthdayDialog!!.setLunarCalendar(false)
                        setTimePickerChildWeight(v, 1f, 1f)
                    }
                    textLunarCalendar.setOnClickListener {
                        // Switches to lunar input: it shows the leap-month row, highlights the
                        // lunar button, turns on lunar mode and narrows the non-year wheels to
                        // weight 0.6 so the year wheel gets more room.
                        mDateType = 1
                        setDateTypeText()
                        textCalendar.setBackgroundResource(R.drawable.base_circle_dc_fill)
                        textLunarCalendar.setBackgroundResource(R.drawable.base_circle_button_theme)
                        mBirthdayDialog!!.setLunarCalendar(true)
                        setTimePickerChildWeight(v, 1f, 0.6f)
                    }
                }
            })
            .setType(booleanArrayOf(true, true, true, true, true, false))
            .isCenterLabel(false)
            .setDividerColor(ContextCompat.getColor(context!!, R.color.line))
            .build()
        // This call only covers the first opening. Later taps on text_time call show() on the
        // stored instance.
        mBirthdayDialog!!.show()
    }

    /**
     * Produces a string such as "1990-05-12 08:30". Seconds are dropped to match the picker's
     * columns.
     */
    private fun getTime(date: Date): String { //可根据需要自行截取数据显示
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return format.format(date)
    }

    /**
     * Offers "阳历" (position 0, solar) and "阴历" (position 1, lunar). The position is stored as
     * mDateType, matching the encoding used by the picker buttons.
     */
    fun showDateTypeDialog() {
        val dataSource: MutableList<String> = ArrayList()
        dataSource.add("阳历")
        dataSource.add("阴历")
        val dialog = ConstellationDialog(context!!, object : ConstellationDialog.OnClick {
            override fun click(position: Int) {
                mDateType = position
                setDateTypeText()
            }
        })
        dialog.show()
        dialog.setTipsTitle("选择日期类型")
        dialog.setDataList(dataSource)
    }

    /**
     * Reads the "data" array from the response as PCACodePO entries. It appends one province, its
     * city list and its per-city area lists at a time, which keeps the three lists index-aligned.
     * Nothing is cleared before the new entries are appended.
     */
    private fun getZoneListAction(isShow: Boolean) {
        onRequestAction(HttpUrls.ZONE_LIST_URL,
            HttpUrls.getRequestBody(null),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val rootObject = JSONObject(response)
                    val listObject = rootObject.getString("data")
                    val gson = Gson()
                    // The explicit TypeToken lets Gson build a typed list of PCACodePO instead of
                    // generic maps.
                    val addressList = gson.fromJson<List<PCACodePO>>(listObject, object : TypeToken<List<PCACodePO?>?>() {}.type)
                    for (addressPO in addressList) {
                        val cities = ArrayList<AddressInfoPO>()
                        val areas = ArrayList<List<AddressInfoPO>>()
                        for (po2 in addressPO.two_list) {
                            // Cities are copied into new AddressInfoPO objects holding only the id
                            // and title, while area entries are added as they are.
                            cities.add(AddressInfoPO(po2.id, po2.title))
                            val three = ArrayList<AddressInfoPO>()
                            for (po3 in po2.three_list) {
                                three.add(po3)
                            }
                            areas.add(three)
                        }
                        provinceItems.add(AddressInfoPO(addressPO.id, addressPO.title))
                        cityItems.add(cities)
                        areaItems.add(areas)
                    }
                    if (isShow) {
                        showOptionsDialog(provinceItems, cityItems, areaItems)
                    }
                }

                // A failed zone request leaves the lists as they were, so the next tap on
                // text_time's neighbour, text_zone, tries the request again if cityItems is still
                // empty.
                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {}
            })
    }

    fun submitEightTrayInfoAction(infoObj: JSONObject) {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        // The uid and token from the base class are sent alongside the form fields.
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["name"] = infoObj.optString("name")
        map["city"] = infoObj.optString("city")
        map["birthday"] = infoObj.optString("birthday")
        map["sex"] = infoObj.optString("sex")
        // "islunar" is read as an int and converted to text, while the other numeric fields are
        // read with optString. For example, sex 1 becomes "1".
        map["islunar"] = infoObj.optInt("islunar").toString()
        map["istaiyang"] = infoObj.optString("istaiyang")
        map["islunarmonth"] = infoObj.optString("islunarmonth")
        onRequestAction(HttpUrls.EIGHT_TRAY_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // The raw "data" string is stored in SPUtils before EightTrayResultAct is
                    // opened.
                    SPUtils.put("eightTrayInfo", JSONObject(response).optString("data"))
                    onIntent(EightTrayResultAct::class.java)
                }

                // The loading indicator is hidden in the finish callback, which keeps it out of
                // the success-only path.
                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {}
            })
    }

    /**
     * Child 0 of the timepicker wheel container is treated as the year wheel and gets yearWeight.
     * Every later child gets weight. The casts assume the children sit in a LinearLayout. For
     * example, the lunar mode's (1f, 0.6f) makes the year wheel wider than each of the others.
     */
    private fun setTimePickerChildWeight(v: View, yearWeight: Float, weight: Float) {
        val timePickerView = v.findViewById<ViewGroup>(R.id.timepicker)
        val year = timePickerView.getChildAt(0)
        val yearParams = year.layoutParams as LinearLayout.LayoutParams
        yearParams.weight = yearWeight
        year.layoutParams = yearParams

        // 获取子View
        val childCount = timePickerView.childCount
        // 更新子View的布局参数
        for (i in 1 until childCount) {
            val childView = timePickerView.getChildAt(i)
            val layoutParams = childView.layoutParams as LinearLayout.LayoutParams
            // Reassigning layoutParams makes the parent lay out its children again with the new
            // weight.
            layoutParams.weight = weight // 修改权重为你需要的值
            childView.layoutParams = layoutParams
        }
    }

}
