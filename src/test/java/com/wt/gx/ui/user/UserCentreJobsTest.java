/*
 * Drives the user-centre screens end to end under Robolectric: each test signs in with its own
 * phone number, seeds data by posting to the backend through `call`, starts each screen with the
 * extras the previous screen queued, and then checks the views, toasts, dialogs and started
 * intents that follow. `WeChatShadow.sent` is static state shared by all tests; it is cleared
 * before each one, and `shareToFriend` reads its last entry to see what a share handed over.
 * Screen hops go through `next` and `waitNext`, which consume the application's queue of started
 * intents, so asking for one screen also drops any intents queued before it. Pager pages are found
 * by the tags FragmentPagerAdapter gives them, and list rows by walking up from a text view in
 * `inRow`.
 */
package com.wt.gx.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidkun.xtablayout.XTabLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valtavia.library.utils.music.MusicManager;
import com.valtavia.library.weight.loading.LoadingDialog;
import com.wt.gx.AppTestBase;
import com.wt.gx.R;
import com.wt.gx.WeChatShadow;
import com.wt.gx.http.bean.UserInfoResp;
import com.wt.gx.server.TestHooks;
import com.wt.gx.ui.HomeTabAct;
import com.wt.gx.ui.course.act.CourseDetailsAct;
import com.wt.gx.ui.course.music.MusicPlayActNew;
import com.wt.gx.ui.information.act.InformationDetailsAct;
import com.wt.gx.ui.shop.act.ShopDetailsAct;
import com.wt.gx.ui.shop.act.order.OrderRefundApplySuccssAct;
import com.wt.gx.ui.teacher.fragment.TeacherPaySuccssFragment;
import com.wt.gx.ui.user.act.CouponListAct;
import com.wt.gx.ui.user.act.UserAct;
import com.wt.gx.ui.user.act.UserCollectAct;
import com.wt.gx.ui.user.act.UserCourseOrderAct;
import com.wt.gx.ui.user.act.UserFootmarkAct;
import com.wt.gx.ui.user.act.UserInviteListAct;
import com.wt.gx.ui.user.act.UserMemberRecordAct;
import com.wt.gx.ui.user.act.UserMemberSubmitAct;
import com.wt.gx.ui.user.act.UserRefundApplyAct;
import com.wt.gx.ui.user.act.UserRefundDetailsAct;
import com.wt.gx.ui.user.act.UserSubscribeAct;
import com.wt.gx.ui.user.fragment.UserCollectCourseFragment;
import com.wt.gx.ui.user.fragment.UserCollectShopFragment;
import com.wt.gx.ui.user.fragment.UserConsumeRecordFragment;
import com.wt.gx.ui.user.fragment.UserCouponFragment;
import com.wt.gx.ui.user.fragment.UserFootmarkInformationFragment;
import com.wt.gx.ui.user.fragment.UserSubscribeFragment;
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout;
import com.wt.gx.utils.pay.PayContact;
import com.wt.gx.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The user centre's jobs (coupons, VIP, refunds, collections, footprints, bookings, records, sharing, pay results) against the backend stand-in. */
@Config(qualifiers = "w360dp-h1600dp", shadows = WeChatShadow.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public class UserCentreJobsTest extends AppTestBase {

    /** WeChat, the other app: installed or not, and the requests the app hands it. */

    private JSONObject user;
    /**
     * Formatted once, when JUnit builds the instance for a test, as yyyy-MM-dd in the default
     * zone. The coupon, invite and footprint screens are expected to show dates in this same form,
     * for example after "领取日期：".
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Runs before every test. `sent` is static, so without this clear, `shareToFriend` could read
     * a request left over from an earlier test as the latest one.
     */
    @Before
    public void reset() {
        WeChatShadow.sent.clear();
    }

    @Test
    public void couponsAreReceivedSharedAndUsedOnTheirTab() throws Exception {
        // Coupon 4 is taken through the API before any screen opens, so it is already held when
        // the user's own coupon list loads.
        user = login("13914140001");
        call("Coupon/get_coupon", "coupon_id", 4);
        // WeChat is marked installed before the first share click, so the share requests in this
        // test reach `sent`.
        WeChatShadow.setInstalled(true);
        HomeTabAct home = start(HomeTabAct.class, null);
        // Index 4 is the page whose fragment is then looked up by tag "4". `settle` lets the
        // switch finish before `requireView` is called.
        home.setCurrentItemIndex(4);
        settle();
        View mine = home.getSupportFragmentManager().findFragmentByTag("4").requireView();
        // The user name is filled in after the profile request answers, so the test polls for it
        // instead of reading it at once.
        waitFor(() -> "用户0001".equals(text(mine.findViewById(R.id.text_username))));
        mine.findViewById(R.id.img_share).performClick();
        // The expected link is read from Member/index instead of being written into the test.
        // `call` returns the whole envelope, hence the extra step into "data".
        shareToFriend(call("Member/index").getJSONObject("data").getString("share_url"));

        mine.findViewById(R.id.coupon_center_layout).performClick();
        // The click only queues an intent. `next` takes that intent and `start` launches its class
        // with its extras, which stands in for the real screen change.
        CouponListAct centre = start(CouponListAct.class, next(CouponListAct.class).getExtras());
        waitFor(() -> withText(centre, "课程立减100") != null);
        // `inRow` climbs from the title to the first ancestor that also holds a status view, so
        // the button comes from the same row as the title.
        inRow(withText(centre, "课程立减100"), R.id.text_status).performClick();
        waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        // The row's button changes to "去使用" only after the list reloads, so the test polls for the
        // new text.
        waitFor(() -> "去使用".equals(text(inRow(withText(centre, "课程立减100"), R.id.text_status))));
        inRow(withText(centre, "分享立减5元"), R.id.text_status).performClick();
        // The share link is the server address with "/app" removed, followed by the coupon page
        // path. For example, an address ending in "/app" becomes its host root plus
        // "/h5/coupon/4".
        shareToFriend(SERVER.replace("/app", "") + "/h5/coupon/4");

        mine.findViewById(R.id.coupon_layout).performClick();
        // The request intent is kept because `receiveResult` below must be given the same intent
        // the home screen started with.
        Intent request = next(UserAct.class);
        UserAct mineCoupons = start(UserAct.class, request.getExtras());
        // Both the date line and the title are waited for together, since either may be drawn
        // first.
        waitFor(() -> withText(mineCoupons, "领取日期：" + today) != null && withText(mineCoupons, "课程立减100") != null);
        // On this screen the coupon list is the fragment in content_container, not a pager page.
        UserCouponFragment coupons = (UserCouponFragment) mineCoupons.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertEquals(2, pullUpOffline(coupons.requireView().findViewById(R.id.smartRefreshLayout), "Coupon/my_coupon", coupons::getMPage));
        assertEquals(1, coupons.getMPage());
        assertEquals("立即分享", text(inRow(withText(mineCoupons, "分享立减5元"), R.id.text_status)));
        inRow(withText(mineCoupons, "分享立减5元"), R.id.text_status).performClick();
        shareToFriend(SERVER.replace("/app", "") + "/h5/coupon/4");

        // Using a course coupon is expected to finish the screen with result code 6666 and showTab
        // 2. Robolectric does not pass results between activities started separately, so the
        // result is handed to home by hand.
        inRow(withText(mineCoupons, "课程立减100"), R.id.text_status).performClick();
        ShadowActivity used = shadowOf(mineCoupons);
        assertTrue(mineCoupons.isFinishing());
        assertEquals(6666, used.getResultCode());
        assertEquals(2, used.getResultIntent().getIntExtra("showTab", 0));
        shadowOf(home).receiveResult(request, used.getResultCode(), used.getResultIntent());
        // Fragment visibility is read only after the home screen has applied the result.
        settle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("1").isVisible());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("4").isHidden());
    }

    @Test
    public void couponCentreInvitesFriendsThroughTheSharePage() throws Exception {
        user = login("13914140002");
        // The user's own invite code is read first so it can be sent as visit_code when the second
        // number logs in, which makes that number this user's invitee.
        String codeid = call("Member/my_share").getJSONObject("data").getString("codeid");
        // These two posts go out without uid or token: the second number asks for a login code,
        // then logs in with the code that TestHooks reports for it.
        post("Account/yzm", "{\"mobile\":\"13914148802\",\"type\":1}");
        post("Account/yzm_login", new JSONObject().put("mobile", "13914148802").put("yzm", TestHooks.codeFor("13914148802"))
                .put("visit_code", codeid).toString());
        call("Coupon/get_coupon", "coupon_id", 5);
        WeChatShadow.setInstalled(true);

        CouponListAct centre = start(CouponListAct.class, null);
        waitFor(() -> withText(centre, "邀请好友满100减20") != null);
        View invite = inRow(withText(centre, "邀请好友满100减20"), R.id.text_status);
        assertEquals("邀请好友", text(invite));
        invite.performClick();
        // The invite button is expected to open UserAct as page type 9.
        Intent shareIntent = next(UserAct.class);
        assertEquals(9, shareIntent.getIntExtra("showType", 0));

        UserAct share = start(UserAct.class, shareIntent.getExtras());
        // The page is ready once its code field shows the same codeid that the API returned.
        waitFor(() -> codeid.equals(text(share.findViewById(R.id.text_visit_code))));
        share.findViewById(R.id.text_share).performClick();
        shareToFriend(call("Member/my_share").getJSONObject("data").getString("share_url"));

        // Opened as the invite-code page (type 1, with the user's info), the same page shows the code.
        Bundle inviteCode = showType(1);
        // An empty UserInfoResp is enough here: the code the page shows is still expected to match
        // the one from Member/my_share.
        inviteCode.putSerializable("userInfo", new UserInfoResp());
        UserAct code = start(UserAct.class, inviteCode);
        // The view is checked for null first because it may not exist until the page's content has
        // been added.
        waitFor(() -> code.findViewById(R.id.text_visit_code) != null && codeid.equals(text(code.findViewById(R.id.text_visit_code))));

        withText(share, "我的邀请").performClick();
        UserInviteListAct invited = start(UserInviteListAct.class, next(UserInviteListAct.class).getExtras());
        waitFor(() -> withText(invited, "用户8802") != null);
        // Page 2, pulled up for, fails with no network: the next load-more asks for page 2 again.
        assertEquals(2, pullUpOffline(invited.findViewById(R.id.smartRefreshLayout), "Member/my_invite", invited::getMPage));
        assertEquals(1, invited.getMPage());
        // A partial match is used because the registration line may carry more after the date.
        assertNotNull(withText(invited, "注册时间：" + today, true));
    }

    @Test
    public void vipFreePlanReachesTheResultPageAndAPaidPlanIsRefunded() throws Exception {
        user = login("13914140003");
        // Page type 11 is the member page; it starts with no VIP.
        UserAct member = start(UserAct.class, showType(11));
        waitFor(() -> withText(member, "未开通VIP") != null);
        assertNotNull(withText(member, "全部课程免费学"));

        member.findViewById(R.id.text_renewal).performClick();
        UserMemberSubmitAct submit = start(UserMemberSubmitAct.class, next(UserMemberSubmitAct.class).getExtras());
        waitFor(() -> withText(submit, "7天体验") != null);
        // Pay is pressed after each missing choice in turn (plan, then pay method, then WeChat
        // installed), and each press must stop with its own message.
        submit.findViewById(R.id.text_pay).performClick();
        assertEquals("请选择需要购买的时长", ShadowToast.getTextOfLatestToast());
        inRow(withText(submit, "1个月"), R.id.itemLayout).performClick();
        // This price uses the full-width ￥ sign, while the refund form at 385 shows the same
        // amount with ¥.
        assertEquals("￥30.00", text(submit.findViewById(R.id.text_price)));
        submit.findViewById(R.id.text_pay).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        submit.findViewById(R.id.wx_layout).performClick();
        submit.findViewById(R.id.text_pay).performClick();
        // Without WeChat installed, a tips dialog appears instead of a payment. It is dismissed so
        // that later `getLatestDialog` calls do not find it.
        assertEquals("请先下载微信APP，才能使用微信支付", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips)));
        ShadowDialog.getLatestDialog().dismiss();
        WeChatShadow.setInstalled(true);
        submit.findViewById(R.id.text_pay).performClick();
        // After the paid month goes through, the submit screen stays open and user_type reads 1.
        weChatPay();
        assertFalse(submit.isFinishing());
        assertEquals(1, call("Member/my_member").getJSONObject("data").getJSONObject("userinfo").getInt("user_type"));

        // Choosing the trial plan finishes the submit screen and queues the result page, after
        // which user_type reads 2.
        inRow(withText(submit, "7天体验"), R.id.itemLayout).performClick();
        submit.findViewById(R.id.text_pay).performClick();
        // The screen finishes only after its request answers, so the test polls.
        waitFor(submit::isFinishing);
        WXPayEntryActivity result = start(WXPayEntryActivity.class, next(WXPayEntryActivity.class).getExtras());
        assertNotNull(withText(result, "您已成功开通VIP"));
        // The "个人中心" button on the result page just closes it.
        withText(result, "个人中心").performClick();
        assertTrue(result.isFinishing());
        assertEquals(2, call("Member/my_member").getJSONObject("data").getJSONObject("userinfo").getInt("user_type"));

        withText(member, "开通记录").performClick();
        UserMemberRecordAct records = start(UserMemberRecordAct.class, next(UserMemberRecordAct.class).getExtras());
        waitFor(() -> withText(records, "会员7天体验") != null);
        // Page 2, pulled up for, fails with no network: the next load-more asks for page 2 again.
        assertEquals(2, pullUpOffline(records.findViewById(R.id.smartRefreshLayout), "Member/open_list", records::getMPage));
        assertEquals(1, records.getMPage());
        // The trial's row opens the refund form with refundType 3. `freeRefund` is kept so it can
        // be passed to `receiveResult` at 381.
        inRow(withText(records, "会员7天体验"), R.id.text_type).performClick();
        Intent freeRefund = next(UserRefundApplyAct.class);
        assertEquals(3, freeRefund.getIntExtra("refundType", 0));
        UserRefundApplyAct apply = start(UserRefundApplyAct.class, freeRefund.getExtras());
        ((EditText) apply.findViewById(R.id.edit_remark)).setText("体验不适合");
        ((BGASortableNinePhotoLayout) apply.findViewById(R.id.snpl_photos)).addMoreData(new ArrayList<>(Arrays.asList(png().getPath(), png().getPath())));
        // The remark and two photos are set directly on the form's views before submitting. The
        // server refuses, because the trial has nothing to refund, and the form stays open.
        apply.findViewById(R.id.text_submit_apply).performClick();
        waitFor(() -> "该订单没有可退的金额".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apply.isFinishing());
        // submitted again, the form sends the photos' new ids alone
        String firstIds = apply.getMSelectImgIds();
        // Clearing the toasts stops the wait below from being met by the toast left over from the
        // first attempt.
        ShadowToast.reset();
        apply.findViewById(R.id.text_submit_apply).performClick();
        waitFor(() -> "该订单没有可退的金额".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, apply.getMSelectImgIds().split(",").length);
        assertFalse(apply.getMSelectImgIds().startsWith(firstIds));
        // A failed upload, with no network or answered with a code other than 200 (an empty photo), ends its loading.
        offline(r -> r.contains("Upload/upload"), () -> apply.findViewById(R.id.text_submit_apply).performClick());
        assertEquals("网络错误，请稍后重试", ShadowToast.getTextOfLatestToast());
        // `loading` only counts dialogs that belong to this screen, so a loading dialog from
        // another open screen cannot fail this check.
        assertFalse(loading(apply));
        ((BGASortableNinePhotoLayout) apply.findViewById(R.id.snpl_photos)).setData(new ArrayList<>(Arrays.asList(File.createTempFile("empty", ".png").getPath())));
        // A zero-byte temp file replaces the photos, and its upload is expected to be answered
        // with "请选择要上传的文件".
        apply.findViewById(R.id.text_submit_apply).performClick();
        waitFor(() -> "请选择要上传的文件".equals(ShadowToast.getTextOfLatestToast()));
        requestsDone();
        assertFalse(loading(apply));

        // A one-month order is created through the API and marked paid directly, without going
        // through the payment screens.
        TestHooks.markPaid(call("Member/member_order", "price_id", 2).getJSONObject("data").getString("order_number"));
        // The refund form is cancelled back to the records list, which is expected to reload and
        // show the new paid record.
        shadowOf(records).receiveResult(freeRefund, Activity.RESULT_CANCELED, null);
        waitFor(() -> withText(records, "会员1个月") != null);
        inRow(withText(records, "会员1个月"), R.id.text_type).performClick();
        UserRefundApplyAct paid = start(UserRefundApplyAct.class, next(UserRefundApplyAct.class).getExtras());
        // The refundable amount shown equals the 30.00 price of the one-month plan.
        assertEquals("¥30.00", text(paid.findViewById(R.id.text_refund_price)));
        ((EditText) paid.findViewById(R.id.edit_remark)).setText("暂时不用了");
        paid.findViewById(R.id.text_submit_apply).performClick();
        // The success screen starts only after the application is answered, so `waitNext` polls
        // for it.
        Intent done = waitNext(OrderRefundApplySuccssAct.class);
        assertEquals(3, done.getIntExtra("refundType", 0));
        // The success screen's orderId extra is used as refund_id, so it must carry the refund's
        // id.
        JSONObject refund = call("Teacher/refund_details", "refund_id", done.getIntExtra("orderId", 0)).getJSONObject("data");
        assertEquals(30.0, refund.getDouble("apply_price"), 0.001);
        assertEquals("暂时不用了", refund.getString("remark"));
    }

    @Test
    public void payResultPageAnswersWeChat() throws Exception {
        user = login("13914140004");
        // These static PayContact values are set before the result page starts, because they
        // decide which links it shows; COURSE_ID 2 is expected back as courseId on the "查看课程"
        // intent.
        PayContact.Companion.setORDER_TYPE(1);
        PayContact.Companion.setCOURSE_ID(2);
        // errCode -2 must show the cancel toast and close the page; -1 must show the failure toast
        // and close it as well.
        WXPayEntryActivity cancelled = start(WXPayEntryActivity.class, weChatPayResult(-2));
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
        WXPayEntryActivity failed = start(WXPayEntryActivity.class, weChatPayResult(-1));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());

        WXPayEntryActivity paid = start(WXPayEntryActivity.class, weChatPayResult(0));
        assertNotNull(withText(paid, "支付成功"));
        withText(paid, "查看课程").performClick();
        assertEquals(2, next(CourseDetailsAct.class).getIntExtra("courseId", 0));
        withText(paid, "查看订单").performClick();
        next(UserCourseOrderAct.class);

        // With order type 3, the page is started with plain payType and payStatus extras instead
        // of a WeChat reply, and it shows the booking-success fragment.
        PayContact.Companion.setORDER_TYPE(3);
        Bundle free = new Bundle();
        free.putInt("payType", 1);
        free.putInt("payStatus", 1);
        WXPayEntryActivity booked = start(WXPayEntryActivity.class, free);
        TeacherPaySuccssFragment teacher = null;
        // The fragment is found by its type among the screen's fragments.
        for (Fragment f : booked.getSupportFragmentManager().getFragments()) if (f instanceof TeacherPaySuccssFragment) teacher = (TeacherPaySuccssFragment) f;
        // `teacher` is reassigned in the loop, so Java will not let the lambda below capture it;
        // this final copy is captured instead.
        TeacherPaySuccssFragment shown = teacher;
        String kefu = call("Member/index").getJSONObject("data").getString("kefu_ewm");
        // The QR link arrives after the page's own Member/index request, so the test polls until
        // it matches.
        waitFor(() -> kefu.equals(shown.getMQrCodeUrl()));
        assertNotNull(withText(booked, "预约成功"));
        // A long press on the tip copies text to the system clipboard, which is read back through
        // the application's ClipboardManager.
        booked.findViewById(R.id.text_tip_msg).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("example-kefu-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        withText(booked, "查看预约").performClick();
        next(UserSubscribeAct.class);
    }

    @Test
    public void courseOrderRefundIsAppliedCancelledAndApproved() throws Exception {
        user = login("13914140005");
        // A course order is placed through the API and marked paid, so the course lists and
        // refunds below have something to work on.
        JSONObject order = call("Course/join_course", "course_id", 1, "enter_type", 1).getJSONObject("data");
        assertTrue(TestHooks.markPaid(order.getString("order_number")));

        UserAct courses = start(UserAct.class, showType(6));
        waitFor(() -> withText(courses, "论语精讲") != null);
        // The empty view of the expired list is showing while the course is still valid; 494 and
        // 495 check the reverse after the refund.
        assertEquals(View.VISIBLE, courses.findViewById(R.id.invalid_empty).getVisibility());
        inRow(withText(courses, "论语精讲"), R.id.itemLayout).performClick();
        assertEquals(1, next(CourseDetailsAct.class).getIntExtra("courseId", 0));
        withText(courses, "课程订单").performClick();

        UserCourseOrderAct orders = start(UserCourseOrderAct.class, next(UserCourseOrderAct.class).getExtras());
        waitFor(() -> withText(orders, "论语精讲") != null);
        // Page 2, pulled up for, fails with no network: the next load-more asks for page 2 again.
        assertEquals(2, pullUpOffline(orders.findViewById(R.id.smartRefreshLayout), "Member/course_order", orders::getMPage));
        assertEquals(1, orders.getMPage());
        View status = inRow(withText(orders, "论语精讲"), R.id.text_status);
        assertEquals("申请退款", text(status));
        status.performClick();
        Intent applyIntent = next(UserRefundApplyAct.class);
        assertEquals(2, applyIntent.getIntExtra("refundType", 0));
        UserRefundApplyAct apply = start(UserRefundApplyAct.class, applyIntent.getExtras());
        // The refund form shows the course's paid amount of 99.00.
        assertEquals("¥99.00", text(apply.findViewById(R.id.text_refund_price)));
        // Submitting without a remark must stop at the "请输入退款说明" toast.
        apply.findViewById(R.id.text_submit_apply).performClick();
        assertEquals("请输入退款说明", ShadowToast.getTextOfLatestToast());
        ((EditText) apply.findViewById(R.id.edit_remark)).setText("内容不适合我");
        apply.findViewById(R.id.text_submit_apply).performClick();
        Intent done = waitNext(OrderRefundApplySuccssAct.class);
        assertEquals(2, done.getIntExtra("refundType", 0));
        int refundId = done.getIntExtra("orderId", 0);

        // The form is cancelled back to the order list so that the list reloads its status.
        shadowOf(orders).receiveResult(applyIntent, Activity.RESULT_CANCELED, null);
        // Once a refund is pending, the status reads "退款中", and tapping it opens the refund
        // details instead of a new application.
        waitFor(() -> "退款中".equals(text(inRow(withText(orders, "论语精讲"), R.id.text_status))));
        inRow(withText(orders, "论语精讲"), R.id.text_status).performClick();
        Intent detailsIntent = next(UserRefundDetailsAct.class);
        assertEquals(refundId, detailsIntent.getIntExtra("orderId", 0));
        UserRefundDetailsAct details = start(UserRefundDetailsAct.class, detailsIntent.getExtras());
        waitFor(() -> withText(details, "退款审核中") != null);
        assertNotNull(withText(details, "¥99.00"));
        assertNotNull(withText(details, "内容不适合我"));
        // Cancelling asks for confirmation in a dialog. After confirming, the page shows "已撤销" and
        // the server reports check_status 4.
        details.findViewById(R.id.text_fun_cancel_refund).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> withText(details, "已撤销") != null);
        assertEquals(4, call("Teacher/refund_details", "refund_id", refundId).getJSONObject("data").getInt("check_status"));
        // From a cancelled refund, applying again opens the form with the course refund type and
        // the order id as refundApplyId.
        details.findViewById(R.id.text_fun_apply_refund).performClick();
        Intent again = next(UserRefundApplyAct.class);
        assertEquals(2, again.getIntExtra("refundType", 0));
        assertEquals(order.getInt("order_id"), again.getIntExtra("refundApplyId", 0));

        // The second application is made through the API. Its envelope's data is a bare number
        // (the refund id), hence `getInt("data")`.
        int second = call("Teacher/apply_refund", "type", 2, "order_id", order.getInt("order_id"), "remark", "再次申请").getInt("data");
        assertTrue(TestHooks.reviewRefund(second, true));
        UserAct records = start(UserAct.class, showType(8));
        // The consumption records show the payment and the refund: 99.00 paid and 99.00 returned
        // give a total of 0.00.
        waitFor(() -> withText(records, "+99.00") != null);
        assertNotNull(withText(records, "-99.00"));
        assertEquals("消费总额：￥0.00", text(records.findViewById(R.id.text_total_price)));
        UserConsumeRecordFragment consumed = (UserConsumeRecordFragment) records.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertEquals(2, pullUpOffline(records.findViewById(R.id.smartRefreshLayout), "Member/flowater_list", consumed::getMPage));
        assertEquals(1, consumed.getMPage());
        // Reopening the course list after the approved refund, the valid list is empty and the
        // course appears in the expired list.
        UserAct expired = start(UserAct.class, showType(6));
        waitFor(() -> withText(expired, "论语精讲") != null);
        assertEquals(View.VISIBLE, expired.findViewById(R.id.valid_empty).getVisibility());
        assertEquals(View.VISIBLE, expired.findViewById(R.id.rvInvalid).getVisibility());
    }

    @Test
    public void bookingRefundIsRejectedWithItsReason() throws Exception {
        user = login("13914140006");
        // Tomorrow is now plus 86400000 ms (24 hours), formatted as a date followed by " 10:00",
        // so the booking time is always in the future.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)) + " 10:00";
        JSONObject booking = call("Teacher/teacher_order", "teacher_id", 1, "expect_time", tomorrow).getJSONObject("data");
        assertTrue(TestHooks.markPaid(booking.getString("order_number")));

        UserSubscribeAct bookings = start(UserSubscribeAct.class, null);
        waitFor(() -> withText(bookings, "李明远") != null);
        assertEquals("待处理", text(inRow(withText(bookings, "李明远"), R.id.text_status)));
        // A pending booking's order button opens the refund form with refundType 1.
        inRow(withText(bookings, "李明远"), R.id.text_order).performClick();
        Intent applyIntent = next(UserRefundApplyAct.class);
        assertEquals(1, applyIntent.getIntExtra("refundType", 0));
        UserRefundApplyAct apply = start(UserRefundApplyAct.class, applyIntent.getExtras());
        ((EditText) apply.findViewById(R.id.edit_remark)).setText("时间冲突");
        apply.findViewById(R.id.text_submit_apply).performClick();
        int refundId = waitNext(OrderRefundApplySuccssAct.class).getIntExtra("orderId", 0);
        // The refund is reviewed as rejected, so the details page must show the rejection and its
        // reason.
        assertTrue(TestHooks.reviewRefund(refundId, false));

        // The details screen is started directly with the refund id as orderId, without a click to
        // reach it.
        Bundle extras = new Bundle();
        extras.putInt("orderId", refundId);
        UserRefundDetailsAct details = start(UserRefundDetailsAct.class, extras);
        waitFor(() -> withText(details, "退款被拒绝") != null);
        assertEquals("不符合退款条件，如有疑问请联系客服", text(details.findViewById(R.id.text_remark)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.remark_layout).getVisibility());

        ((XTabLayout) bookings.findViewById(R.id.xTabLayout)).getTabAt(3).select();
        // Tab 3 of the bookings screen is expected to list the rejected refund.
        View refunds = page(bookings, 3);
        waitFor(() -> withText(refunds, "拒绝退款") != null);
    }

    @Test
    public void collectionsOpenTheirScreensAndAreRemoved() throws Exception {
        user = login("13914140007");
        // Four collections are made: two courses, one of them with ml_id 101, plus one article and
        // one product. Below, the entry with ml_id 101 opens the player with catalogId 101, and
        // the entry with ml_id 0 opens course details.
        call("Collect/collect", "type", 1, "return_id", 2, "ml_id", 0);
        call("Collect/collect", "type", 1, "return_id", 1, "ml_id", 101);
        call("Collect/collect", "type", 2, "return_id", 3, "ml_id", 0);
        call("Collect/collect", "type", 3, "return_id", 1, "ml_id", 0);

        UserCollectAct collects = start(UserCollectAct.class, null);
        waitFor(() -> withText(collects, "学而时习之") != null);
        UserCollectCourseFragment collected = (UserCollectCourseFragment) pager(collects, 0);
        assertEquals(2, pullUpOffline(page(collects, 0).findViewById(R.id.smartRefreshLayout), "Member/my_collect", collected::getMPage));
        assertEquals(1, collected.getMPage());
        inRow(withText(collects, "周易入门三十讲"), R.id.itemLayout).performClick();
        assertEquals(2, next(CourseDetailsAct.class).getIntExtra("courseId", 0));
        inRow(withText(collects, "学而时习之"), R.id.itemLayout).performClick();
        assertEquals(101, next(MusicPlayActNew.class).getIntExtra("catalogId", 0));
        // The player's course id is read from the MusicManager singleton, which the collection tap
        // is expected to set.
        assertEquals(1, MusicManager.getInstance().mCurtCourseId);

        ((XTabLayout) collects.findViewById(R.id.xTabLayout)).getTabAt(1).select();
        waitFor(() -> withText(collects, "腊八节的由来") != null);
        inRow(withText(collects, "腊八节的由来"), R.id.itemLayout).performClick();
        assertEquals(3, next(InformationDetailsAct.class).getIntExtra("infoId", 0));

        ((XTabLayout) collects.findViewById(R.id.xTabLayout)).getTabAt(2).select();
        // The page is looked up inside the wait, because its fragment and view may not exist until
        // the tab selection creates them.
        waitFor(() -> withText(page(collects, 2), "湖笔狼毫毛笔套装") != null);
        View goods = page(collects, 2);
        UserCollectShopFragment collectedGoods = (UserCollectShopFragment) pager(collects, 2);
        assertEquals(2, pullUpOffline(goods.findViewById(R.id.smartRefreshLayout), "Member/my_collect", collectedGoods::getMPage));
        assertEquals(1, collectedGoods.getMPage());
        inRow(withText(goods, "湖笔狼毫毛笔套装"), R.id.itemLayout).performClick();
        assertEquals(1, next(ShopDetailsAct.class).getIntExtra("pId", 0));
        // Removing the only product collection must show the empty layout, and the API must then
        // return no type 3 collections.
        inRow(withText(goods, "湖笔狼毫毛笔套装"), R.id.cancelLayout).performClick();
        waitFor(() -> goods.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, call("Member/my_collect", "type", 3, "page", 1, "num", 20).getJSONArray("data").length());
    }

    @Test
    public void footprintsAreGroupedByDayDeletedAndCleared() throws Exception {
        user = login("13914140008");
        // Opening a course, an article and a product through their detail endpoints leaves one
        // footprint of each type for today.
        call("Course/course_details", "course_id", 1);
        call("Article/article_details", "aid", 1);
        call("Product/product_details", "product_id", 2);

        UserFootmarkAct footprints = start(UserFootmarkAct.class, null);
        View courses = page(footprints, 0);
        waitFor(() -> withText(courses, "论语精讲") != null);
        // Footprints are grouped by day, so today's date appears as a heading above the course.
        assertNotNull(withText(courses, today));
        inRow(withText(courses, "论语精讲"), R.id.btn_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> courses.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
        // Deleting the single course footprint after confirming leaves type 1 with no entries.
        assertEquals(0, footprints(1).length());

        ((XTabLayout) footprints.findViewById(R.id.xTabLayout)).getTabAt(1).select();
        waitFor(() -> withText(page(footprints, 1), "读经典的三个方法") != null);
        View articles = page(footprints, 1);
        UserFootmarkInformationFragment visited = (UserFootmarkInformationFragment) pager(footprints, 1);
        assertEquals(2, pullUpOffline(articles.findViewById(R.id.smartRefreshLayout), "Member/my_footprint", visited::getMPage));
        assertEquals(1, visited.getMPage());
        inRow(withText(articles, "读经典的三个方法"), R.id.itemLayout).performClick();
        assertEquals(1, next(InformationDetailsAct.class).getIntExtra("infoId", 0));
        // Clearing on the article tab empties article footprints only; the product footprint is
        // still counted afterwards.
        withText(footprints, "清空").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> articles.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, footprints(2).length());
        assertEquals(1, footprints(3).length());

        ((XTabLayout) footprints.findViewById(R.id.xTabLayout)).getTabAt(2).select();
        View goods = page(footprints, 2);
        waitFor(() -> withText(goods, "手工汝窑茶具") != null);
        inRow(withText(goods, "手工汝窑茶具"), R.id.itemLayout).performClick();
        assertEquals(2, next(ShopDetailsAct.class).getIntExtra("pId", 0));
    }

    @Test
    public void collectionsFootprintsAndBookingsAreRestoredAfterRecreation() throws Exception {
        user = login("13931310011");
        call("Collect/collect", "type", 2, "return_id", 3, "ml_id", 0);
        call("Collect/collect", "type", 3, "return_id", 1, "ml_id", 0);
        call("Course/course_details", "course_id", 1);
        call("Article/article_details", "aid", 1);
        call("Product/product_details", "product_id", 2);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)) + " 10:00";
        assertTrue(TestHooks.markPaid(call("Teacher/teacher_order", "teacher_id", 1, "expect_time", tomorrow).getJSONObject("data").getString("order_number")));

        // Each screen is set up, given time to load, and then recreated. The checks that follow
        // show that the pages load their lists again after recreation, including tabs selected
        // after it.
        ActivityController<UserCollectAct> collects = Robolectric.buildActivity(UserCollectAct.class).setup();
        ((XTabLayout) collects.get().findViewById(R.id.xTabLayout)).getTabAt(1).select();
        requestsDone();
        collects.recreate();
        waitFor(() -> withText(page(collects.get(), 1), "腊八节的由来") != null);
        ((XTabLayout) collects.get().findViewById(R.id.xTabLayout)).getTabAt(2).select();
        waitFor(() -> withText(page(collects.get(), 2), "湖笔狼毫毛笔套装") != null);

        ActivityController<UserFootmarkAct> footprints = Robolectric.buildActivity(UserFootmarkAct.class).setup();
        requestsDone();
        footprints.recreate();
        waitFor(() -> withText(page(footprints.get(), 0), "论语精讲") != null);
        // Tabs 1 and 2 are selected in turn so that both pages exist before their contents are
        // checked.
        for (int tab = 1; tab <= 2; tab++) ((XTabLayout) footprints.get().findViewById(R.id.xTabLayout)).getTabAt(tab).select();
        waitFor(() -> withText(page(footprints.get(), 1), "读经典的三个方法") != null && withText(page(footprints.get(), 2), "手工汝窑茶具") != null);

        ActivityController<UserSubscribeAct> bookings = Robolectric.buildActivity(UserSubscribeAct.class).setup();
        requestsDone();
        bookings.recreate();
        waitFor(() -> withText(page(bookings.get(), 0), "李明远") != null);
        // After recreation, the booking fragment at position 3 must still report type 4.
        assertEquals(4, ((UserSubscribeFragment) pager(bookings.get(), 3)).getMType());
    }

    /** The fragment of a ViewPager page. */
    private static Fragment pager(androidx.fragment.app.FragmentActivity screen, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position.
        // This returns null for a page that has not been created yet.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Posts to the stand-in as the signed-in user, with the given key/value pairs. */
    private JSONObject call(String path, Object... pairs) throws Exception {
        // Each value is turned into a string, so 4 is sent as "4". Pairs are read two at a time:
        // keys at even indexes, values at odd ones.
        JSONObject body = new JSONObject().put("uid", String.valueOf(user.getInt("uid"))).put("token", user.getString("token"));
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        JSONObject answer = post(path, body.toString());
        // The whole answer is the failure message, so a wrong code shows what the server said. The
        // envelope is returned whole, and callers step into "data" themselves.
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        return answer;
    }

    private JSONArray footprints(int type) throws Exception {
        // The answer lists day groups, each holding its entries in son_list.
        JSONArray days = call("Member/my_footprint", "type", type, "page", 1, "num", 20).getJSONArray("data");
        // With no days, the empty array comes back as is; otherwise only the first day's entries
        // are returned, which is enough because every footprint here is from today.
        return days.length() == 0 ? days : days.getJSONObject(0).getJSONArray("son_list");
    }

    /** The view of a ViewPager page (FragmentPagerAdapter tags its pages by pager id and position). */
    private static View page(androidx.fragment.app.FragmentActivity screen, int position) {
        // `requireView` throws if the page's fragment is missing or its view is not created yet.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).requireView();
    }

    /** Whether the screen's own loading dialog is showing. */
    private static boolean loading(Activity screen) {
        // A dialog counts only if it is a LoadingDialog, is showing, and its context wraps exactly
        // this screen, compared by identity.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == screen) return true;
        }
        return false;
    }

    private static Bundle showType(int type) {
        // The bundle holds only showType, which selects the page UserAct shows; for example 6 is
        // the course list and 8 the consumption records.
        Bundle bundle = new Bundle();
        bundle.putInt("showType", type);
        return bundle;
    }

    /** The extras WeChat sends back to the pay entry after a payment, as its SDK shapes them. */
    private static Bundle weChatPayResult(int errCode) {
        PayResp resp = new PayResp();
        // `toBundle` writes the response fields, including this errCode, into the bundle that the
        // entry screen reads.
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The same content, version and package are put into the bundle and also passed to the
        // call whose bytes are stored under the checksum key, so the values all come from one set
        // of inputs.
        String content = "weixin://sendresp";
        int version = 638067200;
        bundle.putString("_mmessage_content", content);
        bundle.putInt("_mmessage_sdkVersion", version);
        bundle.putString("_mmessage_appPackage", "com.tencent.mm");
        bundle.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, version, "com.tencent.mm"));
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        return bundle;
    }

    /** Picks "WeChat friends" in the share dialog and checks what reached WeChat. */
    private static void shareToFriend(String url) {
        // The share dialog must be the last one shown. Its WeChat option is clicked, and the
        // newest entry in `sent` is the request it produced.
        ShadowDialog.getLatestDialog().findViewById(R.id.wechat_layout).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatShadow.sent.get(WeChatShadow.sent.size() - 1);
        // WXSceneSession is the WeChat chat scene, so the share must go to a friend and not to
        // moments.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    /** The next started screen of the given class (others started before it are skipped). */
    private static Intent next(Class<?> screen) {
        // Intents are taken from the queue until one of the class matches. Any intent taken before
        // it is discarded, and if the queue runs out, the test fails.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    private static Intent waitNext(Class<?> screen) {
        Intent[] found = new Intent[1];
        // Each poll drains the whole queue and keeps the last matching intent, so the wait ends as
        // soon as at least one has been started.
        waitFor(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text, false);
    }

    private static View withText(Activity activity, String text, boolean part) {
        return withText(activity.getWindow().getDecorView(), text, part);
    }

    private static View withText(View root, String text) {
        return withText(root, text, false);
    }

    /** The first visible text view showing the text (or, with part, containing it). */
    private static View withText(View view, String text, boolean part) {
        // A view that is not VISIBLE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // With `part`, the text only has to be contained; for example, "注册时间：" plus a date
            // matches a line that carries more after it.
            if (part ? shown.contains(text) : shown.equals(text)) return view;
        }
        // The search is depth-first in child order and returns the first match.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text, part);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view with the id in the same list row as the given view. */
    private static View inRow(View view, int id) {
        // The loop walks up the parents and searches each ancestor's subtree, so the nearest
        // ancestor holding the id wins, which is the row's own view. It stops when a parent is not
        // a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View found = v.findViewById(id);
            if (found != null) return found;
        }
        // Reached only when no ancestor up to the root holds the id.
        throw new AssertionError("no such view in the row");
    }
}
