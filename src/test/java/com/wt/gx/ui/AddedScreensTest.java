package com.wt.gx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavia.library.utils.SPUtils;
import com.wt.gx.R;
import com.wt.gx.server.BackendServer;
import com.wt.gx.server.TestHooks;
import com.wt.gx.ui.shop.act.order.OrderRefundApplyAct;
import com.wt.gx.ui.shop.act.order.OrderRefundApplySuccssAct;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Shop refund apply, from its caller's extras to its result, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddedScreensTest {
    static {
        // Runs once, when the class loads and before any @Before, so the URL is already set when
        // login first posts.
        System.setProperty("gx.server", BackendServer.start());
    }

    /**
     * Filled by login before each test. session sends these two values with every authenticated
     * request.
     */
    private int uid;
    private String token;

    @Before
    public void login() throws Exception {
        JSONObject data = post("Account/login", new JSONObject().put("mobile", "13800000000").put("password", "123456")).getJSONObject("data");
        uid = data.getInt("uid");
        token = data.getString("token");
        // The app reads its login state from SPUtils, so these keys must be written before the
        // activity is built.
        SPUtils.INSTANCE.put("isLogin", true);
        SPUtils.INSTANCE.put("uid", uid);
        SPUtils.INSTANCE.put("token", token);
    }

    @Test
    public void refundApplyOpensTheSuccessScreenWithTheAfterSale() throws Exception {
        JSONObject address = new JSONObject().put("username", "王小明").put("mobile", "13900000001").put("address", "长安街1号").put("province_id", 11);
        // Both address_json and product_info are sent as JSON text inside string fields, not as
        // nested objects. The order holds one unit of spec 11.
        JSONObject order = post("Order/add_order", session().put("address_json", address.toString())
                .put("product_info", "[{\"product_id\":1,\"spec_id\":11,\"num\":1}]")).getJSONObject("data");
        // markPaid returns false when no matching order is unpaid with status 1, so this also
        // confirms that the new order was waiting for payment.
        assertTrue(TestHooks.markPaid(order.getString("order_number")));

        Intent intent = new Intent().putExtra("orderId", order.getInt("order_id"))
                .putExtra("payPrice", order.getDouble("pay_price")).putExtra("orderStatus", 2);
        OrderRefundApplyAct act = Robolectric.buildActivity(OrderRefundApplyAct.class, intent).setup().get();
        // The price label is expected as "¥" followed by two decimals. For example, a pay_price of
        // 59.0 should read "¥59.00".
        String price = "¥" + String.format("%.2f", order.getDouble("pay_price"));
        // The label is filled asynchronously, so the test pumps the looper until it matches rather
        // than reading it at once.
        waitFor(() -> price.equals(text(act.findViewById(R.id.text_refund_price))));
        assertEquals("仅退款", text(act.findViewById(R.id.text_refund_type)));

        act.findViewById(R.id.text_refund_why).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
        ((EditText) act.findViewById(R.id.edit_remark)).setText("拍错了");
        act.findViewById(R.id.text_submit_apply).performClick();
        // The activity finishes only after the submit request has come back, so this is the signal
        // that the apply went through.
        waitFor(act::isFinishing);

        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(OrderRefundApplySuccssAct.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail here instead of matching.
        assertEquals(-1, next.getIntExtra("refundType", 0));
        // The success screen's orderId extra carries the after-sale id, not the order id, so the
        // details are looked up by buyafter_id.
        JSONObject details = post("Buyafter/refund_details", session().put("buyafter_id", String.valueOf(next.getIntExtra("orderId", 0))))
                .getJSONObject("data").getJSONObject("details");
        assertEquals("不想要了", details.getString("reason_type"));
        assertEquals("拍错了", details.getString("content"));
        assertEquals(order.getInt("order_id"), details.getInt("order_id"));
    }

    private JSONObject session() throws Exception {
        return new JSONObject().put("uid", String.valueOf(uid)).put("token", token);
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("gx.server") + "/" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        // The call runs synchronously on the test thread. try-with-resources closes the response
        // after its body has been read and parsed as a JSON object.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Runs the main looper until the app's callbacks have made the condition true. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep followed by an idle of the main looper, about five
        // seconds in all. Each idle runs whatever callbacks network threads have posted since the
        // last round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition is still false after the last round, the test fails here without a
        // message.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
