package com.wt.gx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valtavia.library.utils.SPUtils;
import com.wt.gx.R;
import com.wt.gx.http.bean.AddressResp;
import com.wt.gx.server.BackendServer;
import com.wt.gx.server.TestHooks;
import com.wt.gx.ui.shop.act.order.OrderRefundApplyAct;
import com.wt.gx.ui.shop.act.order.OrderRefundApplySuccssAct;
import com.wt.gx.ui.user.act.AddressSettingAct;
import com.wt.gx.ui.user.act.UserFeedbackAct;
import com.wt.gx.ui.user.act.UserFeedbackListAct;
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback, address add/edit and shop refund apply, each from its caller's extras to its result, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddedScreensTest {
    static {
        System.setProperty("gx.server", BackendServer.start());
    }

    private int uid;
    private String token;

    @Before
    public void login() throws Exception {
        JSONObject data = post("Account/login", new JSONObject().put("mobile", "13800000000").put("password", "123456")).getJSONObject("data");
        uid = data.getInt("uid");
        token = data.getString("token");
        SPUtils.INSTANCE.put("isLogin", true);
        SPUtils.INSTANCE.put("uid", uid);
        SPUtils.INSTANCE.put("token", token);
    }

    @Test
    public void feedbackWithTypeAndPhotoReachesMyFeedback() throws Exception {
        UserFeedbackAct act = Robolectric.buildActivity(UserFeedbackAct.class).setup().get();
        act.findViewById(R.id.text_submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        act.findViewById(R.id.text_type).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
        assertEquals("功能建议", text(act.findViewById(R.id.text_type)));

        File photo = File.createTempFile("feedback", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo.getPath());
        ((BGASortableNinePhotoLayout) act.findViewById(R.id.snpl_photos)).addMoreData(photos);
        ((EditText) act.findViewById(R.id.edit_content)).setText("希望增加字帖下载");
        act.findViewById(R.id.text_submit).performClick();
        waitFor(act::isFinishing);

        JSONObject mine = post("Member/fankui_list", session().put("page", "1").put("num", "20")).getJSONArray("data").getJSONObject(0);
        assertEquals("希望增加字帖下载", mine.getString("content"));
        assertEquals("功能建议", mine.getString("type_title"));
        assertEquals(1, mine.getJSONArray("imgarr").length());

        act.toolbarRightText.performClick();
        assertEquals(UserFeedbackListAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addressIsAddedThenEdited() throws Exception {
        AddressSettingAct act = Robolectric.buildActivity(AddressSettingAct.class).setup().get();
        ((EditText) act.findViewById(R.id.edit_name)).setText("王小明");
        ((EditText) act.findViewById(R.id.edit_mobile)).setText("13900000001");
        ((EditText) act.findViewById(R.id.edit_address)).setText("长安街1号");
        ((Switch) act.findViewById(R.id.switch_default)).setChecked(true);
        act.findViewById(R.id.text_zone).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && withText(ShadowDialog.getLatestDialog(), "确定") != null);
        withText(ShadowDialog.getLatestDialog(), "确定").performClick();
        assertEquals("北京市北京市东城区", text(act.findViewById(R.id.text_zone)));
        act.findViewById(R.id.btn_save).performClick();
        waitFor(act::isFinishing);

        JSONArray list = post("Address/lists", session().put("page", "1").put("num", "20")).getJSONArray("data");
        JSONObject row = list.getJSONObject(0);
        assertEquals("王小明", row.getString("username"));
        assertEquals(110101, row.getInt("county_id"));
        assertEquals(1, row.getInt("is_default"));

        Intent edit = new Intent().putExtra("address", new Gson().fromJson(row.toString(), AddressResp.class));
        AddressSettingAct editAct = Robolectric.buildActivity(AddressSettingAct.class, edit).setup().get();
        assertEquals("王小明", text(editAct.findViewById(R.id.edit_name)));
        ((EditText) editAct.findViewById(R.id.edit_address)).setText("长安街2号");
        editAct.findViewById(R.id.btn_save).performClick();
        waitFor(editAct::isFinishing);
        JSONArray after = post("Address/lists", session().put("page", "1").put("num", "20")).getJSONArray("data");
        assertEquals(list.length(), after.length());
        assertEquals("长安街2号", after.getJSONObject(0).getString("address"));
    }

    @Test
    public void refundApplyOpensTheSuccessScreenWithTheAfterSale() throws Exception {
        JSONObject address = new JSONObject().put("username", "王小明").put("mobile", "13900000001").put("address", "长安街1号").put("province_id", 11);
        JSONObject order = post("Order/add_order", session().put("address_json", address.toString())
                .put("product_info", "[{\"product_id\":1,\"spec_id\":11,\"num\":1}]")).getJSONObject("data");
        assertTrue(TestHooks.markPaid(order.getString("order_number")));

        Intent intent = new Intent().putExtra("orderId", order.getInt("order_id"))
                .putExtra("payPrice", order.getDouble("pay_price")).putExtra("orderStatus", 2);
        OrderRefundApplyAct act = Robolectric.buildActivity(OrderRefundApplyAct.class, intent).setup().get();
        String price = "¥" + String.format("%.2f", order.getDouble("pay_price"));
        waitFor(() -> price.equals(text(act.findViewById(R.id.text_refund_price))));
        assertEquals("仅退款", text(act.findViewById(R.id.text_refund_type)));

        act.findViewById(R.id.text_refund_why).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
        ((EditText) act.findViewById(R.id.edit_remark)).setText("拍错了");
        act.findViewById(R.id.text_submit_apply).performClick();
        waitFor(act::isFinishing);

        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(OrderRefundApplySuccssAct.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getIntExtra("refundType", 0));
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
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Runs the main looper until the app's callbacks have made the condition true. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View withText(Dialog dialog, String text) {
        return withText(dialog.getWindow().getDecorView(), text);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
