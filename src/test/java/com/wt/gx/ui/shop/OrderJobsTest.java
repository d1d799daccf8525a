/*
 * Drives the order screens end to end under Robolectric: each test signs in, sets up server data
 * through call(...) and TestHooks, starts an activity with extras, taps its views, and then checks
 * both the screen and the order as the server reports it. Screens are chained by hand: next(...)
 * reads back the intent a screen started, the target is started with that intent's extras, and its
 * answer is returned with giveResult(...) or receiveResult(...). Asynchronous loads are awaited
 * with waitFor(...) before anything is asserted. WeChat payment is observed through WeChatShadow,
 * whose static installed flag and sent list each test sets or clears before relying on them.
 */
package com.wt.gx.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.wt.gx.R;
import com.wt.gx.WeChatShadow;
import com.wt.gx.http.bean.OrderCommentItem;
import com.wt.gx.http.bean.OrderPrepayResp;
import com.wt.gx.server.TestHooks;
import com.wt.gx.ui.shop.act.ShopDetailsAct;
import com.wt.gx.ui.shop.act.order.OrderCommentAct;
import com.wt.gx.ui.shop.act.order.OrderCommentListAct;
import com.wt.gx.ui.shop.act.order.OrderDetailsAct;
import com.wt.gx.ui.shop.act.order.OrderListAct;
import com.wt.gx.ui.shop.act.order.OrderLogisticsAct;
import com.wt.gx.ui.shop.act.order.OrderPayAct;
import com.wt.gx.ui.shop.act.order.OrderRefundApplyAct;
import com.wt.gx.ui.shop.act.order.OrderSubmitAct;
import com.wt.gx.ui.shop.act.order.OrderSubmitRemarkAct;
import com.wt.gx.ui.user.act.AddressListAct;
import com.wt.gx.utils.pay.PayContact;
import com.wt.gx.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Checkout, payment, the order list and an order's page, against the backend stand-in's orders. */
@Config(shadows = WeChatShadow.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public class OrderJobsTest extends ShopTestBase {

    @Test
    public void checkoutWithChosenAddressCouponAndRemarkLeavesAnUnpaidOrderAtTheCashier() throws Exception {
        // Every test in this class signs in with a phone number that no other test here uses.
        signIn("13912000011");
        // Claims coupon 1 for this account before the page opens, which is why the page reports
        // one usable coupon.
        call("Coupon/get_coupon", "coupon_id", 1);
        // These are the buy-now extras for a single SKU: orderType 1 with a product id, a long
        // count and a SKU id, the same four keys the product page's buy button sends.
        Bundle buy = new Bundle();
        buy.putInt("orderType", 1);
        buy.putInt("pId", 1);
        buy.putLong("num", 1L);
        buy.putInt("skuId", 11);
        OrderSubmitAct act = start(OrderSubmitAct.class, buy);
        // Totals are read only after the parent layout has become visible.
        waitFor(() -> act.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        assertEquals("请选择收货地址", text(act, R.id.text_address));
        // No address has been chosen yet, so no postage is included and the total is the goods
        // price alone.
        assertEquals("¥128.00", text(act, R.id.text_total_price));
        assertEquals("可用1张优惠券", text(act, R.id.text_coupon));
        act.findViewById(R.id.btn_pay).performClick();
        // Paying before an address is chosen only raises a toast.
        assertEquals("请选择地址", toast());

        // The address is added on the server after the page has opened, so the address list loads
        // it when it starts.
        call("Address/add_address", "username", "王小明", "mobile", "13900000001", "province_id", 11, "city_id", 1101, "county_id", 110101, "address", "长安街1号");
        act.findViewById(R.id.address_layout).performClick();
        Intent choose = next(act, AddressListAct.class);
        AddressListAct addresses = start(AddressListAct.class, choose.getExtras());
        RecyclerView addressList = addresses.findViewById(R.id.recyclerView);
        waitFor(() -> addressList.getAdapter().getItemCount() == 1);
        row(addressList, 0, R.id.itemLayout).performClick();
        assertTrue(addresses.isFinishing());
        // Hands the address list's result back to the submit page, which then loads postage; the
        // wait is for the ¥8.00 postage to appear.
        giveResult(act, choose, addresses);
        waitFor(() -> "¥8.00".equals(text(act, R.id.text_send_price)));
        assertEquals("王小明  13900000001", text(act, R.id.text_address_username));
        // 128.00 goods + 8.00 postage = 136.00.
        assertEquals("¥136.00", text(act, R.id.text_pay_price));

        act.findViewById(R.id.text_coupon).performClick();
        // The coupon dialog lists the claimed coupon; its first row is picked and then confirmed.
        row((RecyclerView) inDialog(R.id.recyclerView), 0, R.id.itemLayout).performClick();
        inDialog(R.id.btn_confirm).performClick();
        assertEquals("-￥10.00", text(act, R.id.text_coupon));
        // 136.00 − 10.00 coupon = 126.00, which the server order must match further down.
        assertEquals("¥126.00", text(act, R.id.text_pay_price));

        act.findViewById(R.id.text_remark).performClick();
        Intent remarkRequest = next(act, OrderSubmitRemarkAct.class);
        OrderSubmitRemarkAct remark = start(OrderSubmitRemarkAct.class, remarkRequest.getExtras());
        ((EditText) remark.findViewById(R.id.edit_remark)).setText(" 请用顺丰 ");
        remark.findViewById(R.id.btn_submit).performClick();
        giveResult(act, remarkRequest, remark);
        // The remark was typed with a space on each side and comes back trimmed.
        assertEquals("请用顺丰", text(act, R.id.text_remark));

        act.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "下单成功".equals(toast()));
        // The prepay object carries order_id, used to query the server, and order_number, used for
        // payment; the same object then opens the cashier.
        OrderPrepayResp prepay = (OrderPrepayResp) next(act, OrderPayAct.class).getSerializableExtra("prepayOrder");
        JSONObject order = call("Myorder/orderDetails", "order_id", prepay.order_id);
        assertEquals("126.00", order.getString("pay_price"));
        assertEquals("10.00", order.getString("coupon_price"));
        assertEquals("请用顺丰", order.getString("remark"));
        // The server stores the address as province, city, county and street joined with single
        // spaces.
        assertEquals("北京市 北京市 东城区 长安街1号", order.getString("address"));

        Bundle pay = new Bundle();
        pay.putSerializable("prepayOrder", prepay);
        OrderPayAct cashier = start(OrderPayAct.class, pay);
        assertEquals("126.00", text(cashier, R.id.text_pay_price));
        // The countdown reads 00:29:xx, so less than thirty minutes are left to pay.
        waitFor(() -> text(cashier, R.id.text_end_time).startsWith("支付剩余时间：00:29:"));
        cashier.findViewById(R.id.btn_pay).performClick();
        // Paying with no method chosen only raises a toast.
        assertEquals("请选择支付方式", toast());
        WeChatShadow.setInstalled(true);
        // Clearing the list means that only requests made by this tap are found in it.
        WeChatShadow.sent.clear();
        cashier.findViewById(R.id.wx_layout).performClick();
        cashier.findViewById(R.id.btn_pay).performClick();
        // The prepay id handed to WeChat must equal the one Pay/Pay returns for this order number
        // with pay_type 2.
        assertEquals(call("Pay/Pay", "order_number", prepay.order_number, "pay_type", 2).getString("prepayid"), weChatPay().prepayId);
        // Handing the request to WeChat leaves the order at status 1, which is unpaid.
        assertEquals(1, call("Myorder/orderDetails", "order_id", prepay.order_id).getJSONObject("status_info").getInt("status"));
        cashier.onBackPressed();
        // Back opens a dialog: confirm keeps the cashier open, and cancel finishes it, as the next
        // steps check.
        inDialog(R.id.tv_confirm).performClick();
        assertFalse(cashier.isFinishing());
        cashier.onBackPressed();
        inDialog(R.id.tv_cancel).performClick();
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void freeCartCheckoutOpensThePaymentResultAndItsOrder() throws Exception {
        signIn("13912000012");
        // Spec 41's price and product 11's postage are set to zero, and the values returned here
        // are written back in the finally block so later tests see normal prices.
        double price = TestHooks.specPrice(41, 0), postage = TestHooks.postage(11, 0);
        try {
            call("Address/add_address", "username", "王小明", "mobile", "13900000001", "province_id", 11, "city_id", 1101, "county_id", 110101, "address", "长安街1号");
            call("Car/add_car", "product_id", 4, "addtype", 1, "num", 1, "spec_id", 41);
            // The cart row's car_id is passed as a string in orderCarIds, the cart path's extras
            // for orderType 2.
            String carId = String.valueOf(call("Car/car_list", "page", 1, "num", 100).getJSONArray("product_list").getJSONObject(0).getInt("car_id"));
            Bundle settle = new Bundle();
            settle.putInt("orderType", 2);
            settle.putString("orderCarIds", carId);
            OrderSubmitAct act = start(OrderSubmitAct.class, settle);
            waitFor(() -> "王小明  13900000001".equals(text(act, R.id.text_address_username)));
            // With a zero price and zero postage, the amount to pay is ¥0.00.
            assertEquals("¥0.00", text(act, R.id.text_pay_price));
            act.findViewById(R.id.btn_pay).performClick();
            waitFor(() -> "下单成功".equals(toast()));
            // A free order skips the cashier and goes straight to the payment result screen.
            Intent result = next(act, WXPayEntryActivity.class);
            assertEquals(1, result.getIntExtra("payType", 0));
            // PayContact's shared values record the order type and order id that the result screen
            // uses.
            assertEquals(2, PayContact.Companion.getORDER_TYPE());
            // Settling removes the cart row that was bought.
            assertEquals(0, call("Car/car_list", "page", 1, "num", 100).getJSONArray("product_list").length());
            int orderId = PayContact.Companion.getORDER_ID();
            // Status 2 means the free order counts as paid at once.
            assertEquals(2, call("Myorder/orderDetails", "order_id", orderId).getJSONObject("status_info").getInt("status"));

            WXPayEntryActivity paid = start(WXPayEntryActivity.class, result.getExtras());
            paid.findViewById(R.id.text_order).performClick();
            Intent details = next(paid, OrderDetailsAct.class);
            assertEquals(orderId, details.getIntExtra("orderId", 0));
            // The result screen opens the order page with afterType 2, the same extra that
            // details(...) sets.
            assertEquals(2, details.getIntExtra("afterType", 0));
        } finally {
            // Restores the values saved before the try, even when an assertion has failed.
            TestHooks.specPrice(41, price);
            TestHooks.postage(11, postage);
        }
    }

    @Test
    public void orderListTabsAndRowActionsReachTheirScreensAndTheStandIn() throws Exception {
        signIn("13912000013");
        // Creates four orders; three of them are then paid and shipped, and two of those are later
        // received.
        JSONObject unpaid = order(1, 11), shipped = order(3, 31), received = order(4, 41), done = order(3, 32);
        for (JSONObject o : new JSONObject[]{shipped, received, done}) {
            // Each hook returns true when it succeeds, so a failed setup stops the test here.
            assertTrue(TestHooks.markPaid(o.getString("order_number")));
            assertTrue(TestHooks.shipOrder(o.getString("order_number")));
        }
        call("Myorder/sure_accept", "order_id", received.getInt("order_id"));
        call("Myorder/sure_accept", "order_id", done.getInt("order_id"));
        // The third order also gets a comment, which moves it from awaiting review to completed.
        call("Myorder/product_comment", "order_id", done.getInt("order_id"), "comment_info", "[{\"return_id\":3,\"content\":\"好书\",\"comment_type\":1}]");

        Bundle all = new Bundle();
        all.putInt("orderType", 0);
        OrderListAct act = start(OrderListAct.class, all);
        RecyclerView list = act.findViewById(R.id.recyclerView);
        // Rows come in reverse order of creation: done, received, shipped, unpaid.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("已完成", text(row(list, 0, R.id.text_status)));
        assertEquals("待评价", text(row(list, 1, R.id.text_status)));
        assertEquals("待收货", text(row(list, 2, R.id.text_status)));
        assertEquals("待付款", text(row(list, 3, R.id.text_status)));

        row(list, 0, R.id.text_query_comment).performClick();
        assertEquals(done.getInt("order_id"), next(act, OrderCommentListAct.class).getIntExtra("orderId", 0));
        // On an order awaiting review, this action opens the comment page with the order's
        // products; product 4 comes first.
        row(list, 1, R.id.text_receive).performClick();
        Intent comment = next(act, OrderCommentAct.class);
        assertEquals(received.getInt("order_id"), comment.getIntExtra("orderId", 0));
        assertEquals(4, ((ArrayList<OrderCommentItem>) comment.getSerializableExtra("pList")).get(0).getpId());
        // The left action, once confirmed, takes the row off the list, so the count drops to three
        // and the shipped order moves up to index 1.
        row(list, 1, R.id.text_left).performClick();
        inDialog(R.id.tv_confirm).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        row(list, 1, R.id.text_wl).performClick();
        assertEquals(shipped.getInt("order_id"), next(act, OrderLogisticsAct.class).getIntExtra("orderId", 0));
        // On the shipped row this action, once confirmed, marks the order received: server status
        // 4.
        row(list, 1, R.id.text_del).performClick();
        inDialog(R.id.tv_confirm).performClick();
        waitFor(() -> "确认收货成功".equals(toast()));
        assertEquals(4, call("Myorder/orderDetails", "order_id", shipped.getInt("order_id")).getJSONObject("status_info").getInt("status"));

        // The list reloads after the receipt, so the test waits until index 2 shows the unpaid
        // order again before tapping it.
        waitFor(() -> "待付款".equals(text(row(list, 2, R.id.text_status))));
        row(list, 2, R.id.text_pay).performClick();
        Intent pay = next(act, OrderPayAct.class);
        assertEquals(unpaid.getString("order_number"), ((OrderPrepayResp) pay.getSerializableExtra("prepayOrder")).order_number);
        row(list, 2, R.id.text_right_two).performClick();
        assertEquals(unpaid.getInt("order_id"), next(act, OrderDetailsAct.class).getIntExtra("orderId", 0));
        // Confirming the first right action cancels the unpaid order.
        row(list, 2, R.id.text_right_one).performClick();
        inDialog(R.id.tv_confirm).performClick();
        waitFor(() -> "订单已取消".equals(toast()));
        // Lets pending requests finish before the tab switch, so that the cancel's reload does not
        // run into the tab's load.
        requestsDone();

        ((XTabLayout) act.findViewById(R.id.xTabLayout)).getTabAt(1).select();
        // Tab 1 lists unpaid orders; once the only one is cancelled, the empty view shows.
        waitFor(() -> act.findViewById(R.id.order_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals("您还没有待付款订单哦~", text(act, R.id.empty_text));
    }

    @Test
    public void orderPageShowsEachStatusWithItsActionsAndLogistics() throws Exception {
        signIn("13912000014");
        JSONObject unpaid = order(1, 11), shipped = order(3, 31);
        TestHooks.markPaid(shipped.getString("order_number"));
        TestHooks.shipOrder(shipped.getString("order_number"));

        // details(...) supplies the order id with afterType 2.
        OrderDetailsAct act = start(OrderDetailsAct.class, details(unpaid));
        waitFor(() -> "待付款".equals(text(act, R.id.text_order_status)));
        // An unpaid order shows a countdown of less than one hour.
        assertTrue(text(act, R.id.text_order_status_msg).startsWith("请在00小时"));
        act.findViewById(R.id.text_pay).performClick();
        assertEquals(unpaid.getString("order_number"), ((OrderPrepayResp) next(act, OrderPayAct.class).getSerializableExtra("prepayOrder")).order_number);
        act.findViewById(R.id.text_cancel).performClick();
        inDialog(R.id.tv_confirm).performClick();
        // After the cancel, the status message shows the close reason.
        waitFor(() -> text(act, R.id.text_order_status_msg).equals("关闭原因：用户取消订单"));
        act.findViewById(R.id.text_delete).performClick();
        inDialog(R.id.tv_confirm).performClick();
        // Deleting the cancelled order finishes the page; the server's list then holds only the
        // shipped order.
        waitFor(act::isFinishing);
        assertEquals(shipped.getInt("order_id"), rows("Myorder/order_list", "type", 0, "page", 1, "num", 20).getJSONObject(0).getInt("id"));
        assertEquals(1, rows("Myorder/order_list", "type", 0, "page", 1, "num", 20).length());

        OrderDetailsAct page = start(OrderDetailsAct.class, details(shipped));
        // A shipped order's status message begins with its latest logistics entry.
        waitFor(() -> text(page, R.id.text_order_status_msg).startsWith("物流信息：快件已到达"));
        RecyclerView products = page.findViewById(R.id.recyclerView);
        assertEquals("申请退款", text(row(products, 0, R.id.text_refund)));
        row(products, 0, R.id.text_refund).performClick();
        Intent refund = next(page, OrderRefundApplyAct.class);
        // The refund page receives status 3 (shipped), the order id and a positive id for the
        // order line.
        assertEquals(3, refund.getIntExtra("orderStatus", 0));
        assertEquals(shipped.getInt("order_id"), refund.getIntExtra("orderId", 0));
        assertTrue(refund.getIntExtra("orderListId", 0) > 0);
        row(products, 0, R.id.product_layout).performClick();
        assertEquals(3, next(page, ShopDetailsAct.class).getIntExtra("pId", 0));

        page.findViewById(R.id.text_wuliu).performClick();
        OrderLogisticsAct logistics = startNext(page, OrderLogisticsAct.class);
        RecyclerView steps = logistics.findViewById(R.id.recyclerView);
        // The logistics page shows two steps for the shipped order.
        waitFor(() -> steps.getAdapter().getItemCount() == 2);

        page.findViewById(R.id.text_confirm).performClick();
        inDialog(R.id.tv_confirm).performClick();
        // Confirming receipt moves the order to awaiting review, which shows the add-comment
        // action.
        waitFor(() -> "待评价".equals(text(page, R.id.text_order_status)));
        page.findViewById(R.id.text_add_comment).performClick();
        Intent comment = next(page, OrderCommentAct.class);
        assertEquals(shipped.getInt("order_id"), comment.getIntExtra("orderId", 0));
        assertEquals("《论语译注》", ((ArrayList<OrderCommentItem>) comment.getSerializableExtra("pList")).get(0).pTitle);

        // A fresh order, never shipped, makes the logistics page raise a toast and leave its list
        // empty.
        JSONObject another = order(4, 41);
        Bundle notShipped = new Bundle();
        notShipped.putInt("orderId", another.getInt("order_id"));
        OrderLogisticsAct none = start(OrderLogisticsAct.class, notShipped);
        waitFor(() -> "订单尚未发货".equals(toast()));
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void orderListKeepsAFailedPageStartsAtTheTopAndRedrawsARowThatTurnsToAfterSale() throws Exception {
        signIn("13912000015");
        JSONObject unpaid = order(4, 41);
        Bundle all = new Bundle();
        all.putInt("orderType", 0);
        OrderListAct act = start(OrderListAct.class, all);
        // The first page must finish loading before the offline pull-up.
        requestsDone();
        // The failed load-more asked for page 2, and the page counter is back at 1 afterwards, so
        // a later pull asks for page 2 again.
        assertEquals(2, pullUpOffline(act.findViewById(R.id.smartRefreshLayout), "Myorder/order_list", act::getMPage));
        assertEquals(1, act.getMPage());
        RecyclerView list = act.findViewById(R.id.recyclerView);
        // one order sits at the top of the list, not at its bottom
        View first = row(list, 0, 0);
        // A single row sits at the top: its top equals its own top margin.
        assertEquals(((ViewGroup.MarginLayoutParams) first.getLayoutParams()).topMargin, first.getTop());
        assertEquals(View.VISIBLE, row(list, 0, R.id.text_pay).getVisibility());

        // paid and taken to after-sales while the cashier is open, the order comes back into the same row
        row(list, 0, R.id.text_pay).performClick();
        Intent pay = next(act, OrderPayAct.class);
        // While the cashier is open, the order is paid and an after-sale request is filed on the
        // server.
        assertTrue(TestHooks.markPaid(unpaid.getString("order_number")));
        answer("Buyafter/add_apply", "order_id", unpaid.getInt("order_id"), "order_listid", 0, "apply_type", 1, "reason_type", "不想要了");
        // Returning from the cashier with RESULT_CANCELED makes the list refresh that row in
        // place.
        shadowOf(act).receiveResult(pay, Activity.RESULT_CANCELED, null);
        waitFor(() -> "待商家处理".equals(text(row(list, 0, R.id.text_status))));
        // An after-sale row hides the pay action and both right-hand actions.
        for (int id : new int[]{R.id.text_pay, R.id.text_right_one, R.id.text_right_two}) assertEquals(View.GONE, row(list, 0, id).getVisibility());
        // The total switches to the #090909 colour.
        assertEquals(Color.parseColor("#090909"), ((TextView) row(list, 0, R.id.text_total_money)).getCurrentTextColor());
    }

    /**
     * Builds the order page's extras: the order id and afterType 2, the same values the payment
     * result screen passes.
     */
    private static Bundle details(JSONObject order) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("afterType", 2);
        extras.putInt("orderId", order.getInt("order_id"));
        return extras;
    }
}
