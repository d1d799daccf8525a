/*
 * Drives the course screens as logged-in users and checks both what they show and what the server
 * reports afterwards. Each test logs in under its own number and opens a screen, either with
 * Robolectric or through the home tabs. It taps rows found by their titles and confirms each next
 * screen by the class and extras of the intent it started. Results that outlive a screen, such as
 * collects, purchases, play history and bookings, are read back through api, either directly or
 * via collected and playTime. chooseTimeAndPay takes both teacher bookings through the same
 * refused taps, and tomorrow gives the date those bookings must carry.
 */
package com.wt.gx.ui.course;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.wt.gx.R;
import com.wt.gx.ui.HomeTabAct;
import com.wt.gx.ui.course.act.CourseDetailsAct;
import com.wt.gx.ui.course.act.CourseListAct;
import com.wt.gx.ui.course.act.CourseOrderConfirmAct;
import com.wt.gx.ui.course.act.CourseSearchListAct;
import com.wt.gx.ui.course.video.controller.BasisHorizontalVideoController;
import com.wt.gx.ui.teacher.TeacherFragment;
import com.wt.gx.ui.teacher.act.TeacherDetailsAct;
import com.wt.gx.ui.teacher.act.TeacherOrderConfirmAct;
import com.wt.gx.ui.user.act.UserAct;
import com.wt.gx.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** The course jobs: the course tab, lists and search, course details with its tabs, orders, video lessons, and the teacher booking. */
public class CourseJobsTest extends CourseTestSupport {

    @Test
    public void courseTabSortsPagesAndOpensDetails() throws Exception {
        // The logged-in user is kept in a field; the member test logs in again after its order to
        // read the changed user type.
        user = login("13911000001");
        HomeTabAct home = Robolectric.buildActivity(HomeTabAct.class).setup().get();
        settle();
        home.findViewById(R.id.tab2_layout).performClick();
        // The course tab's fragment is looked up under tag "1", and the wait also needs all four
        // first-page rows.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("1") != null && courses(home).size() == 4);
        CourseFragment courseTab = (CourseFragment) home.getSupportFragmentManager().findFragmentByTag("1");
        View tab = courseTab.requireView();
        // Pulling up asks for page 2; it fails with no network and is given back.
        assertEquals(2, pullUpOffline(tab.findViewById(R.id.refreshLayout), "Course/course_list", courseTab::getMPage));
        // After the failure the counter reads 1 again, unlike the empty answer below, which leaves
        // it at 2.
        assertEquals(1, courseTab.getMPage());
        // Pulling up asks for page 2 again; it is empty and the rows stay.
        drag(tab.findViewById(R.id.refreshLayout), -400);
        requestsDone();
        // An empty page 2 counts as answered: the counter keeps 2 and the list below is unchanged.
        assertEquals(2, courseTab.getMPage());
        assertEquals(asList("论语精讲", "周易入门三十讲", "二十四节气养生", "居家风水常识"), courses(home));

        tab.findViewById(R.id.hot_layout).performClick();
        // Each sort header reorders the same four rows, and the wait returns once the expected
        // order is on screen.
        waitFor(() -> courses(home).equals(asList("二十四节气养生", "论语精讲", "周易入门三十讲", "居家风水常识")));
        tab.findViewById(R.id.hot_layout).performClick();
        // A second tap on the hot header gives the exact reverse of the first. Reading the first
        // hot order backwards gives the order here.
        waitFor(() -> courses(home).equals(asList("居家风水常识", "周易入门三十讲", "论语精讲", "二十四节气养生")));
        tab.findViewById(R.id.time_layout).performClick();
        waitFor(() -> courses(home).equals(asList("居家风水常识", "二十四节气养生", "周易入门三十讲", "论语精讲")));
        tab.findViewById(R.id.sales_layout).performClick();
        // Sorting by sales gives the same order as the first hot tap.
        waitFor(() -> courses(home).equals(asList("二十四节气养生", "论语精讲", "周易入门三十讲", "居家风水常识")));

        // The row showing this title is clicked through its itemLayout view; the course with that
        // title carries id 3.
        rowOf(tab.findViewById(R.id.recyclerView), "二十四节气养生", R.id.itemLayout).performClick();
        assertEquals(3, started(CourseDetailsAct.class).getIntExtra("courseId", -1));
    }

