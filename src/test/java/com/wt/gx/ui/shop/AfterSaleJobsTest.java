/*
 * Drives the shop's comment and after-sales screens against the backend. Each test signs in,
 * creates an order, pushes it through payment, shipping or after-sale review with TestHooks, then
 * walks the screens with start, startNext and next and checks what the server stored. commentForm
 * and received prepare the comment flow shared by two tests, while pick and photos drive the photo
 * grid of the form's first product row. Photo uploads are also run under a request filter that
 * makes chosen uploads fail.
 */
package com.wt.gx.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.wt.gx.R;
import com.wt.gx.server.TestHooks;
import com.wt.gx.ui.shop.act.ShopDetailsAct;
import com.wt.gx.ui.shop.act.order.OrderCommentAct;
import com.wt.gx.ui.shop.act.order.OrderCommentListAct;
import com.wt.gx.ui.shop.act.order.OrderCommentSuccssAct;
import com.wt.gx.ui.shop.act.order.OrderListAct;
import com.wt.gx.ui.shop.act.order.OrderRefundAct;
import com.wt.gx.ui.shop.act.order.OrderRefundApplyAct;
import com.wt.gx.ui.shop.act.order.OrderRefundApplySuccssAct;
import com.wt.gx.ui.shop.act.order.OrderRefundCourierAct;
import com.wt.gx.ui.shop.act.order.OrderRefundDetailsAct;
import com.wt.gx.utils.bga.BGAPhotoPickerActivity;
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Comments on a received order and after-sales of a shop order, against the backend stand-in. */
public class AfterSaleJobsTest extends ShopTestBase {

