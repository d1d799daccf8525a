/*
 * Drives the account screens through clicks and typed text, the way a user would, then checks what
 * the user would see and what the server now holds. Each test signs in through the base class's
 * login(mobile) or a login screen, starts an activity, and follows the intents it records. Each
 * call to opened takes one recorded intent, so the order of opened calls must match the order the
 * screens were started. After each step the test reads back toasts, dialog views, list rows and
 * the account itself, by posting to Member/index or Address/lists with the uid and token from
 * SPUtils. SPUtils preferences and the codes held by TestHooks are shared by all the steps within
 * a test.
 */
package com.wt.gx.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valtavia.library.utils.SPUtils;
import com.wt.gx.AppTestBase;
import com.wt.gx.R;
import com.wt.gx.WeChatShadow;
import com.wt.gx.config.Configs;
import com.wt.gx.http.bean.UserInfoResp;
import com.wt.gx.server.TestHooks;
import com.wt.gx.ui.HomeTabAct;
import com.wt.gx.ui.WebViewAct;
import com.wt.gx.ui.home.act.PlayRecordListAct;
import com.wt.gx.ui.shop.act.ShopCarAct;
import com.wt.gx.ui.shop.act.order.OrderRefundAct;
import com.wt.gx.ui.shop.act.order.OrderListAct;
import com.wt.gx.ui.user.act.AddressListAct;
import com.wt.gx.ui.user.act.AddressSettingAct;
import com.wt.gx.ui.user.act.CouponListAct;
import com.wt.gx.ui.user.act.UserAct;
import com.wt.gx.ui.user.act.UserCollectAct;
import com.wt.gx.ui.user.act.UserFeedbackAct;
import com.wt.gx.ui.user.act.UserFeedbackListAct;
import com.wt.gx.ui.user.act.UserFootmarkAct;
import com.wt.gx.ui.user.act.UserLoginAct;
import com.wt.gx.ui.user.act.UserPwdSettingAct;
import com.wt.gx.ui.user.act.UserSettingAct;
import com.wt.gx.ui.user.act.UserSubscribeAct;
import com.wt.gx.ui.user.act.UserValidaAct;
import com.wt.gx.ui.user.fragment.LoginBindPhoneFragment;
import com.wt.gx.ui.user.fragment.LoginCodeFragment;
import com.wt.gx.ui.user.fragment.UserPhoneResetFragment;
import com.wt.gx.utils.bga.BGAPhotoPickerActivity;
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout;
import com.wt.gx.utils.dialog.KefuDialog;
import com.wt.gx.utils.dialog.TipsDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/** Login, account, settings, profile, addresses and feedback, each from where a user starts it, against the backend stand-in. */
public class UserJobsTest extends AppTestBase {

    @Test
    public void passwordLoginShowsTheServersRefusalThenStoresTheSession() throws Exception {
        // Started with no extras, the login screen shows its password form, and the first click on
        // login returns before any field is checked: while the agreement box is unticked, the
        // agreement toast appears even though the mobile is empty.
        UserLoginAct act = start(UserLoginAct.class, null);
        act.findViewById(R.id.btn_login).performClick();
        assertEquals("请勾选并同意服务使用协议和隐私政策", ShadowToast.getTextOfLatestToast());
        act.findViewById(R.id.text_login_check).performClick();
        act.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(act, R.id.text_account, "13800000000");
        type(act, R.id.et_pwd, "654321");
        act.findViewById(R.id.btn_login).performClick();
        // The refusal arrives with the server's answer, not during the click, so toast() waits for
        // it; the null from nextStarted then proves that no screen opened after the refusal.
        toast("账号或密码错误");
        assertNull(nextStarted(act));
        act.findViewById(R.id.text_register_xie1).performClick();
        // The policy link opens a WebViewAct, and only its title extra is checked here.
        assertEquals("隐私政策", opened(act, WebViewAct.class).getStringExtra("title"));

        // Only the password is retyped; the mobile typed before the refusal is still in its field,
        // so this second attempt uses the right pair.
        type(act, R.id.et_pwd, "123456");
        act.findViewById(R.id.btn_login).performClick();
        opened(act, HomeTabAct.class);
        // A successful login stores the login flag and user type 1 in SPUtils; userInfo() builds
        // its request from the stored uid and token, so it can only read the account once the
        // login has saved them.
        assertEquals(true, SPUtils.INSTANCE.get(Configs.BaseKey.isLogin(), false));
        assertEquals(1, SPUtils.INSTANCE.get(Configs.BaseKey.getUSER_TYPE(), 0));
        assertEquals("13800000000", userInfo().getString("mobile"));
    }

