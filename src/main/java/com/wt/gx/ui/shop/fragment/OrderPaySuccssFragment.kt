/*
 * Shows the screen after a successful payment, with the toolbar hidden. Its two buttons hand
 * control back to the hosting WXPayEntryActivity: one opens the paid order, and the other returns
 * to the shop.
 */
package com.wt.gx.ui.shop.fragment

import android.os.Bundle
import android.view.View
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.pro.ProFragment
import com.wt.gx.utils.pay.PayContact
import com.wt.gx.wxapi.WXPayEntryActivity

class OrderPaySuccssFragment: ProFragment() {
    override fun initView() {
        hideToolbar()
    }

    override fun initListener() {
        // The fragment must be hosted by WXPayEntryActivity, because the cast throws otherwise.
        // view!! also requires the fragment's view to exist already when this runs.
        view!!.findViewById<MediumTextView>(R.id.text_order).setOnClickListener(object : View.OnClickListener{
            // The order id is read from PayContact.ORDER_ID at the moment of the tap, not when the
            // listener is set up.
            override fun onClick(v: View?) {
                (context as WXPayEntryActivity).onQueryOrderAction(PayContact.ORDER_ID)
            }
        })
        view!!.findViewById<MediumTextView>(R.id.text_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                (context as WXPayEntryActivity).onBackShopAction()
            }
        })
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_order_pay_success
    }

    override fun initData() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

}