    /** Opens the comment form of the one received order from the order list's comment tab, as the user does. */
    private static OrderCommentAct commentForm() {
        Bundle toComment = new Bundle();
        // orderType 4 opens the order list on the tab of received orders, where exactly one row is
        // expected.
        toComment.putInt("orderType", 4);
        OrderListAct orders = start(OrderListAct.class, toComment);
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0, R.id.text_receive).performClick();
        OrderCommentAct act = startNext(orders, OrderCommentAct.class);
        // The form's list becomes visible only after its order data has loaded.
        waitFor(() -> act.findViewById(R.id.recyclerView).getVisibility() == View.VISIBLE);
        return act;
    }

    @Test
    public void commentWithRatingTextAndPhotoIsListedOpensItsProductAndIsDeleted() throws Exception {
        signIn("13912000021");
        JSONObject order = received(2, 21);
        OrderCommentAct act = commentForm();
        RecyclerView form = act.findViewById(R.id.recyclerView);

        // Submitting an empty form is refused with a dialog, and cancel dismisses it.
        act.findViewById(R.id.btn_submit).performClick();
        assertEquals("列表每个商品的评价类型和评价内容都不能为空，请填完后再提交", text(inDialog(R.id.tv_tips)));
        inDialog(R.id.tv_cancel).performClick();
        // Tapping good_layout picks the rating the server later stores as comment_type 1.
        row(form, 0, R.id.good_layout).performClick();
        // The content is typed into a dialog and copied back into the row on confirm.
        row(form, 0, R.id.text_content).performClick();
        ((EditText) inDialog(R.id.edit_content)).setText("釉色温润，做工精致");
        inDialog(R.id.btn_confirm).performClick();
        assertEquals("釉色温润，做工精致", text(row(form, 0, R.id.text_content)));

        // In an empty grid cell 0 is the add cell; pick relies on the same rule, using the photo
        // count as the add cell's index.
        row((RecyclerView) row(form, 0, R.id.snpl_order_comment_photos), 0, 0).performClick();
        Intent picker = next(act, BGAPhotoPickerActivity.class);
        File photo = File.createTempFile("comment", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The file only needs to exist and begin with the PNG signature bytes; none of the
            // assertions read its content.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo.getPath());
        Intent picked = new BGAPhotoPickerActivity.IntentBuilder(RuntimeEnvironment.getApplication()).selectedPhotos(chosen).build();
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, picked);
        // Two cells mean the one picked photo plus the add cell.
        waitFor(() -> ((RecyclerView) row(form, 0, R.id.snpl_order_comment_photos)).getAdapter().getItemCount() == 2);

        act.findViewById(R.id.btn_submit).performClick();
        inDialog(R.id.tv_confirm).performClick();
        waitFor(() -> "评价成功".equals(toast()));
        OrderCommentSuccssAct success = startNext(act, OrderCommentSuccssAct.class);
        // The saved comment is read back from the server for this order, apart from the screens.
        JSONObject saved = rows("Myorder/check_comment", "order_id", order.getInt("order_id")).getJSONObject(0).getJSONObject("comment_info");
        assertEquals("釉色温润，做工精致", saved.getString("content"));
        assertEquals(1, saved.getInt("comment_type"));
        assertEquals(1, saved.getJSONArray("imgarr").length());

        success.findViewById(R.id.text_comment_details).performClick();
        OrderCommentListAct mine = startNext(success, OrderCommentListAct.class);
        RecyclerView comments = mine.findViewById(R.id.recyclerView);
        waitFor(() -> comments.getAdapter().getItemCount() == 1);
        assertEquals("釉色温润，做工精致", text(row(comments, 0, R.id.text_comment_content)));
        assertEquals("好评", text(row(comments, 0, R.id.text_comment_type)));
        row(comments, 0, R.id.product_layout).performClick();
        // Tapping the product opens its shop page with pId 2, the product this order was made
        // from.
        assertEquals(2, next(mine, ShopDetailsAct.class).getIntExtra("pId", 0));
        row(comments, 0, R.id.comment_del_text).performClick();
        inDialog(R.id.tv_confirm).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(0, rows("Myorder/check_comment", "order_id", order.getInt("order_id")).length());
    }

    @Test
    public void returnIsApprovedThenSentBackWithACourierFromTheRefundList() throws Exception {
        signIn("13912000022");
        JSONObject order = order(3, 31);
        TestHooks.markPaid(order.getString("order_number"));
        TestHooks.shipOrder(order.getString("order_number"));
        // The application is made through the API rather than the form; its "data" is the
        // after-sale id, passed as orderId to the screens below.
        int afterSale = answer("Buyafter/add_apply", "order_id", order.getInt("order_id"), "order_listid", 0, "apply_type", 2,
                "reason_type", "质量问题", "content", "书页破损").getInt("data");

        Bundle applied = new Bundle();
        applied.putInt("orderId", afterSale);
        applied.putInt("refundType", -1);
        OrderRefundApplySuccssAct success = start(OrderRefundApplySuccssAct.class, applied);
        success.findViewById(R.id.text_refund_details).performClick();
        OrderRefundDetailsAct details = startNext(success, OrderRefundDetailsAct.class);
        waitFor(() -> "您已提交退款申请，等待商家处理".equals(text(details, R.id.text_refund_status_msg)));
        assertEquals("退货退款", text(details, R.id.text_refund_type));
        assertEquals("质量问题", text(details, R.id.text_refund_why));
        assertEquals("书页破损", text(details, R.id.text_refund_remark));
        assertEquals(View.VISIBLE, details.findViewById(R.id.text_fun_cancel_refund).getVisibility());

        // reviewAfterSale with true approves the application; the refund list row then shows the
        // status asserted next.
        assertTrue(TestHooks.reviewAfterSale(afterSale, true));
        OrderRefundAct refunds = start(OrderRefundAct.class, null);
        RecyclerView list = refunds.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("待寄回商品", text(row(list, 0, R.id.text_after_status)));
        row(list, 0, R.id.text_after_status).performClick();
        OrderRefundDetailsAct approved = startNext(refunds, OrderRefundDetailsAct.class);
        // Only the start of this message is compared; the rest of it is not checked.
        waitFor(() -> text(approved, R.id.text_refund_status_msg).startsWith("商家已同意退款，请在06天23小时"));
        approved.findViewById(R.id.text_edit_code).performClick();
        // The request is caught, then its extras start the courier screen by hand, carrying
        // refundApplyId.
        Intent courierRequest = next(approved, OrderRefundCourierAct.class);
        assertEquals(afterSale, courierRequest.getIntExtra("refundApplyId", 0));
        OrderRefundCourierAct courier = start(OrderRefundCourierAct.class, courierRequest.getExtras());
        // Submitting checks the company before the tracking number, each with its own toast.
        courier.findViewById(R.id.btn_submit).performClick();
        assertEquals("请选择快递公司", toast());
        courier.findViewById(R.id.text_company).performClick();
        // Confirming the company dialog without moving it takes the value asserted next.
        inDialog("确定").performClick();
        assertEquals("顺丰速运", text(courier, R.id.text_company));
        courier.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入快递单号", toast());
        ((EditText) courier.findViewById(R.id.edit_code)).setText("SF1234567890");
        courier.findViewById(R.id.btn_submit).performClick();
        waitFor(courier::isFinishing);
        // giveResult returns the finished courier screen's result for the request that opened it,
        // after which the details show the shipped status and the company with its tracking
        // number.
        giveResult(approved, courierRequest, courier);
        waitFor(() -> "退款商品已寄出，商家收到后会尽快给您操作退款".equals(text(approved, R.id.text_refund_status_msg)));
        assertEquals("顺丰速运 SF1234567890", text(approved, R.id.text_kuaidi_code));
    }

    @Test
    public void refundIsCancelledAndCanBeAppliedForAgain() throws Exception {
        signIn("13912000023");
        // This order is paid but never shipped; apply_type 1 gives the type label asserted below.
        JSONObject order = order(4, 41);
        TestHooks.markPaid(order.getString("order_number"));
        int afterSale = answer("Buyafter/add_apply", "order_id", order.getInt("order_id"), "order_listid", 0, "apply_type", 1,
                "reason_type", "不想要了").getInt("data");
        Bundle extras = new Bundle();
        extras.putInt("orderId", afterSale);
        OrderRefundDetailsAct act = start(OrderRefundDetailsAct.class, extras);
        waitFor(() -> "仅退款".equals(text(act, R.id.text_refund_type)));
        // the hotline shown is the one dialled
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        act.findViewById(R.id.text_contact).performClick();
        assertEquals("400-800-1234", text(inDialog(R.id.tv_tips)));
        inDialog(R.id.tv_confirm).performClick();
        // The confirmed call starts a dial intent with the hotline as a tel: uri.
        Intent dial = nextStarted(act);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());

        act.findViewById(R.id.text_fun_cancel_refund).performClick();
        inDialog(R.id.tv_confirm).performClick();
        waitFor(() -> "您已撤销退款申请，可重新发起退款申请".equals(text(act, R.id.text_refund_status_msg)));
        // The cancellation shows in the status message, in a toast and as the first entry of the
        // server's time_list.
        assertEquals("已撤销申请", toast());
        JSONArray timeline = call("Buyafter/refund_details", "buyafter_id", afterSale).getJSONArray("time_list");
        assertEquals("您已撤销售后申请", timeline.getJSONObject(0).getString("content"));

        act.findViewById(R.id.text_fun_apply_refund).performClick();
        Intent again = next(act, OrderRefundApplyAct.class);
        // Re-applying starts the apply form with orderStatus 2 and the original order's id and
        // paid price, the price compared within 0.001.
        assertEquals(2, again.getIntExtra("orderStatus", 0));
        assertEquals(order.getInt("order_id"), again.getIntExtra("orderId", 0));
        assertEquals(order.getDouble("pay_price"), again.getDoubleExtra("payPrice", 0), 0.001);
    }

    @Test
    public void commentPhotosGoOnPastAFailedUploadStartEachBatchAfreshAndKeepTheirDraggedOrder() throws Exception {
        signIn("13912000024");
        received(2, 21);
        OrderCommentAct act = commentForm();
        RecyclerView form = act.findViewById(R.id.recyclerView);
        // Five existing image files; the missing photo is built later as a sibling path with a
        // prefixed name.
        File a = png(), b = png(), c = png(), d = png(), e = png();

        // the first photo's upload fails: the second still goes up and the row shows it
        offline(r -> r.contains("Upload/upload") && r.contains(a.getName()), () -> pick(act, form, a, b));
        // Only b is kept after a's upload fails, so the grid holds one photo and no loading dialog
        // is left showing.
        waitFor(() -> photos(form).getData().size() == 1);
        assertEquals(b.getPath(), photos(form).getData().get(0));
        assertFalse(loadingShown());
        // a batch that stopped at a photo gone from the phone leaves the next batch whole
        pick(act, form, c, new File(c.getParent(), "gone-" + c.getName()));
        // The batch of c and a missing file adds just c, then d and e both go up, giving b, c, d,
        // e in pick order.
        pick(act, form, d, e);
        waitFor(() -> photos(form).getData().size() == 4);
        assertEquals(Arrays.asList(b.getPath(), c.getPath(), d.getPath(), e.getPath()), photos(form).getData());

        // a dragged photo keeps its place when the row is drawn again
        RecyclerView grid = photos(form);
        // ItemTouchHelper is registered as an item decoration on the grid; its private mCallback
        // is read by reflection so that onMove can be called as a drag from position 0 to position
        // 1 would call it.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        for (int i = 0; i < grid.getItemDecorationCount(); i++) {
            if (grid.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ((ItemTouchHelper.Callback) callback.get(grid.getItemDecorationAt(i)))
                        .onMove(grid, grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(1));
            }
        }
        // Tapping the rating draws the row again, and the grid must still hold c ahead of b.
        row(form, 0, R.id.good_layout).performClick();
        assertEquals(Arrays.asList(c.getPath(), b.getPath(), d.getPath(), e.getPath()), photos(form).getData());
    }

    /** The comment form's photo grid of its first row. */
    private static BGASortableNinePhotoLayout photos(RecyclerView form) {
        return (BGASortableNinePhotoLayout) row(form, 0, R.id.snpl_order_comment_photos);
    }

    /** Taps the first row's add cell and hands back the photos as picked, then lets their uploads run. */
    private static Void pick(OrderCommentAct act, RecyclerView form, File... photos) {
        // The index equal to the photo count is the add cell, which comes after the photos.
        row(photos(form), photos(form).getData().size(), 0).performClick();
        Intent picker = next(act, BGAPhotoPickerActivity.class);
        ArrayList<String> chosen = new ArrayList<>();
        for (File photo : photos) chosen.add(photo.getPath());
        Intent picked = new BGAPhotoPickerActivity.IntentBuilder(RuntimeEnvironment.getApplication()).selectedPhotos(chosen).build();
        // receiveResult hands the built picker result back as if the picker had returned it;
        // requestsDone lets the uploads it starts finish before the caller checks.
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, picked);
        requestsDone();
        return null;
    }

    /** An order paid, shipped and received. */
    private JSONObject received(int productId, int specId) throws Exception {
        JSONObject order = order(productId, specId);
        TestHooks.markPaid(order.getString("order_number"));
        TestHooks.shipOrder(order.getString("order_number"));
        // After payment and shipping through TestHooks, sure_accept confirms receipt as the buyer,
        // which puts the order in the comment tab.
        call("Myorder/sure_accept", "order_id", order.getInt("order_id"));
        return order;
    }
}
