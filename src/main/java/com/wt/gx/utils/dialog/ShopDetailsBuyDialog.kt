/*
 * Shows a bottom-sheet purchase panel for one product, where the user picks at most one spec, sets
 * a quantity and taps add-to-cart or buy. setProductInfo stores the product and clears every spec
 * selection, and refreshSpecView rebuilds the spec chips. It then calls updateStockAndTotalPrice,
 * which picks the selected spec, updates the image, price and stock, and sets mPrice.
 * setBuyTotalAndNum multiplies the count in edit_num by mPrice for the total line. onViewClick
 * checks the count, the spec and the stock before handing the spec id and count to the OnClick
 * passed in.
 */
package com.wt.gx.utils.dialog

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.bean.ShopResp
import com.wt.gx.http.bean.SkuResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_shop_buy.*
import java.io.File
import java.text.DecimalFormat

class ShopDetailsBuyDialog(context: Context, private val onClick: OnClick) :ProDialog(context) {

    var mType = 3
    /**
     * The first spec in mDetails whose isSelect is set, or null when none is; set only by
     * updateStockAndTotalPrice.
     */
    var selectSku:SkuResp?=null
    /**
     * Unit price of the selected spec, or 0 when none is selected, so the total reads 0.00 until a
     * spec is picked.
     */
    private var mPrice = 0.00
    /**
     * Must be set by setProductInfo before refreshSpecView or a product-image tap, since both read
     * it with !!.
     */
    private var mDetails :ShopResp? = null
    override fun initWindow() {
        // Integer division runs first, so a 2000 px screen gives 2000 / 4 * 3 = 1500 px.
        windowDeploy(WindowManager.LayoutParams.MATCH_PARENT, Apps.getPhoneHeight() /4*3,Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // Applies whatever mType holds at this point, which is 3 (both buttons) unless it was
        // changed earlier.
        setShowType(mType)

        // The cursor stays hidden until the field is tapped, and the plus and minus buttons hide
        // it again.
        edit_num.isCursorVisible = false
        edit_num.setOnClickListener {
            edit_num.isCursorVisible = true
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_shop_buy
    }
    override fun initData() {
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.img_product)
        setOnClickListener(R.id.btn_add_card)
        setOnClickListener(R.id.btn_buy)
        //减少
        img_jian.setOnClickListener {
            edit_num.isCursorVisible = false
            val editNum = getTotalNum()
            if (editNum<=1){
                showToast("数量低于范围~")
                return@setOnClickListener
            }
            // Assigning the text also fires the TextWatcher below, which recomputes the totals.
            edit_num.text = "${editNum -1}"
            setBuyTotalAndNum()
        }
        //增加
        img_add.setOnClickListener {
            edit_num.isCursorVisible = false
            val editNum = getTotalNum() + 1
            var finalNum = editNum
            if (selectSku!=null){
                // Caps the count at the selected spec's stock, e.g. with stock 5 and count 5, 6
                // becomes 5; with no spec selected there is no cap.
                if (editNum >=selectSku!!.stock){
                    finalNum = selectSku!!.stock
                }
            }
            edit_num.text = "$finalNum"
            setBuyTotalAndNum()
        }


        edit_num.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // An emptied field leaves the count and total lines as they were until a digit is
                // typed.
                if (edit_num.text.toString().isEmpty()){
                    return
                }
                setBuyTotalAndNum()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * 获取购买的总数量
     */
    fun getTotalNum():Long{
        val editNum = edit_num.text.toString()
        // Empty text counts as 0; other text goes through toLong, which throws on anything that
        // isn't a whole number.
        if (editNum.isEmpty()){
            return 0
        }
        return editNum.toLong()
    }

    /**
     * 设置按钮显示类型
     */
    fun setShowType(type:Int){
        this.mType = type
        // 1 shows only add-to-cart, 2 shows only buy, and any other value shows both side by side.
        if (type == 1){
            btn_buy.visibility = View.GONE
            btn_buy.setBackgroundResource(R.drawable.base_radius_button_theme_10)
            btn_add_card.visibility = View.VISIBLE
            btn_add_card.setBackgroundResource(R.drawable.base_radius_button_theme_10)
            btn_add_card.setTextColor(Color.parseColor("#ffffff"))
        }else if (type == 2){
            btn_buy.visibility = View.VISIBLE
            btn_buy.setBackgroundResource(R.drawable.base_radius_button_theme_10)
            btn_add_card.visibility = View.GONE
            btn_add_card.setBackgroundResource(R.drawable.base_radius_frame_gray_left_5)
            btn_add_card.setTextColor(Color.parseColor("#000000"))
        }else{
            btn_buy.visibility = View.VISIBLE
            btn_buy.setTextColor(Color.parseColor("#ffffff"))
            btn_buy.setBackgroundResource(R.drawable.base_radius_theme_right_5)
            btn_add_card.visibility = View.VISIBLE
            btn_add_card.setTextColor(Color.parseColor("#000000"))
            btn_add_card.setBackgroundResource(R.drawable.base_radius_frame_gray_left_5)
        }
    }

    interface OnClick{
        /**
         * Called only after onViewClick's checks pass, with the tapped button, so the caller tells
         * cart from buy by view.id; the dialog stays open.
         */
        fun click(view:View,skuId:Int,num:Long)
    }

    fun setProductInfo(details: ShopResp){
        this.mDetails = details
        text_title.text = details.title
        details.spec_list.forEach { sku->
            sku.isSelect= false
        }
        refreshSpecView()
    }

    fun refreshSpecView(){
        var skuList = mDetails!!.spec_list
        flexbox_spec.removeAllViews()
        // Every call discards and re-inflates all chips, so chip colours always match each spec's
        // isSelect.
        for (spec in skuList){
            var itemView =  LayoutInflater.from(context).inflate(R.layout.dialog_shop_buy_sku_attr_item, null)
            var itemLayout = itemView.findViewById<TextView>(R.id.itemLayout)
            itemLayout.text = spec.title
            if (spec.isSelect){
                itemLayout.setTextColor(Color.parseColor("#21207d"))
                itemLayout.setBackgroundResource(R.drawable.base_radius_fill_ededff_5)
            }else{
                itemLayout.setTextColor(Color.parseColor("#030303"))
                itemLayout.setBackgroundResource(R.drawable.base_radius_fill_f4f4f4_5)
            }

            itemView.setOnClickListener {
                // Tapping a chip toggles it and clears all others, so at most one spec is selected
                // and tapping the selected one deselects it.
                for (resp in skuList){
                    if (spec.id == resp.id){
                        resp.isSelect = !resp.isSelect
                    }else{
                        resp.isSelect = false
                    }
                }
                refreshSpecView()
            }
            flexbox_spec.addView(itemView)
        }

        //更新库存显示和购买的金额显示
        updateStockAndTotalPrice()
    }

    /**
     * 更新选中库存和总金额
     */
    private fun updateStockAndTotalPrice(){
        var details = mDetails!!
        // Stops at the first selected spec; when none is selected, selectSku ends up null.
        for (sku in details.spec_list){
            if (sku.isSelect){
                selectSku = sku
                break
            }else{
                selectSku = null
            }
        }

        if (selectSku==null){
            // With no spec, the product's own price string is shown unformatted.
            ImageUtil.getInstance().loadImage(context,img_product,details.icon)
            text_price.text = details.price
            updateStock(details.stock)
            mPrice = 0.00
        }else{
            val totalNum = getTotalNum()
            // Lowers the count to the spec's stock when switching to a spec with less stock, e.g.
            // count 8 with stock 3 becomes 3.
            if (totalNum >= selectSku!!.stock){
                edit_num.text = "${selectSku!!.stock}"
            }
            ImageUtil.getInstance().loadImage(context,img_product,selectSku!!.icon)
            text_price.text = stringToFormat(selectSku!!.price.toString())
            updateStock(selectSku!!.stock)
            mPrice = selectSku!!.price
        }
        setBuyTotalAndNum()
    }

    private fun updateStock(stock:Long){
        text_stock.text = "库存 $stock"
    }

    private fun setBuyTotalAndNum(){
        val num = getTotalNum()
        text_count.text = "共${num}件"
        // Long times Double gives a Double, e.g. 3 × 12.5 = 37.5, shown as ￥37.50.
        val total = (num * mPrice)
        text_total_price.text = "￥${stringToFormat(total.toString())}"
    }
    override fun onViewClick(v: View) {
        when(v.id){
            R.id.img_close->dismiss()
            R.id.btn_add_card,R.id.btn_buy->{
                // The checks run in this order, so a zero count is reported before a missing spec.
                if (getTotalNum()<=0){
                    showToast("购买数量需大于0")
                    return
                }
                if (selectSku == null){
                    showToast("请选择规格")
                    return
                }
                if (getTotalNum()>selectSku!!.stock){
                    showToast("库存不足")
                    return
                }
                onClick.click(v,selectSku!!.id,getTotalNum())
            }
            R.id.img_product->{
                var imageUrl = mDetails!!.icon
                if (selectSku!=null){
                    imageUrl = selectSku!!.icon
                }
                // The preview gets this folder as the place to save the image.
                var fileAlbum = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val builder  = BGAPhotoPreviewActivity.IntentBuilder(context)
                    .saveImgDir(fileAlbum)
                builder.previewPhoto(imageUrl)
                context.startActivity(builder.build())
            }
        }
    }

    /**
     * Returns "0.00" for null or empty input; otherwise parses to Double and keeps two decimals,
     * e.g. "3" gives "3.00" and "0.5" gives "0.50".
     */
    fun stringToFormat(number: String?): String {
        if (number == null || number.isEmpty()) {
            return "0.00"
        }
        val df = DecimalFormat("#0.00")
        return df.format(number.toDouble())
    }

}