    @Test
    public void codeLoginCountsDownAndRegistersANewMobile() throws Exception {
        // No login(mobile) call comes before this one, so the code login below has to create the
        // account for this mobile.
        String mobile = "13900000002";
        UserLoginAct act = start(UserLoginAct.class, null);
        act.findViewById(R.id.text_login_code).performClick();
        // settle() runs the fragment swap before the container's texts are read; without it the
        // code form would not be attached yet.
        settle();
        assertTrue(texts(act.findViewById(R.id.content_container)).contains("短信验证登录"));
        // Asking for a code with an empty mobile field gives the same toast as the password form
        // and sends nothing.
        act.findViewById(R.id.tv_get_code).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(act, R.id.text_account, mobile);
        act.findViewById(R.id.tv_get_code).performClick();
        TextView getCode = act.findViewById(R.id.tv_get_code);
        // Once a code is sent, the button becomes a countdown that starts at 59S and cannot be
        // clicked; idling the main looper for 60 seconds runs the rest of the countdown until the
        // button offers a resend and can be clicked again.
        waitFor(() -> "59S".contentEquals(getCode.getText()));
        assertFalse(getCode.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新发送", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        // TestHooks.codeFor gives the code issued for that mobile. On this form the agreement is
        // ticked through image_login_check, a different view from the text_login_check used on the
        // password form.
        type(act, R.id.et_code, TestHooks.codeFor(mobile));
        act.findViewById(R.id.image_login_check).performClick();
        act.findViewById(R.id.btn_login).performClick();
        opened(act, HomeTabAct.class);
        assertEquals(mobile, userInfo().getString("mobile"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheVerifiedCode() throws Exception {
        String mobile = "13900000003";
        // login(mobile) creates the account and a session; clearing SPUtils then drops only the
        // local session, so the login screen starts signed out while the account still exists.
        login(mobile);
        SPUtils.INSTANCE.clear();
        UserLoginAct login = start(UserLoginAct.class, null);
        type(login, R.id.text_account, mobile);
        login.findViewById(R.id.text_forget_pwd).performClick();
        // The recorded intent does not start the next screen, so the test starts it by hand with
        // the same extras; the mobile typed on the login screen arrives as one of them.
        UserValidaAct valida = start(UserValidaAct.class, opened(login, UserValidaAct.class).getExtras());
        assertEquals(mobile, text(valida, R.id.text_account));
        valida.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        valida.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> TestHooks.codeFor(mobile) != null);
        String code = TestHooks.codeFor(mobile);
        // Putting "1" in front of the issued code makes it certainly wrong, so the refusal toast
        // can be checked before the real code is entered.
        type(valida, R.id.et_code, "1" + code);
        valida.findViewById(R.id.btn_next).performClick();
        toast("验证码错误");
        type(valida, R.id.et_code, code);
        valida.findViewById(R.id.btn_next).performClick();

        UserPwdSettingAct reset = start(UserPwdSettingAct.class, opened(valida, UserPwdSettingAct.class).getExtras());
        type(reset, R.id.text_pwd, "abc123");
        // The two passwords differ only in their last character; the screen compares them before
        // sending anything.
        type(reset, R.id.edit_pwd_again, "abc124");
        reset.findViewById(R.id.btn_complete).performClick();
        assertEquals("两次输入的密码不相同", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.edit_pwd_again, "abc123");
        reset.findViewById(R.id.btn_complete).performClick();
        toast("密码设置成功");
        // A successful reset finishes the screen. Posting a login with the new password and
        // getting code 200 shows that the server stored it, not just the screen.
        waitFor(reset::isFinishing);
        assertEquals(200, post("Account/login", "{\"mobile\":\"" + mobile + "\",\"password\":\"abc123\"}").getInt("code"));
    }

    /**
     * WeChatShadow takes over the instrumented WeChat SDK package, and setInstalled decides
     * whether the device reports WeChat as present.
     */
    @Test
    @Config(shadows = WeChatShadow.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
    public void weChatSignInBindsAPhoneAndSettingsUnbindAndBindIt() throws Exception {
        String mobile = "13900000004";
        UserLoginAct act = start(UserLoginAct.class, null);
        act.findViewById(R.id.image_login_check).performClick();
        act.findViewById(R.id.linear_wei).performClick();
        // While WeChat is reported missing, the WeChat button only shows a toast and starts no
        // sign-in.
        assertEquals("请下载微信APP", ShadowToast.getTextOfLatestToast());
        WeChatShadow.setInstalled(true);
        act.findViewById(R.id.linear_wei).performClick();
        // With WeChat present, the sign-in comes back to the bind-phone fragment, which needs a
        // mobile and code before the account is created.
        waitFor(() -> content(act) instanceof LoginBindPhoneFragment);
        act.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(act, R.id.text_account, mobile);
        act.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> TestHooks.codeFor(mobile) != null);
        type(act, R.id.et_code, TestHooks.codeFor(mobile));
        act.findViewById(R.id.btn_login).performClick();
        opened(act, HomeTabAct.class);
        // The account made by the bind carries a non-empty wx_openid. It is kept so the later
        // rebind can be checked against the same id.
        String openid = userInfo().getString("wx_openid");
        assertFalse(openid.isEmpty());

        UserSettingAct settings = start(UserSettingAct.class, mineExtras());
        assertEquals("已绑定", text(settings, R.id.text_bind_wx));
        settings.findViewById(R.id.bind_wx_layout).performClick();
        // Unbinding asks for confirmation first; the label only changes after the server has
        // answered, so the test waits for it.
        inDialog(d -> d.findViewById(R.id.tv_confirm)).performClick();
        waitFor(() -> "未绑定".equals(text(settings, R.id.text_bind_wx)));
        // The server clears the binding to an empty string, not to a missing field, so getString
        // still succeeds.
        assertEquals("", userInfo().getString("wx_openid"));
        WeChatShadow.setInstalled(false);
        settings.findViewById(R.id.bind_wx_layout).performClick();
        assertEquals("请下载微信APP", ShadowToast.getTextOfLatestToast());
        WeChatShadow.setInstalled(true);
        settings.findViewById(R.id.bind_wx_layout).performClick();
        // The same row binds again once WeChat is present; the check that follows shows that
        // rebinding restores the same openid.
        waitFor(() -> "已绑定".equals(text(settings, R.id.text_bind_wx)));
        assertEquals(openid, userInfo().getString("wx_openid"));
    }

    @Test
    public void anExpiredSessionLogsOutAndOpensLogin() throws Exception {
        login("13900000005");
        // Overwriting the token with an unknown value makes the next request that needs a session
        // get refused.
        SPUtils.INSTANCE.put(Configs.BaseKey.getTOKEN(), "expired");
        UserSettingAct settings = start(UserSettingAct.class, null);
        // Settings with null extras asks for the profile itself. The refusal clears the token and
        // opens login but keeps the agreement flag set, so the user does not have to accept again.
        opened(settings, UserLoginAct.class);
        assertEquals("", SPUtils.INSTANCE.get(Configs.BaseKey.getTOKEN(), ""));
        assertEquals(true, SPUtils.INSTANCE.get(Configs.BaseKey.isAgreement(), false));

        login("13900000005");
        HomeTabAct home = start(HomeTabAct.class, null);
        while (nextStarted(home) != null) ;
        SPUtils.INSTANCE.put(Configs.BaseKey.getTOKEN(), "expired");
        // Opening the mine tab with the spoiled token hits the same refusal, and the app opens
        // login.
        home.findViewById(R.id.tab5_layout).performClick();
        opened(home, UserLoginAct.class);
        home.findViewById(R.id.img_setting).performClick();
        // Tapping settings while signed out shows a TipsDialog, and the lookup skips any other
        // dialog still recorded from earlier; confirming it opens login again.
        inDialog(d -> d instanceof TipsDialog ? d.findViewById(R.id.tv_confirm) : null).performClick();
        opened(home, UserLoginAct.class);
    }

    @Test
    public void mineShowsTheUsersDataAndOrderBadgesAndOpensItsEntries() throws Exception {
        login("13900000006");
        JSONObject address = new JSONObject().put("username", "王小明").put("mobile", "13900000006").put("address", "长安街1号").put("province_id", 11);
        JSONObject order = null;
        // Two identical orders are placed and only the last one is marked paid, so one is waiting
        // for payment and one for shipping. That gives the badge list "1", "1" and three hidden
        // (null) badges.
        for (int i = 0; i < 2; i++) {
            order = post("Order/add_order", session().put("address_json", address.toString())
                    .put("product_info", "[{\"product_id\":1,\"spec_id\":11,\"num\":1}]").toString()).getJSONObject("data");
        }
        assertTrue(TestHooks.markPaid(order.getString("order_number")));
        HomeTabAct home = start(HomeTabAct.class, null);
        while (nextStarted(home) != null) ;
        home.findViewById(R.id.tab5_layout).performClick();
        String username = userInfo().getString("username");
        // The mine tab loads the profile after the click, so the name is waited for rather than
        // read at once.
        waitFor(() -> username.equals(text(home, R.id.text_username)));
        assertEquals("成为VIP", text(home, R.id.text_user_type));
        assertEquals(Arrays.asList("1", "1", null, null, null), badges(home, R.id.dfk_layout, R.id.dfh_layout, R.id.dsh_layout, R.id.dpj_layout, R.id.tk_layout));

        home.findViewById(R.id.img_setting).performClick();
        // Settings receives the profile as a serializable UserInfoResp extra named userInfo.
        assertEquals("13900000006", ((UserInfoResp) opened(home, UserSettingAct.class).getSerializableExtra("userInfo")).getMobile());
        // Each row holds a view id, the screen it must open and, optionally, an extra name with
        // its int value. For example, order_dfh_layout must open OrderListAct with orderType 2,
        // and order_tk_layout is only checked for the screen it opens.
        Object[][] entries = {{R.id.userinfo_layout, UserAct.class, "showType", 2}, {R.id.vip_layout, UserAct.class, "showType", 11},
                {R.id.member_layout, UserAct.class, "showType", 11}, {R.id.course_layout, UserAct.class, "showType", 6},
                {R.id.consume_record_layout, UserAct.class, "showType", 8}, {R.id.coupon_layout, UserAct.class, "showType", 5},
                {R.id.text_all_order, OrderListAct.class, "orderType", 0}, {R.id.order_dfk_layout, OrderListAct.class, "orderType", 1},
                {R.id.order_dfh_layout, OrderListAct.class, "orderType", 2}, {R.id.order_dsh_layout, OrderListAct.class, "orderType", 3},
                {R.id.order_dpj_layout, OrderListAct.class, "orderType", 4}, {R.id.order_tk_layout, OrderRefundAct.class},
                {R.id.study_layout, PlayRecordListAct.class}, {R.id.collect_layout, UserCollectAct.class}, {R.id.record_layout, UserFootmarkAct.class},
                {R.id.car_layout, ShopCarAct.class}, {R.id.subscribe_layout, UserSubscribeAct.class}, {R.id.coupon_center_layout, CouponListAct.class},
                {R.id.address_layout, AddressListAct.class}, {R.id.feedback_layout, UserFeedbackAct.class}};
        for (Object[] entry : entries) {
            home.findViewById((Integer) entry[0]).performClick();
            Intent next = opened(home, (Class<?>) entry[1]);
            // The default of -1 makes a missing extra fail the check instead of matching a value.
            if (entry.length > 2) assertEquals(entry[3], next.getIntExtra((String) entry[2], -1));
        }
        home.findViewById(R.id.img_share).performClick();
        // WeChat is not reported present in this test, so sharing shows a dialog telling the user
        // to install it.
        inDialog(d -> withText(d.getWindow().getDecorView(), "请先下载微信APP，才能分享到微信！"));
        home.findViewById(R.id.kefu_layout).performClick();
        // The service entry opens a KefuDialog; the test only waits until its QR image exists.
        inDialog(d -> d instanceof KefuDialog ? d.findViewById(R.id.img_kefu) : null);
    }

    @Test
    public void settingsChangeThePasswordOrTheMobileAfterTheCodeAndCancelTheAccount() throws Exception {
        String mobile = "13900000007";
        login(mobile);
        // mineExtras() gives settings the same userInfo extra that the mine tab would pass.
        UserSettingAct settings = start(UserSettingAct.class, mineExtras());
        settings.findViewById(R.id.pwd_layout).performClick();
        UserAct verify = start(UserAct.class, opened(settings, UserAct.class).getExtras());
        // The verify screen masks the middle four digits, so 13900000007 shows as 139****0007.
        assertEquals("139****0007", text(verify, R.id.text_account));
        String code = sendCode(verify, mobile);
        type(verify, R.id.et_code, code);
        verify.findViewById(R.id.btn_next).performClick();
        // On the password path, the verified code is not used up here: the mobile and code are
        // passed on to the password screen as extras.
        Intent pwd = opened(verify, UserPwdSettingAct.class);
        assertEquals(mobile, pwd.getStringExtra("userPhone"));
        assertEquals(code, pwd.getStringExtra("verifyCode"));

        // The settings screen is still open, so the mobile row is clicked on the same instance
        // after the password flow.
        settings.findViewById(R.id.mobile_layout).performClick();
        UserAct change = start(UserAct.class, opened(settings, UserAct.class).getExtras());
        type(change, R.id.et_code, sendCode(change, mobile));
        change.findViewById(R.id.btn_next).performClick();
        // After the code is verified, the mobile path replaces the container content with
        // UserPhoneResetFragment in the same activity.
        waitFor(() -> content(change) instanceof UserPhoneResetFragment);
        change.findViewById(R.id.btn_complete).performClick();
        assertEquals("请输入新手机号", ShadowToast.getTextOfLatestToast());
        type(change, R.id.text_account, "13900000017");
        // The new mobile needs a code of its own, sent to that number, before the change is
        // accepted.
        type(change, R.id.et_code, sendCode(change, "13900000017"));
        change.findViewById(R.id.btn_complete).performClick();
        waitFor(change::isFinishing);
        assertEquals("13900000017", userInfo().getString("mobile"));

        // The cancellation row is visible for this account; confirming it ends the session, which
        // clears the token and opens login.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cancellation_layout).getVisibility());
        settings.findViewById(R.id.cancellation_layout).performClick();
        inDialog(d -> d.findViewById(R.id.tv_confirm)).performClick();
        opened(settings, UserLoginAct.class);
        assertEquals("", SPUtils.INSTANCE.get(Configs.BaseKey.getTOKEN(), ""));
    }

    @Test
    public void loginProfileAndMobileScreensAreRestoredAfterRecreation() throws Exception {
        // setup() creates, starts and resumes the activity, and recreate() rebuilds it from saved
        // state, so the checks that follow see only what the activity and its fragments restore.
        ActivityController<UserLoginAct> login = Robolectric.buildActivity(UserLoginAct.class).setup();
        login.get().findViewById(R.id.text_login_code).performClick();
        requestsDone();
        login.recreate();
        settle();
        // restored() searches every fragment the fragment manager holds, so the check does not
        // depend on which container the restored fragment sits in.
        assertTrue(texts(restored(login.get(), LoginCodeFragment.class).requireView()).contains("短信验证登录"));
        // The bind fragment is built with an openid and a name as arguments. The login after
        // recreation stores wx-restored and 小红, which shows those arguments survived.
        login.get().onReplaceContainerFragment(new LoginBindPhoneFragment(1, "wx-restored", "小红"));
        requestsDone();
        login.recreate();
        settle();
        View bind = restored(login.get(), LoginBindPhoneFragment.class).requireView();
        ((TextView) bind.findViewById(R.id.text_account)).setText("13931310001");
        bind.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> TestHooks.codeFor("13931310001") != null);
        ((TextView) bind.findViewById(R.id.et_code)).setText(TestHooks.codeFor("13931310001"));
        bind.findViewById(R.id.btn_login).performClick();
        opened(login.get(), HomeTabAct.class);
        assertEquals("wx-restored", userInfo().getString("wx_openid"));
        assertEquals("小红", userInfo().getString("username"));

        String mobile = "13931310002";
        login(mobile);
        // The same extras bundle drives two UserAct screens: showType 2 shows the profile, and
        // showType 10 with editType 2 shows the mobile change.
        Bundle extras = mineExtras();
        extras.putInt("showType", 2);
        ActivityController<UserAct> profile = Robolectric.buildActivity(UserAct.class, new Intent(RuntimeEnvironment.getApplication(), UserAct.class).putExtras(extras)).setup();
        requestsDone();
        profile.recreate();
        String username = userInfo().getString("username");
        // The recreated profile screen fills the name from the server again, so the test waits
        // until it matches the account.
        waitFor(() -> username.equals(text(profile.get(), R.id.text_name)));

        extras.putInt("showType", 10);
        ((UserInfoResp) extras.getSerializable("userInfo")).setEditType(2);
        ActivityController<UserAct> change = Robolectric.buildActivity(UserAct.class, new Intent(RuntimeEnvironment.getApplication(), UserAct.class).putExtras(extras)).setup();
        requestsDone();
        change.recreate();
        settle();
        // After recreation the code step must still work: a fresh code is sent and verified to
        // reach the reset fragment.
        type(change.get(), R.id.et_code, sendCode(change.get(), mobile));
        change.get().findViewById(R.id.btn_next).performClick();
        waitFor(() -> content(change.get()) instanceof UserPhoneResetFragment);
        requestsDone();
        change.recreate();
        settle();
        // the host shows its code step again; the change, made from there, survives the user leaving at once
        type(change.get(), R.id.et_code, sendCode(change.get(), mobile));
        change.get().findViewById(R.id.btn_next).performClick();
        waitFor(() -> content(change.get()) instanceof UserPhoneResetFragment);
        type(change.get(), R.id.text_account, "13931310022");
        type(change.get(), R.id.et_code, sendCode(change.get(), "13931310022"));
        change.get().findViewById(R.id.btn_complete).performClick();
        // The screen is destroyed right after the success toast, and the looper is idled for two
        // seconds; the server read afterwards shows the change was kept even though the user left
        // at once.
        toast("手机号修改成功");
        change.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("13931310022", userInfo().getString("mobile"));
    }

    /** The fragment of the given class among the screen's restored ones. */
    private static <T extends Fragment> T restored(AppCompatActivity act, Class<T> type) {
        // The first fragment of the wanted class is returned. If none is found, the test fails
        // with an AssertionError that names the class.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " was not restored");
    }

    @Test
    public void settingsShowCacheAgreementsFeedbackServiceQrAndLogOut() throws Exception {
        login("13900000008");
        // The storage permission is granted up front, so the cache row and the QR save further
        // down run without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 2048-byte file in the cache directory makes the shown cache size non-zero, so clearing
        // it has a visible effect down to "0B".
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached"))) {
            out.write(new byte[2048]);
        }
        UserSettingAct settings = start(UserSettingAct.class, mineExtras());
        assertNotEquals("0B", text(settings, R.id.text_cache));
        settings.findViewById(R.id.text_cache).performClick();
        toast("清除完成");
        assertEquals("0B", text(settings, R.id.text_cache));

        settings.findViewById(R.id.service_layout).performClick();
        Intent agreement = opened(settings, WebViewAct.class);
        assertEquals("服务协议", agreement.getStringExtra("title"));
        // The service agreement is passed to WebViewAct as content text, and the policy only by
        // its title.
        assertTrue(agreement.getStringExtra("content").contains("用户服务协议"));
        settings.findViewById(R.id.policy_layout).performClick();
        assertEquals("隐私政策", opened(settings, WebViewAct.class).getStringExtra("title"));
        settings.findViewById(R.id.feedback_layout).performClick();
        opened(settings, UserFeedbackAct.class);
        settings.findViewById(R.id.kefu_layout).performClick();
        // Long-pressing the QR image in the service dialog saves it, and the success toast is
        // waited for.
        inDialog(d -> d instanceof KefuDialog ? d.findViewById(R.id.img_kefu) : null).performLongClick();
        toast("保存成功");

        settings.findViewById(R.id.btn_login_out).performClick();
        inDialog(d -> d.findViewById(R.id.tv_confirm)).performClick();
        // Confirming this first logout dialog starts no screen; the cancel button further down is
        // the one that clears the token and opens login while keeping the agreement flag.
        assertNull(nextStarted(settings));
        // Opened with no user info and its profile request failed, the rows that need the profile do nothing.
        UserSettingAct unloaded = offline(r -> r.contains("Member/index"), () -> start(UserSettingAct.class, null));
        // Each row is clicked in turn, and none of them may start a screen while the profile is
        // missing.
        for (int id : new int[]{R.id.pwd_layout, R.id.mobile_layout, R.id.bind_wx_layout, R.id.kefu_layout}) unloaded.findViewById(id).performClick();
        assertNull(nextStarted(unloaded));
        settings.findViewById(R.id.btn_login_out).performClick();
        inDialog(d -> d.findViewById(R.id.tv_cancel)).performClick();
        opened(settings, UserLoginAct.class);
        assertEquals("", SPUtils.INSTANCE.get(Configs.BaseKey.getTOKEN(), ""));
        assertEquals(true, SPUtils.INSTANCE.get(Configs.BaseKey.isAgreement(), false));
    }

    @Test
    public void profileChangesAvatarNicknameSexBirthdayAndRegion() throws Exception {
        login("13900000009");
        // With the camera and storage permissions already granted, choosing the photo option goes
        // straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String avatar = userInfo().getString("head_icon");
        Bundle extras = mineExtras();
        extras.putInt("showType", 2);
        UserAct act = start(UserAct.class, extras);
        act.findViewById(R.id.img_header).performClick();
        inDialog(d -> d.findViewById(R.id.text_photo)).performClick();
        Intent picker = opened(act, BGAPhotoPickerActivity.class);
        ArrayList<String> chosen = new ArrayList<>(Collections.singletonList(png().getPath()));
        // The picker's result is delivered by hand through receiveResult, built with the picker's
        // own IntentBuilder so its extras are the ones the profile reads.
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new BGAPhotoPickerActivity.IntentBuilder(act).selectedPhotos(chosen).build());
        // The avatar counts as changed once the server's head_icon differs from the value read
        // before the upload.
        waitFor(() -> !avatar.equals(userInfo().optString("head_icon")));

        act.findViewById(R.id.text_name).performClick();
        EditText name = (EditText) inDialog(d -> d.findViewById(R.id.editView));
        // A name of a single space is refused as empty, so blank input is not sent.
        name.setText(" ");
        name.getRootView().findViewById(R.id.text_save).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        name.setText("小明");
        name.getRootView().findViewById(R.id.text_save).performClick();
        waitFor(() -> "小明".equals(text(act, R.id.text_name)));

        act.findViewById(R.id.text_sex).performClick();
        View girl = inDialog(d -> d.findViewById(R.id.girl_layout));
        // The sex dialog needs a choice and then its save button; choosing the girl row stores sex
        // 2 on the server.
        girl.performClick();
        girl.getRootView().findViewById(R.id.text_save).performClick();
        waitFor(() -> "女".equals(text(act, R.id.text_sex)));

        act.findViewById(R.id.text_birthday).performClick();
        // withText finds the confirm button by its label inside the dialog's window. Confirming
        // without scrolling keeps the date picker's starting value, which is today.
        inDialog(d -> withText(d.getWindow().getDecorView(), "确定")).performClick();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        waitFor(() -> today.equals(text(act, R.id.text_birthday)));

        act.findViewById(R.id.text_city).performClick();
        inDialog(d -> withText(d.getWindow().getDecorView(), "确定")).performClick();
        // The region is checked on both sides: the server's area is non-empty and equals the text
        // the screen shows.
        waitFor(() -> !userInfo().optString("area").isEmpty() && userInfo().optString("area").equals(text(act, R.id.text_city)));
        assertEquals("小明", userInfo().getString("username"));
        assertEquals(2, userInfo().getInt("sex"));
    }

