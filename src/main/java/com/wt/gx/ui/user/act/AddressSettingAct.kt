/*
 * Adds a delivery address, or edits one passed in as "address", and saves it to the server. The
 * region picker needs three parallel lists built from one server response, which is loaded on the
 * first tap of the zone field. The chosen province, city and county ids are kept in fields and
 * sent on save. In edit mode those ids start from the existing address, so saving without touching
 * the picker keeps the old region.
 */
package com.wt.gx.ui.user.act

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.AddressInfoPO
import com.wt.gx.http.bean.AddressResp
import com.wt.gx.http.bean.PCACodePO
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct

import kotlinx.android.synthetic.main.act_address_setting.*

import org.json.JSONObject

/**
 * 新增/编辑收货地址
 */
class AddressSettingAct : ProAct() {

    /**
     * Null in add mode; its id is sent as address_id only when editing.
     */
    var mAddress: AddressResp? = null
    /**
     * Stays 0 until the picker or the edited address sets it.
     */
    var mProvinceId = 0
    var mCityId = 0
    var mCountyId = 0
    /**
     * Filled once by onLoadCityListAction; an empty provinceItems is what triggers that load.
     */
    var provinceItems: MutableList<AddressInfoPO> = ArrayList()
    var cityItems: MutableList<List<AddressInfoPO>> = ArrayList()
    var areaItems: MutableList<List<List<AddressInfoPO>>> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.act_address_setting
    }

    override fun initView() {
        // AddressListAct passes the row to edit as "address", and nothing to add a new one.
        mAddress = intent.extras?.getSerializable("address") as AddressResp?
        if (mAddress == null) {
            setTitle("新增收货地址")
            return
        }
        setTitle("编辑收货地址")
        val address = mAddress!!
        mProvinceId = address.province_id
        mCityId = address.city_id
        mCountyId = address.county_id
        edit_name.setText(address.username)
        edit_mobile.setText(address.mobile)
        text_zone.text = address.pro_zone
        edit_address.setText(address.address)
        // An is_default of 1 turns the switch on, and save sends the switch back as "1" or "0".
        switch_default.isChecked = address.is_default == 1
    }

    override fun initListener() {
        text_zone.setOnClickListener {
            // Loads the region lists once; the picker then opens from the success callback.
            if (provinceItems.size == 0) {
                onLoadCityListAction()
            } else {
                showOptionsDialog()
            }
        }
        btn_save.setOnClickListener {
            onSaveAddressAction()
        }
    }

    override fun initData() {

    }

    private fun showOptionsDialog() {
        val pvOptions = OptionsPickerBuilder(getContext(),
            OnOptionsSelectListener { options1, options2, options3, _ ->
                // A province without cities, or a city without areas, sends 0 for the missing level.
                val cities = cityItems[options1]
                // A province with no cities gets an empty area list, because reading
                // areaItems[options1][options2] needs a city at options2.
                val areas = if (cities.isEmpty()) ArrayList() else areaItems[options1][options2]
                mProvinceId = provinceItems[options1].id
                mCityId = if (cities.isEmpty()) 0 else cities[options2].id
                mCountyId = if (areas.isEmpty()) 0 else areas[options3].id
                // Titles are joined with no separator, so province A, city B and area C show as
                // "ABC"; a missing level adds nothing.
                text_zone.text = provinceItems[options1].title +
                        (if (cities.isEmpty()) "" else cities[options2].title) +
                        (if (areas.isEmpty()) "" else areas[options3].title)
            })
            .setTitleText("选择所在地区")
            .setSubmitColor(ContextCompat.getColor(getContext(), R.color.select_color))
            .setCancelColor(ContextCompat.getColor(getContext(), R.color.edit_hint))
            .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.select_color))
            .setContentTextSize(16)
            .build<AddressInfoPO>()
        // Three linked levels: the picker shows cityItems[options1] and
        // areaItems[options1][options2] for the current choices.
        pvOptions.setPicker(provinceItems, cityItems, areaItems)
        pvOptions.show()
    }

    private fun onLoadCityListAction() {
        showLoading("")
        onRequestAction(HttpUrls.ADDRESS_CITY_LIST_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).getString("data")
                val addressList: List<PCACodePO> = Gson().fromJson(data, object : TypeToken<List<PCACodePO>>() {}.type) ?: ArrayList()
                // Three parallel lists as the picker needs them: cityItems[i] are the cities of
                // provinceItems[i], areaItems[i][j] the areas of cityItems[i][j].
                for (province in addressList) {
                    provinceItems.add(AddressInfoPO(province.id, province.title))
                    cityItems.add(province.two_list.map { AddressInfoPO(it.id, it.title) })
                    areaItems.add(province.two_list.map { it.three_list })
                }
                // No dialog opens when the list is empty, so the next tap requests it again.
                if (provinceItems.size > 0) showOptionsDialog()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * Adds the address, or edits it when address_id is sent.
     */
    private fun onSaveAddressAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // The same URL serves both add and edit; only address_id tells them apart.
        if (mAddress != null) {
            map["address_id"] = mAddress!!.id.toString()
        }
        map["username"] = edit_name.text.toString().trim()
        map["mobile"] = edit_mobile.text.toString().trim()
        map["province_id"] = mProvinceId.toString()
        map["city_id"] = mCityId.toString()
        map["county_id"] = mCountyId.toString()
        map["address"] = edit_address.text.toString().trim()
        map["is_default"] = if (switch_default.isChecked) "1" else "0"
        onRequestAction(HttpUrls.ADDRESS_ADD_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // AddressListAct reloads on any return for its request code 8888.
                finish()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }
}
