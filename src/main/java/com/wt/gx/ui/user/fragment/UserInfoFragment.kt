/*
 * Shows the signed-in member's profile (avatar, nickname, sex, birthday, region) and saves edits
 * one field at a time. Each tap first clears the pending edit fields with setDefaultEditInfo, then
 * opens a dialog or picker whose choice fills one field. That choice triggers
 * onEditUserInfoAction, which posts only the changed fields; on success it reloads the profile,
 * and showUserInfo redraws the screen and stores the result back into the fragment arguments. An
 * avatar change goes through a permission check, PhotoDialog, the photo picker (request code 9999)
 * and a file upload whose returned id becomes the head_icon edit.
 */
package com.wt.gx.ui.user.fragment

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.dialog.PhotoDialog
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.AddressInfoPO
import com.wt.gx.http.bean.PCACodePO
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.utils.bga.BGAPhotoPickerActivity
import com.wt.gx.utils.dialog.UserNickNameDialog
import com.wt.gx.utils.dialog.UserSexDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject
import pub.devrel.easypermissions.EasyPermissions

class UserInfoFragment() : ProFragment(),
    PhotoDialog.OnClick{
    /**
     * Stores the member in the arguments bundle under "userInfo", where the mUserInfo getter and
     * setter read and write it. A fragment made with the no-argument constructor needs arguments
     * set before mUserInfo is read, because requireArguments throws when there are none.
     */
    constructor(userInfo:UserInfoResp) : this() { arguments = Bundle().apply { putSerializable("userInfo", userInfo) } }


    /**
     * The avatar dialog opens only when all three permissions are held; otherwise all three are
     * requested together.
     */
    private val permissionsGroup = arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Created on first use in showCheckHeaderDialog and reused after that. click() dismisses it
     * with !!, relying on click being called from this same dialog.
     */
    var mPhotoDialog: PhotoDialog? = null

    //会员信息
    var mUserInfo:UserInfoResp
        get() = requireArguments().getSerializable("userInfo") as UserInfoResp
        set(value) { requireArguments().putSerializable("userInfo", value) }

    /**
     * Pending edit values. "", 0 and -1 mean "not changed", and onEditUserInfoAction leaves out
     * any field still holding them. setDefaultEditInfo restores these values before each new edit,
     * so a request carries only the field just chosen.
     */
    var mHeaderId = ""
    var mNickName = ""
    var mSex = 0
    var mBirthday = ""
    var mProvinceId = -1
    var mCityId = -1
    var mCountyId = -1

    /**
     * Three parallel lists: provinceItems[p] is a province, cityItems[p][c] a city in it, and
     * areaItems[p][c][a] a county in that city. They are filled once by getZoneListAction, and an
     * empty provinceItems is the signal to fetch them.
     */
    var provinceItems: MutableList<AddressInfoPO> = mutableListOf()

    var cityItems: MutableList<MutableList<AddressInfoPO>> = mutableListOf()

    var areaItems: MutableList<MutableList<MutableList<AddressInfoPO>>> = mutableListOf()


    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_info
    }


    override fun initView() {
        setToolBarVisible(true)
        setTitle("个人信息")
        initRefreshView()
    }

    override fun initListener() {
        requireView().findViewById<BGAImageView>(R.id.img_header).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                if (hasPermissions(*permissionsGroup)) {
                    showCheckHeaderDialog()
                } else {
                    // Request code 6666. The grant and denial overrides below do not check the
                    // code, so any granted request opens the avatar dialog.
                    EasyPermissions.requestPermissions(
                        this@UserInfoFragment,
                        "申请打开相机权限",
                        6666,
                        *permissionsGroup
                    )
                }
            }

        })


        //昵称
        requireView().findViewById<MediumTextView>(R.id.text_name).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Clears older pending values so the edit request carries only the new nickname.
                setDefaultEditInfo()
                val dialog = UserNickNameDialog(requireContext(),object : UserNickNameDialog.OnClick{
                    override fun click(content: String) {
                        mNickName = content
                        onEditUserInfoAction()
                    }

                })
                dialog.show()
                dialog.setShowTitle("更改昵称")
                // Prefills the dialog with the current nickname, or shows a hint when none is set.
                val username = mUserInfo!!.username
                if(username.isEmpty()){
                    dialog.setShowEditHint("请输入昵称")
                }else{
                    dialog.setShowEditText(username)
                }
            }

        })


        //性别
        requireView().findViewById<MediumTextView>(R.id.text_sex).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                setDefaultEditInfo()
                val dialog = UserSexDialog(requireContext(),object : UserSexDialog.OnClick{
                    override fun click(sex: Int) {
                        mSex = sex
                        onEditUserInfoAction()
                    }
                })
                dialog.show()
                // Preselects the member's current sex value in the dialog.
                dialog.setDefaultSexType(mUserInfo!!.sex)
            }

        })


        //生日
        requireView().findViewById<MediumTextView>(R.id.text_birthday).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                setDefaultEditInfo()
                showBirthdayDialog()
            }
        })

        //所在城市
        requireView().findViewById<MediumTextView>(R.id.text_city).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                setDefaultEditInfo()
                // On the first tap the zone list is fetched, and getZoneListAction opens the
                // picker itself once parsing is done. Later taps reuse the cached lists.
                if(provinceItems.size == 0){
                    getZoneListAction()
                }else{
                    showOptionsDialog(provinceItems,cityItems,areaItems)
                }

            }

        })


    }



    override fun initData() {
        setDefaultEditInfo()
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        if(mUserInfo == null){
            showLoading("")
            onLoadUserInfoAction()
        }else{
            showUserInfo(mUserInfo)
        }

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun initRefreshView(){
        // Only pull-to-refresh is used, and it reloads the profile. onLoadUserInfoAction's finish
        // handler ends the refresh animation.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                onLoadUserInfoAction()
            }


        })
    }

    /**
     * Puts every pending edit field back to its "not changed" value. Each edit entry point calls
     * this first.
     */
    internal fun setDefaultEditInfo(){
        mHeaderId = ""
        mNickName = ""
        mSex = 0
        mBirthday = ""
        mProvinceId = -1
        mCityId = -1
        mCountyId = -1
    }

    /**
     * Called by PhotoDialog. Both branches open the picker with one allowed photo and
     * BASE_ALBUM_IMG_PATH as the camera directory. Only the camera branch sets
     * takePhotoAction(true). The result comes back to onActivityResult under request code 9999.
     */
    override fun click(view: View) {
        setDefaultEditInfo()
        if (view.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(context)
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build(), 9999
            )
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(context)
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), 9999
            )
        }
    }

    /**
     * Assigning mUserInfo writes the new data into the arguments, so later reads (nickname
     * prefill, sex preselect) see the latest server values. Sex 1 shows 男, 2 shows 女, and any
     * other value shows 未设置. An empty name, birthday or area also shows 未设置.
     */
    private fun showUserInfo(userinfo:UserInfoResp?){
        if(userinfo == null){
            showToast("会员信息有误")
            return
        }
        mUserInfo = userinfo
        ImageUtil.getInstance().loadCircleImage(requireActivity(),requireView().findViewById<BGAImageView>(R.id.img_header),userinfo.head_icon,0)
        val username = userinfo.username
        requireView().findViewById<MediumTextView>(R.id.text_name).setText(if(username.isEmpty()) "未设置" else username)
        if(userinfo.sex == 1){
            requireView().findViewById<MediumTextView>(R.id.text_sex).setText("男")
        }else if(userinfo.sex == 2){
            requireView().findViewById<MediumTextView>(R.id.text_sex).setText("女")
        }else{
            requireView().findViewById<MediumTextView>(R.id.text_sex).setText("未设置")
        }
        val birthday = userinfo.birthday
        requireView().findViewById<MediumTextView>(R.id.text_birthday).setText(if(birthday.isEmpty()) "未设置" else birthday)
        val area = userinfo.area
        requireView().findViewById<MediumTextView>(R.id.text_city).setText(if(area.isEmpty()) "未设置" else area)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null intent, for example after backing out of the picker, leaves the avatar unchanged.
        if (data == null) {
            return
        }
        if (requestCode == 9999) {
            val photos = BGAPhotoPickerActivity.getSelectedPhotos(data)
            // Each returned path is shown as the avatar preview and uploaded. With
            // maxChooseCount(1) set in click, a single path is expected.
            if (photos.size > 0) {
                for (imgPath in photos) {
                    ImageUtil.getInstance()
                        .loadImage(context,requireView().findViewById<BGAImageView>(R.id.img_header), imgPath)
                    onUploadImgAction(imgPath)
                }
            }
        }
    }

    /**
     * Builds the dialog once with this fragment as its click handler, so later opens reuse the
     * same instance.
     */
    fun showCheckHeaderDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
        showToast("请同意相机权限")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        showCheckHeaderDialog()
    }


    /**
     * Calendar months start at zero, so set(1900, 1, 1) is 1 February 1900. The range runs from
     * that date to now, the wheel starts on today, and setType shows only year, month and day.
     */
    private fun showBirthdayDialog(){
        val startDate: Calendar = Calendar.getInstance()
        startDate.set(1900, 1, 1, 0, 0, 0)

        val selectedDate = Calendar.getInstance()

        val pvTime = TimePickerBuilder(context,object : OnTimeSelectListener{
            override fun onTimeSelect(date: Date?, v: View?) {
                // Picking 5 March 1990 shows "1990年03月05日" on screen and sends "1990-03-05" as
                // birthday.
                requireView().findViewById<MediumTextView>(R.id.text_birthday).setText(getTime(date!!,"yyyy年MM月dd日"))
                mBirthday = getTime(date!!,"yyyy-MM-dd")
                onEditUserInfoAction()
            }
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true)
            .setSubmitColor(ContextCompat.getColor(requireContext(),R.color.select_color))
            .setCancelColor(ContextCompat.getColor(requireContext(),R.color.edit_hint))
            .setDividerColor(ContextCompat.getColor(requireContext(),R.color.line))
            .setTextColorCenter(ContextCompat.getColor(requireContext(),R.color.select_color))
            .setDate(selectedDate)
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true)
            .build()

        // When the picker runs as a dialog, its container is set to full width and pinned to the
        // bottom, with a slide animation and a 0.3 dim behind it.
        val dialog = pvTime.dialog
        if (dialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )

            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout!!.layoutParams = params

            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }

    /**
     * Formats with the device's default locale, using a new formatter for each call.
     */
    private fun getTime(date: Date, key: String): String {
        val format: SimpleDateFormat = SimpleDateFormat(key)
        return format.format(date)
    }


    /**
     * Turns wheel indexes into region ids. For example, choosing (2, 0, 3) sets the province to
     * provinces[2].id. The city becomes cities[2][0].id only if province 2 has cities, and the
     * county becomes areas[2][0][3].id only if that city has counties.
     */
    private fun showOptionsDialog(provinces: List<AddressInfoPO>,cities: List<MutableList<AddressInfoPO>>,areas: List<MutableList<MutableList<AddressInfoPO>>>){
        val pvOptions = OptionsPickerBuilder(context,object : OnOptionsSelectListener{
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                mProvinceId = -1
                mCityId = -1
                // County starts at 0 rather than -1, so county_id is always sent from this picker.
                // It is "0" when the chosen city has no counties, or the province no cities.
                mCountyId = 0
                if(provinces.size > 0){
                    mProvinceId = provinces!!.get(options1).id
                }
                if(cities.get(options1).size > 0){
                    mCityId = cities.get(options1).get(options2).id
                }
                if(cities.get(options1).size > 0 && areas.get(options1).get(options2).size > 0){
                    mCountyId = areas.get(options1).get(options2).get(options3).id
                }
                onEditUserInfoAction()
            }

        })
            .setTitleText("所在城市")
            .setSubmitColor(ContextCompat.getColor(requireContext(),R.color.select_color))
            .setCancelColor(ContextCompat.getColor(requireContext(),R.color.edit_hint))
            .setDividerColor(ContextCompat.getColor(requireContext(),R.color.line))
            .setTextColorCenter(ContextCompat.getColor(requireContext(),R.color.select_color))
            .setContentTextSize(20)
            .build<Any>()

        // The three lists are linked, so the second and third wheels follow the index chosen on
        // the wheel before them.
        pvOptions.setPicker(provinces, cities, areas)
        pvOptions.show()
    }

    //获取会员信息
    private fun onLoadUserInfoAction(){
        // Reads data.userinfo from the response and parses it with Gson into UserInfoResp before
        // redrawing. The finish handler hides the loading view and stops pull-to-refresh.
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(HttpUrls.USER_INFO_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val dataStr = json.getJSONObject("data")
                val data = Gson().fromJson<UserInfoResp>(dataStr.getString("userinfo"),
                    UserInfoResp::class.java)
                showUserInfo(data)
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

        })
    }

    /**
     * Shows a loading view that takes the false, false options. On code 200 the uploaded file's id
     * is stored as mHeaderId and sent as head_icon. Any other code leaves the avatar field unsent.
     */
    private fun onUploadImgAction(imgPath:String){
        showLoading("",false,false)
        onRequestUploadFileAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val errCode = json.getInt("code")
                if(errCode == 200){
                    val data = json.getJSONObject("data")
                    val id = data.getString("id")
                    mHeaderId = id
                    onEditUserInfoAction()

                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }

        })
    }

    //修改会员信息
    internal fun onEditUserInfoAction(){
        // On success the profile is fetched again, so the screen shows what the server stored
        // rather than the local choice.
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // Each field goes into the request only if it differs from its "not changed" value. A call
        // made right after setDefaultEditInfo sends just uid and token.
        if(mHeaderId.isNotEmpty()){
            map["head_icon"] = mHeaderId
        }
        if(mNickName.isNotEmpty()){
            map["username"] = mNickName
        }
        if(mSex != 0){
            map["sex"] = mSex.toString()
        }
        if(mBirthday.isNotEmpty()){
            map["birthday"] = mBirthday
        }
        if(mProvinceId != -1){
            map["province_id"] = mProvinceId.toString()
        }
        if(mCityId != -1){
            map["city_id"] = mCityId.toString()
        }
        if(mCountyId != -1){
            map["county_id"] = mCountyId.toString()
        }
        onRequestAction(HttpUrls.USER_INFO_EDIT_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                onLoadUserInfoAction()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }

        })
    }

    /**
     * Parses data as a list of PCACodePO. For each province, two_list becomes its cities and each
     * city's three_list becomes that city's counties. For example, a province with two cities, the
     * first having three counties, adds [c1, c2] to cityItems and [[a1, a2, a3], [...]] to
     * areaItems. Results are appended to the cached lists, and the fetch runs only while
     * provinceItems is empty.
     */
    private fun getZoneListAction(){
        showLoading("")
        onRequestAction(HttpUrls.ZONE_LIST_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val dataStr = json.getString("data")
                val pcaCodeList= Gson().fromJson<List<PCACodePO>>(dataStr,
                    object : TypeToken<List<PCACodePO?>?>() {}.type)
                pcaCodeList.forEach {
                    val cityList = mutableListOf<AddressInfoPO>()
                    val areaList = mutableListOf<MutableList<AddressInfoPO>>()
                    it.two_list.forEach {
                        cityList.add(AddressInfoPO(it.id,it.title))
                        val areaLastList = mutableListOf<AddressInfoPO>()
                        it.three_list.forEach {
                            areaLastList.add(it)
                        }
                        areaList.add(areaLastList)
                    }

                    provinceItems.add(AddressInfoPO(it.id,it.title))
                    cityItems.add(cityList)
                    areaItems.add(areaList)
                }

                showOptionsDialog(provinceItems,cityItems,areaItems)

            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }

        })
    }


}