    @Test
    public void addressesAreAddedEditedChosenForAnOrderAndDeleted() throws Exception {
        login("13900000010");
        AddressListAct list = start(AddressListAct.class, null);
        // A new account has no addresses, so the list shows its empty layout.
        waitFor(() -> list.findViewById(R.id.address_empty_layout).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.btn_add).performClick();
        Intent add = opened(list, AddressSettingAct.class);
        AddressSettingAct act = start(AddressSettingAct.class, add.getExtras());
        type(act, R.id.edit_name, "王小明");
        type(act, R.id.edit_mobile, "13900000001");
        type(act, R.id.edit_address, "长安街1号");
        ((Switch) act.findViewById(R.id.switch_default)).setChecked(true);
        act.findViewById(R.id.text_zone).performClick();
        // Confirming the region picker untouched keeps its first entries: the screen shows them
        // joined together, and the server stores county 110101.
        inDialog(d -> withText(d.getWindow().getDecorView(), "确定")).performClick();
        assertEquals("北京市北京市东城区", text(act, R.id.text_zone));
        act.findViewById(R.id.btn_save).performClick();
        waitFor(act::isFinishing);
        JSONObject row = addresses().getJSONObject(0);
        assertEquals("王小明", row.getString("username"));
        assertEquals(110101, row.getInt("county_id"));
        assertEquals(1, row.getInt("is_default"));
        // The list is not told about the save by itself; passing the edit screen's result code and
        // intent back through receiveResult makes it reload.
        shadowOf(list).receiveResult(add, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        waitFor(() -> listed(list).contains("王小明"));

        // row() lays the list out first, so that the view holder for position 0 exists before its
        // edit icon is clicked.
        row(list, 0).findViewById(R.id.img_edit).performClick();
        Intent edit = opened(list, AddressSettingAct.class);
        AddressSettingAct editAct = start(AddressSettingAct.class, edit.getExtras());
        assertEquals("王小明", text(editAct, R.id.edit_name));
        type(editAct, R.id.edit_address, "长安街2号");
        editAct.findViewById(R.id.btn_save).performClick();
        waitFor(editAct::isFinishing);
        shadowOf(list).receiveResult(edit, shadowOf(editAct).getResultCode(), shadowOf(editAct).getResultIntent());
        waitFor(() -> listed(list).contains("长安街2号"));
        // Saving an edited address changes the existing row instead of adding one, so the count
        // stays at 1.
        assertEquals(1, addresses().length());

        Bundle forOrder = new Bundle();
        forOrder.putInt("id", row.getInt("id"));
        // Passing an address id opens the list in choose mode: a row click sets result 8888 with
        // the chosen AddressResp as its extra.
        AddressListAct choose = start(AddressListAct.class, forOrder);
        waitFor(() -> listed(choose).contains("王小明"));
        assertEquals(View.VISIBLE, row(choose, 0).findViewById(R.id.img_edit).getVisibility());
        row(choose, 0).findViewById(R.id.itemLayout).performClick();
        assertEquals(8888, shadowOf(choose).getResultCode());
        assertEquals(row.getInt("id"), ((com.wt.gx.http.bean.AddressResp) shadowOf(choose).getResultIntent().getSerializableExtra("address")).id);

        // Page 2 is pulled up for; an edit's return and a delete then reload page 1, not page 2.
        AddressListAct full = start(AddressListAct.class, null);
        requestsDone();
        // Dragging the refresh layout up by 600 pixels triggers loading the next page, and
        // getMPage moves to 2.
        drag(full.findViewById(R.id.smartRefreshLayout), -600);
        requestsDone();
        assertEquals(2, full.getMPage());
        row(full, 0).findViewById(R.id.img_edit).performClick();
        Intent again = opened(full, AddressSettingAct.class);
        AddressSettingAct againAct = start(AddressSettingAct.class, again.getExtras());
        type(againAct, R.id.edit_address, "长安街3号");
        againAct.findViewById(R.id.btn_save).performClick();
        waitFor(againAct::isFinishing);
        shadowOf(full).receiveResult(again, shadowOf(againAct).getResultCode(), shadowOf(againAct).getResultIntent());
        waitFor(() -> listed(full).contains("长安街3号"));
        // A second address is added straight through the server, so the next list has two rows
        // spread over the pages it loads.
        post("Address/add_address", session().put("username", "李小红").put("mobile", "13900000002").put("address", "长安街4号")
                .put("province_id", row.getInt("province_id")).put("city_id", row.getInt("city_id")).put("county_id", row.getInt("county_id")).toString());
        AddressListAct other = start(AddressListAct.class, null);
        requestsDone();
        drag(other.findViewById(R.id.smartRefreshLayout), -600);
        requestsDone();
        assertEquals(2, other.getMPage());
        assertTrue(texts(row(other, 1)).contains("李小红"));
        row(other, 1).findViewById(R.id.del_layout).performClick();
        inDialog(d -> d.findViewById(R.id.tv_confirm)).performClick();
        waitFor(() -> !listed(other).contains("李小红"));
        requestsDone();
        // Deleting from page 2 reloads from page 1, and the server count falls back to one
        // address.
        assertEquals(1, other.getMPage());
        assertEquals(1, addresses().length());

        // The first list still shows the original row; deleting it leaves the account with no
        // addresses and the empty layout shown again.
        row(list, 0).findViewById(R.id.del_layout).performClick();
        inDialog(d -> d.findViewById(R.id.tv_confirm)).performClick();
        waitFor(() -> list.findViewById(R.id.address_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, addresses().length());
    }

    @Test
    public void feedbackWithTypeAndPhotoIsListedInMyFeedback() throws Exception {
        login("13900000011");
        UserFeedbackAct act = start(UserFeedbackAct.class, null);
        // Submitting with no content is refused before any request is sent.
        act.findViewById(R.id.text_submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        act.findViewById(R.id.text_type).performClick();
        // Confirming the type picker without a choice keeps its first type.
        inDialog(d -> d.findViewById(R.id.text_confirm)).performClick();
        assertEquals("功能建议", text(act, R.id.text_type));
        ((BGASortableNinePhotoLayout) act.findViewById(R.id.snpl_photos)).addMoreData(new ArrayList<>(Collections.singletonList(png().getPath())));
        type(act, R.id.edit_content, "希望增加字帖下载");
        act.findViewById(R.id.text_submit).performClick();
        waitFor(act::isFinishing);
        // The newest entry of the user's feedback list must hold the content, the type title and
        // one image.
        JSONObject mine = post("Member/fankui_list", session().put("page", "1").put("num", "20").toString()).getJSONArray("data").getJSONObject(0);
        assertEquals("希望增加字帖下载", mine.getString("content"));
        assertEquals("功能建议", mine.getString("type_title"));
        assertEquals(1, mine.getJSONArray("imgarr").length());

        // The toolbar's right text opens the user's own feedback list, which must show the new
        // entry's type and content.
        act.toolbarRightText.performClick();
        UserFeedbackListAct listAct = start(UserFeedbackListAct.class, opened(act, UserFeedbackListAct.class).getExtras());
        waitFor(() -> listed(listAct).contains("功能建议") && listed(listAct).contains("希望增加字帖下载"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static JSONObject session() throws Exception {
        // The uid defaults to -1 and the token to an empty string, so a call made before any login
        // sends values the server cannot match; both are added to every request body that needs a
        // session.
        return new JSONObject().put("uid", String.valueOf(SPUtils.INSTANCE.get(Configs.BaseKey.getUID(), -1)))
                .put("token", SPUtils.INSTANCE.get(Configs.BaseKey.getTOKEN(), ""));
    }

    private static JSONObject userInfo() {
        try {
            // The checked exception is wrapped so the call can be used inside lambdas passed to
            // waitFor.
            return post("Member/index", session().toString()).getJSONObject("data").getJSONObject("userinfo");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONArray addresses() throws Exception {
        // Reads only the first page of 20 addresses, which is enough for the few addresses these
        // tests create.
        return post("Address/lists", session().put("page", "1").put("num", "20").toString()).getJSONArray("data");
    }

    /** The extras MineFragment opens the settings with: the user info of Member/index with its siblings. */
    private static Bundle mineExtras() throws Exception {
        // The same call as userInfo(), but kefu_mobile, kefu_ewm and cancel_user sit next to
        // userinfo in the data object, so they are copied into the UserInfoResp by hand.
        JSONObject data = post("Member/index", session().toString()).getJSONObject("data");
        UserInfoResp info = new Gson().fromJson(data.getString("userinfo"), UserInfoResp.class);
        info.setKefu_mobile(data.getString("kefu_mobile"));
        info.setKefu_ewm(data.getString("kefu_ewm"));
        info.setCancel_user(data.getInt("cancel_user"));
        Bundle extras = new Bundle();
        extras.putSerializable("userInfo", info);
        return extras;
    }

    private static String sendCode(Activity act, String mobile) {
        // Clicks the screen's send button and waits until TestHooks holds a code for that mobile,
        // then returns it.
        act.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> TestHooks.codeFor(mobile) != null);
        return TestHooks.codeFor(mobile);
    }

    /** Waits for the next screen started from the given one, checks it is the expected one and returns its intent. */
    private static Intent opened(Activity from, Class<?> screen) {
        // A one-element array lets the lambda keep the intent it pulled. Each call uses up one
        // started intent, so a second screen must be read with a second call.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(from)) != null);
        // Only the component's class name is compared, so the extras are left for the caller to
        // check.
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Waits for a showing dialog in which the lookup finds a view, and returns that view. */
    private static View inDialog(Function<Dialog, View> lookup) {
        View[] found = new View[1];
        waitFor(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // The dialogs are searched newest first and the search stops at the first match. A
            // lookup that returns null means the dialog is not the one wanted, so older or hidden
            // dialogs are skipped.
            for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--) {
                if (dialogs.get(i).isShowing()) found[0] = lookup.apply(dialogs.get(i));
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void toast(String text) {
        try {
            // If waitFor gives up with an AssertionError, asserting again reports the expected
            // text next to the latest toast's text.
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Sets the text directly, without key events; views that listen for text changes still see it.
     */
    private static void type(Activity act, int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static Fragment content(Activity act) {
        // Gives the fragment currently in content_container, or null when the container is empty.
        return ((AppCompatActivity) act).getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /** The screen's list, laid out so that its rows exist. */
    private static RecyclerView laidOut(Activity act) {
        RecyclerView list = act.findViewById(R.id.recyclerView);
        // Measuring and laying the list out at 1080 by 1920 makes the RecyclerView bind its
        // visible rows; without this, findViewHolderForAdapterPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(Activity act, int position) {
        // Only positions that are bound after the layout have a view holder; any other position
        // fails with a NullPointerException.
        return laidOut(act).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String listed(Activity act) {
        // Joins every text in the laid-out list with "|", so a single contains check can look
        // across all rows.
        return String.join("|", texts(laidOut(act)));
    }

    /** The text each order badge shows (null when hidden); the badge view keeps it in a field. */
    private static List<String> badges(Activity act, int... ids) throws Exception {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            // The badge text is read from the private field mBadgeText through reflection.
            // getDeclaredField looks only at the view's own runtime class, not its parents.
            java.lang.reflect.Field field = act.findViewById(id).getClass().getDeclaredField("mBadgeText");
            field.setAccessible(true);
            out.add((String) field.get(act.findViewById(id)));
        }
        return out;
    }

    private static View withText(View view, String text) {
        // Searches depth first in child order and returns the first TextView whose text equals the
        // given one, or null if none matches.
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