    @Test
    public void catalogueListAndSearchShowTheirCourses() throws Exception {
        user = login("13911000002");
        Bundle brand = new Bundle();
        brand.putString("brandTitle", "国学经典");
        brand.putInt("brandId", 1);
        // The brand title and id go in as extras, as a caller passes them.
        CourseListAct list = start(CourseListAct.class, brand);
        // Both title view ids are given, because a row may use either the horizontal or the
        // vertical title view.
        waitFor(() -> titles(list.findViewById(R.id.recyclerView), R.id.text_title_hor, R.id.text_title_ver).equals(asList("论语精讲")));
        // Page 2, pulled up for, fails with no network: the next load-more asks for page 2 again.
        assertEquals(2, pullUpOffline(list.findViewById(R.id.smartRefreshLayout), "Course/course_list", list::getMPage));
        assertEquals(1, list.getMPage());
        assertTrue(texts(list.getWindow().getDecorView()).contains("国学经典"));
        rowOf(list.findViewById(R.id.recyclerView), "论语精讲", R.id.itemLayout).performClick();
        assertEquals(1, started(CourseDetailsAct.class).getIntExtra("courseId", -1));

        Bundle words = new Bundle();
        words.putString("keywords", "周易");
        CourseSearchListAct search = start(CourseSearchListAct.class, words);
        // The same RecyclerView is reused for the later searches, so each new keyword replaces its
        // rows.
        RecyclerView found = search.findViewById(R.id.recyclerView);
        waitFor(() -> titles(found, R.id.text_title_hor, R.id.text_title_ver).equals(asList("周易入门三十讲")));
        requestsDone();
        // The search's page 2 fails alike and is given back.
        assertEquals(2, pullUpOffline(search.findViewById(R.id.smartRefreshLayout), "Course/course_list", search::getMPage));
        assertEquals(1, search.getMPage());
        EditText field = search.findViewById(R.id.et_search_words);
        // The keywords extra appears in the search field when the screen opens.
        assertEquals("周易", field.getText().toString());

        field.setText("养生");
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(found, R.id.text_title_hor, R.id.text_title_ver).equals(asList("二十四节气养生")));
        field.setText("没有这门课");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A keyword with no match shows the empty layout and hides the list, as the next two
        // checks pin down.
        waitFor(() -> search.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, found.getVisibility());
        assertEquals("暂无数据", text(search.findViewById(R.id.base_empty_text)));
    }

    @Test
    public void courseDetailsShowsItsTabsCollectsSharesAndSendsBuyersToTheOrder() throws Exception {
        user = login("13911000003");
        // WeChat is marked installed so that the share below can reach it.
        installWeChat();
        CourseDetailsAct details = start(CourseDetailsAct.class, course(1));
        // A locked lesson's title appearing means the catalogue tab has loaded.
        waitFor(() -> find(details.findViewById(R.id.viewPager), "巧言令色") != null);
        assertEquals("论语精讲", text(details.findViewById(R.id.text_title)));
        assertEquals("￥99.00", text(details.findViewById(R.id.text_price)));
        assertEquals("加入学习", text(details.findViewById(R.id.btn_join)));

        // The catalogue: a trial lesson is open, the others are locked; a locked one leads to the order.
        View pager = details.findViewById(R.id.viewPager);
        assertEquals("可试听", text(rowOf(pager, "学而时习之", R.id.itemLayout).findViewById(R.id.text_catalog_status)));
        View locked = rowOf(pager, "巧言令色", R.id.itemLayout);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.img_lock).getVisibility());
        locked.performClick();
        // The purchase prompt is the dialog that holds tv_confirm; confirming it starts the order
        // for this course.
        Dialog buy = dialogWith(R.id.tv_confirm);
        assertTrue(texts(buy.getWindow().getDecorView()).contains("请先购买课程！"));
        buy.findViewById(R.id.tv_confirm).performClick();
        assertEquals(1, started(CourseOrderConfirmAct.class).getIntExtra("courseId", -1));

        // Collect a lesson (the course's own collect button is hidden by the screen).
        rowOf(pager, "为政以德", R.id.itemLayout).findViewById(R.id.text_collect).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The collect is checked on the server: course 1 with lesson 103 must be in the user's
        // first page of collects.
        assertTrue(collected(1, 103));

        // The banner opens the photo preview.
        ((ViewGroup) ((ViewGroup) details.findViewById(R.id.xbanner)).getChildAt(0)).getChildAt(0).performClick();
        // The photo preview screen is matched by its class name given as a string.
        started("cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity");

        // Share to a WeChat chat.
        details.findViewById(R.id.img_share).performClick();
        dialogWith(R.id.wechat_layout).findViewById(R.id.wechat_layout).performClick();
        // The shared text joins its fields with |: the leading 0, the app name, the course title
        // and the course page link. The link is built from SERVER by swapping /app for
        // /h5/course/1, so a base ending in /app becomes one ending in /h5/course/1.
        assertEquals("0|" + details.getString(R.string.app_name) + "|论语精讲|" + SERVER.replace("/app", "/h5/course/1"), sharedToWeChat());

        // The teachers tab opens a teacher's page; the introduction shows the course text.
        XTabLayout tabs = details.findViewById(R.id.xTabLayout);
        tabs.getTabAt(1).select();
        waitFor(() -> find(pager, "李明远") != null);
        rowOf(pager, "李明远", R.id.itemLayout).performClick();
        Intent teacher = started(TeacherDetailsAct.class);
        assertEquals(1, teacher.getIntExtra("teacherId", -1));
        // Opened from a course page, the teacher screen gets showType 1; from the teachers tab it
        // gets 2, as checked further down.
        assertEquals(1, teacher.getIntExtra("showType", -1));
        tabs.getTabAt(2).select();
        // The third tab holds the introduction; settling lets its WebView receive the course text
        // before the check.
        settle();
        WebView introduction = details.findViewById(R.id.webView);
        assertTrue(shadowOf(introduction).getLastLoadDataWithBaseURL().data.contains("逐章讲读《论语》"));

        // A user who is not a member joins through the order page.
        details.findViewById(R.id.btn_join).performClick();
        // This user is neither a buyer nor a member, so the join button also sends them to the
        // order page.
        assertEquals(1, started(CourseOrderConfirmAct.class).getIntExtra("courseId", -1));
    }

    @Test
    public void courseDetailsTabsComeBackWhenTheScreenIsRecreated() throws Exception {
        user = login("13911000008");
        // The controller is kept because recreate needs it, and get returns the new screen after
        // recreate.
        ActivityController<CourseDetailsAct> screen = Robolectric.buildActivity(CourseDetailsAct.class,
                new Intent(RuntimeEnvironment.getApplication(), CourseDetailsAct.class).putExtras(course(1))).setup();
        waitFor(() -> find(screen.get().findViewById(R.id.viewPager), "巧言令色") != null);
        // The first load is left to finish before the screen is torn down and built again.
        requestsDone();
        // As after a rotation: the system re-creates the screen's tabs with what they were given.
        screen.recreate();
        CourseDetailsAct details = screen.get();
        View pager = details.findViewById(R.id.viewPager);
        // Views are looked up again on the new instance, since the old ones belong to the
        // destroyed screen.
        waitFor(() -> find(pager, "巧言令色") != null);
        XTabLayout tabs = details.findViewById(R.id.xTabLayout);
        tabs.getTabAt(1).select();
        waitFor(() -> find(pager, "李明远") != null);
        tabs.getTabAt(2).select();
        settle();
        WebView introduction = details.findViewById(R.id.webView);
        assertTrue(shadowOf(introduction).getLastLoadDataWithBaseURL().data.contains("逐章讲读《论语》"));
    }

    @Test
    public void memberJoinsAtOnceAndEveryLessonOpens() throws Exception {
        user = login("13911000004");
        // Buying membership with price id 1 through api, and then logging in again, refreshes the
        // user's type to 2.
        api("Member/member_order", new JSONObject().put("price_id", 1));
        user = login("13911000004");
        assertEquals(2, user.getInt("user_type"));
        CourseDetailsAct details = start(CourseDetailsAct.class, course(2));
        View pager = details.findViewById(R.id.viewPager);
        waitFor(() -> find(pager, "太极与两仪") != null);
        // For a member, even a course not yet bought shows no lock on its lessons.
        assertEquals(View.GONE, rowOf(pager, "太极与两仪", R.id.itemLayout).findViewById(R.id.img_lock).getVisibility());

        details.findViewById(R.id.btn_join).performClick();
        // Joining as a member buys the course at once: the button's label changes, it is disabled,
        // and the server then reports is_buy 1.
        waitFor(() -> "正在学习".equals(text(details.findViewById(R.id.btn_join))));
        assertFalse(details.findViewById(R.id.btn_join).isEnabled());
        assertEquals(1, api("Course/course_details", new JSONObject().put("course_id", 2)).getJSONObject("data").getInt("is_buy"));
        assertNotNull(find(pager, "太极与两仪"));
    }

    @Test
    public void videoLessonPlaysWithItsSpeedDialogAndItsPlayTimeIsLogged() throws Exception {
        user = login("13911000005");
        CourseDetailsAct details = start(CourseDetailsAct.class, course(2));
        View pager = details.findViewById(R.id.viewPager);
        waitFor(() -> find(pager, "什么是阴阳") != null);
        rowOf(pager, "什么是阴阳", R.id.itemLayout).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.videoView).getVisibility());
        // Tapping the lesson shows the player at once; the row's playing marker follows.
        waitFor(() -> rowOf(pager, "什么是阴阳", R.id.itemLayout).findViewById(R.id.playing_layout).getVisibility() == View.VISIBLE);
        // A second tap on the lesson already playing only shows a toast.
        rowOf(pager, "什么是阴阳", R.id.itemLayout).performClick();
        assertEquals("此视频正在播放中~", ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.tv_speed).performClick();
        // Choosing 1.5X in the speed dialog is mirrored on the speed button.
        find(dialogWith(R.id.parent_layout).getWindow().getDecorView(), "1.5X").performClick();
        assertEquals("1.5X", text(details.findViewById(R.id.tv_speed)));

        // The player reports the end: the whole play time is logged.
        BasisHorizontalVideoController controller = details.getMVideoPlayer().getMVideoController();
        // setProgress is private to the controller, so reflection calls it to report progress as
        // the player would.
        Method progress = BasisHorizontalVideoController.class.getDeclaredMethod("setProgress", int.class, int.class);
        progress.setAccessible(true);
        // Equal values report the end. 95000 ms is 95 s, or one minute and 35 seconds, so the
        // history must show 01:35 for lesson 201.
        progress.invoke(controller, 95000, 95000);
        waitFor(() -> "01:35".equals(playTime(201)));

        // Played again part way: leaving asks first, and "no" stays.
        progress.invoke(controller, 95000, 30000);
        details.findViewById(R.id.img_back).performClick();
        Dialog leave = dialogWith(R.id.tv_confirm);
        assertTrue(texts(leave.getWindow().getDecorView()).contains("正在播放视频，是否退出？"));
        leave.findViewById(R.id.tv_cancel).performClick();
        // Cancel keeps the screen open; only the confirm below finishes it.
        assertFalse(details.isFinishing());
        details.findViewById(R.id.img_back).performClick();
        dialogWith(R.id.tv_confirm).findViewById(R.id.tv_confirm).performClick();
        waitFor(details::isFinishing);
    }

    @Test
    public void orderConfirmRefusesWhatIsMissingAndAFreeOrderIsPaidAtOnce() throws Exception {
        user = login("13911000006");
        // Taking coupon 2 first gives this user the one coupon that the order screen counts.
        api("Coupon/get_coupon", new JSONObject().put("coupon_id", 2));
        CourseOrderConfirmAct order = start(CourseOrderConfirmAct.class, course(1));
        waitFor(() -> order.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        assertEquals("论语精讲", text(order.findViewById(R.id.text_title)));
        assertEquals("￥99.00", text(order.findViewById(R.id.text_price)));
        // The price and the amount to pay use different yuan signs, and each is pinned exactly as
        // shown.
        assertEquals("¥99.00", text(order.findViewById(R.id.text_pay_price)));
        assertEquals("有 1 张优惠券可用", text(order.findViewById(R.id.text_coupon)));
        order.findViewById(R.id.open_vip_layout).performClick();
        // The member offer leads to UserAct with showType 11.
        assertEquals(11, started(UserAct.class).getIntExtra("showType", -1));

        order.findViewById(R.id.text_pay).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        order.findViewById(R.id.wx_layout).performClick();
        order.findViewById(R.id.text_pay).performClick();
        // WeChat is not yet marked installed in this test, so choosing it brings up the download
        // tips dialog instead of paying.
        Dialog noWeChat = dialogWith(R.id.tv_tips);
        assertEquals("请先下载微信APP，才能使用微信支付", text(noWeChat.findViewById(R.id.tv_tips)));
        noWeChat.findViewById(R.id.tv_cancel).performClick();

        order.findViewById(R.id.rebate_layout).performClick();
        Dialog coupons = dialogWith(R.id.img_close);
        waitFor(() -> find(coupons.getWindow().getDecorView(), "课程立减100") != null);
        rowOf(coupons.getWindow().getDecorView(), "课程立减100", R.id.itemLayout).performClick();
        coupons.findViewById(R.id.btn_confirm).performClick();
        // The chosen coupon takes off the whole 99.00, leaving 0.00 to pay.
        assertEquals("-￥99.00", text(order.findViewById(R.id.text_coupon)));
        assertEquals("¥0.00", text(order.findViewById(R.id.text_pay_price)));

        order.findViewById(R.id.zfb_layout).performClick();
        order.findViewById(R.id.text_pay).performClick();
        // With nothing to pay, the order completes without a payment app: the screen finishes and
        // the result screen gets payType 1 and payStatus 1.
        waitFor(order::isFinishing);
        Intent result = started(WXPayEntryActivity.class);
        assertEquals(1, result.getIntExtra("payType", -1));
        assertEquals(1, result.getIntExtra("payStatus", -1));
        assertEquals(1, api("Course/course_details", new JSONObject().put("course_id", 1)).getJSONObject("data").getInt("is_buy"));

        // A paid order goes to WeChat with its prepay, unpaid until the payment service's notice: the screen stays, the course is not bought.
        installWeChat();
        CourseOrderConfirmAct paid = start(CourseOrderConfirmAct.class, course(2));
        waitFor(() -> paid.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        paid.findViewById(R.id.rebate_layout).performClick();
        // Course 2 has no usable coupon for this user, so the coupon row only shows a toast.
        assertEquals("无可用优惠券", ShadowToast.getTextOfLatestToast());
        paid.findViewById(R.id.wx_layout).performClick();
        paid.findViewById(R.id.text_pay).performClick();
        weChatPay();
        assertFalse(paid.isFinishing());
        assertEquals(0, api("Course/course_details", new JSONObject().put("course_id", 2)).getJSONObject("data").getInt("is_buy"));
    }

    @Test
    public void teacherTabLeadsToTheTeacherAndItsBooking() throws Exception {
        user = login("13911000007");
        installWeChat();
        HomeTabAct home = Robolectric.buildActivity(HomeTabAct.class).setup().get();
        settle();
        home.findViewById(R.id.tab4_layout).performClick();
        // The teachers tab's fragment is looked up under tag "3", and the wait also needs a
        // teacher's name inside it.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("3") != null
                && find(home.getSupportFragmentManager().findFragmentByTag("3").requireView(), "王守一") != null);
        TeacherFragment teachers = (TeacherFragment) home.getSupportFragmentManager().findFragmentByTag("3");
        View tab = teachers.requireView();
        // The teachers' page 2, pulled up for, fails with no network and is given back.
        assertEquals(2, pullUpOffline(tab.findViewById(R.id.refreshLayout), "Teacher/teacher_list", teachers::getMPage));
        assertEquals(1, teachers.getMPage());
        // The three teachers appear in their listed order; only the name view is read here.
        assertEquals(asList("李明远", "周雅琴", "王守一"), titles(tab.findViewById(R.id.recyclerView), R.id.text_name));
        rowOf(tab, "李明远", R.id.itemLayout).performClick();
        Intent toTeacher = started(TeacherDetailsAct.class);
        assertEquals(2, toTeacher.getIntExtra("showType", -1));

        // launch builds the screen from the captured intent, so it gets the extras checked above.
        TeacherDetailsAct teacher = (TeacherDetailsAct) launch(toTeacher).get();
        waitFor(() -> teacher.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        assertEquals("老师详情", text(teacher.findViewById(R.id.text_details_title)));
        assertEquals("￥199.00", text(teacher.findViewById(R.id.text_price)));
        assertTrue(text(teacher.findViewById(R.id.text_teacher_info)).startsWith("李明远老师长期从事传统文化研究与教学"));
        // This teacher has no labels, so the label block is hidden; the free teacher below shows
        // its labels.
        assertEquals(View.GONE, teacher.findViewById(R.id.teacher_label_layout).getVisibility());
        assertEquals(asList("论语精讲", "周易入门三十讲"), titles(teacher.findViewById(R.id.recyclerView), R.id.text_title_hor));
        rowOf(teacher.findViewById(R.id.recyclerView), "周易入门三十讲", R.id.itemLayout).performClick();
        assertEquals(2, started(CourseDetailsAct.class).getIntExtra("courseId", -1));

        teacher.findViewById(R.id.img_share).performClick();
        waitFor(() -> dialogWith(R.id.wechat_layout) != null);
        dialogWith(R.id.wechat_layout).findViewById(R.id.wechat_layout).performClick();
        String shared = sharedToWeChat();
        // The assert's message is the whole shared text, which helps when only its start is
        // compared.
        assertTrue(shared, shared.startsWith("0|" + teacher.getString(R.string.app_name) + "|李明远：李明远老师长期从事"));

        teacher.findViewById(R.id.btn_yuyue).performClick();
        TeacherOrderConfirmAct booking = (TeacherOrderConfirmAct) launch(started(TeacherOrderConfirmAct.class)).get();
        // The booking screen is ready once its WebView has been given content.
        waitFor(() -> shadowOf((WebView) booking.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertEquals("李明远", text(booking.findViewById(R.id.text_title)));
        assertEquals("￥199.00", text(booking.findViewById(R.id.text_price)));
        chooseTimeAndPay(booking);
        weChatPay();
        // The paid booking stays open after weChatPay, like the paid course order.
        assertFalse(booking.isFinishing());

        // A free teacher, reached from a course's teachers tab: the booking is paid at once.
        Bundle free = new Bundle();
        free.putInt("teacherId", 3);
        // showType 1 is what a course's teachers tab passes; with it, the page shows another title
        // and hides sharing.
        free.putInt("showType", 1);
        TeacherDetailsAct page = start(TeacherDetailsAct.class, free);
        waitFor(() -> page.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        assertEquals("个人主页", text(page.findViewById(R.id.text_details_title)));
        assertEquals(View.GONE, page.findViewById(R.id.img_share).getVisibility());
        assertTrue(texts(page.findViewById(R.id.flexbox_label)).containsAll(asList("风水", "公益")));
        page.findViewById(R.id.btn_yuyue).performClick();
        TeacherOrderConfirmAct freeBooking = (TeacherOrderConfirmAct) launch(started(TeacherOrderConfirmAct.class)).get();
        chooseTimeAndPay(freeBooking);
        waitFor(freeBooking::isFinishing);
        // The free booking ends with payStatus 1 on the result screen.
        assertEquals(1, started(WXPayEntryActivity.class).getIntExtra("payStatus", -1));
        JSONArray reserved = api("Member/my_reserve", new JSONObject().put("page", 1).put("num", 20)).getJSONArray("data");
        // The reservation must carry the date the picker confirmed and the time the wheel
        // confirmed, joined by a space.
        assertTrue(reserved.toString(), reserved.toString().contains(tomorrow() + " 09:00"));
    }

    /** Refused until date, time and pay type are chosen, then submitted with WeChat. */
    private static void chooseTimeAndPay(TeacherOrderConfirmAct booking) {
        // Each refused tap names the first missing choice, in the order date, time, pay type.
        booking.findViewById(R.id.text_pay).performClick();
        assertEquals("请选择预约日期", ShadowToast.getTextOfLatestToast());
        // A picker closed without a choice chooses no date.
        booking.findViewById(R.id.date_layout).performClick();
        // The date picker is found by its title. Cancelling it must leave no date set, so the next
        // tap is refused the same way.
        find(dialogShowing("选择预约日期").getWindow().getDecorView(), "取消").performClick();
        booking.findViewById(R.id.text_pay).performClick();
        assertEquals("请选择预约日期", ShadowToast.getTextOfLatestToast());
        booking.findViewById(R.id.date_layout).performClick();
        Dialog picker = dialogShowing("选择预约日期");
        // Confirming without moving the picker sets tomorrow's date, in the yyyy-MM-dd form that
        // tomorrow() produces.
        find(picker.getWindow().getDecorView(), "确定").performClick();
        assertEquals(tomorrow(), text(booking.findViewById(R.id.text_date)));
        booking.findViewById(R.id.text_pay).performClick();
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
        booking.findViewById(R.id.time_layout).performClick();
        // Confirming the wheel unchanged picks 09:00.
        dialogWith(R.id.wheelView).findViewById(R.id.text_confirm).performClick();
        assertEquals("09:00", text(booking.findViewById(R.id.text_time)));
        booking.findViewById(R.id.text_pay).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        booking.findViewById(R.id.wx_layout).performClick();
        // This last tap submits with WeChat; what follows depends on the price, and each caller
        // checks it.
        booking.findViewById(R.id.text_pay).performClick();
    }

    private static String tomorrow() {
        // Calendar.add rolls over month and year ends, so the last day of a month yields the first
        // of the next.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The date is formatted as yyyy-MM-dd, the form in which the booking date text and the
        // reservation list are compared.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private static Bundle course(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("courseId", id);
        return bundle;
    }

    private static List<String> courses(HomeTabAct home) {
        // Rows are read from the course tab fragment under tag "1", using both title view ids.
        return titles(home.getSupportFragmentManager().findFragmentByTag("1").requireView().findViewById(R.id.recyclerView),
                R.id.text_title_hor, R.id.text_title_ver);
    }

    private boolean collected(int courseId, int lessonId) {
        try {
            // Only the first 20 collects of type 1 are searched. A match needs return_id equal to
            // the course and ml_id equal to the lesson.
            JSONArray rows = api("Member/my_collect", new JSONObject().put("type", 1).put("page", 1).put("num", 20)).getJSONArray("data");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getInt("return_id") == courseId && rows.getJSONObject(i).getInt("ml_id") == lessonId) return true;
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The play time the history holds for a lesson, or null. */
    private String playTime(int lessonId) {
        try {
            // The history is grouped: each entry of data holds its plays in son_list, and the
            // first play whose ml_id matches gives its file_time.
            JSONArray days = api("Appindex/play_list", new JSONObject().put("page", 1).put("num", 20)).getJSONArray("data");
            for (int i = 0; i < days.length(); i++) {
                JSONArray plays = days.getJSONObject(i).getJSONArray("son_list");
                for (int j = 0; j < plays.length(); j++) {
                    if (plays.getJSONObject(j).getInt("ml_id") == lessonId) return plays.getJSONObject(j).getString("file_time");
                }
            }
            // Null when the lesson is in none of the first 20 entries; the caller compares with
            // "01:35", so null simply fails that check.
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
