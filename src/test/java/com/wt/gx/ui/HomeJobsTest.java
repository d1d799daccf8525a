/*
 * Exercises HomeTabAct and its first tab page through Robolectric and the JobTestBase helpers. Tab
 * pages are fragments tagged "0" to "3", one per tab, and a page counts as shown only when it
 * exists and is visible. Several tests change process-wide state before starting the screen, such
 * as the installed version code, granted permissions, the MusicManager singleton fields or the
 * default time zone, and the time-zone test puts the zone back in finally. Backend answers are
 * altered with rewritten and answered, and expected titles are read back through post.
 */
package com.wt.gx.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.valtavia.library.utils.music.MusicManager;
import com.wt.gx.R;
import com.wt.gx.pro.IRequestCallback;
import com.wt.gx.pro.ProFragment;
import com.wt.gx.ui.course.act.CourseDetailsAct;
import com.wt.gx.ui.course.act.CourseListAct;
import com.wt.gx.ui.course.music.MusicPlayActNew;
import com.wt.gx.ui.home.act.ConstellationAct;
import com.wt.gx.ui.home.act.DreamUnlockAct;
import com.wt.gx.ui.home.act.EightTrayAct;
import com.wt.gx.ui.home.act.MessageListAct;
import com.wt.gx.ui.home.act.PlayRecordListAct;
import com.wt.gx.ui.home.act.SearchAct;
import com.wt.gx.ui.information.act.InformationDetailsAct;
import com.wt.gx.ui.information.act.InformationListAct;
import com.wt.gx.ui.user.act.UserLoginAct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** The tab screen and the home tab: tabs and their login prompt, version check, double-back exit, floating player, home data and entries. */
public class HomeJobsTest extends JobTestBase {

    /**
     * A null page means the tab was never opened, as with tag "2" when the login prompt stops a
     * logged-out tap.
     */
    private static boolean shown(HomeTabAct home, String tag) {
        Fragment page = home.getSupportFragmentManager().findFragmentByTag(tag);
        return page != null && page.isVisible();
    }

    @Test
    public void tabsSwitchAndAskALoggedOutUserToLogIn() throws Exception {
        HomeTabAct home = start(HomeTabAct.class, null);
        // No update dialog appears while the installed version code is left as is;
        // newerVersionOffersTheDownload lowers it to get one.
        assertNull("no update dialog when the installed version is current", dialogWith(R.id.tv_confirm));
        assertTrue(shown(home, "0"));

        home.findViewById(R.id.tab2_layout).performClick();
        frames();
        assertTrue(shown(home, "1"));
        assertFalse(shown(home, "0"));

        // The third tab needs a login: the prompt shows, no page "2" is created, and confirming
        // opens the login screen.
        home.findViewById(R.id.tab3_layout).performClick();
        Dialog prompt = awaitDialog(R.id.tv_confirm);
        assertEquals("检测到您还未登录，是否要去登录？", text(prompt.getWindow().getDecorView(), R.id.tv_tips));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("2"));
        prompt.findViewById(R.id.tv_confirm).performClick();
        started(home, UserLoginAct.class);

        // Once logged in, the fourth tab opens page "3" without a prompt.
        login("13910000001");
        home.findViewById(R.id.tab4_layout).performClick();
        frames();
        assertTrue(shown(home, "3"));
    }

    @Test
    public void tabsComeBackWhenTheScreenIsRecreated() throws Exception {
        // The controller is kept so the same activity can be recreated later; setup takes it
        // through create, start and resume.
        ActivityController<HomeTabAct> screen = Robolectric.buildActivity(HomeTabAct.class).setup();
        settle();
        screen.get().findViewById(R.id.tab2_layout).performClick();
        frames();
        requestsDone();
        // Only the first two tabs were opened, so only their pages come back.
        screen.recreate();
        settle();
        HomeTabAct home = screen.get();
        List<String> visible = new ArrayList<>();
        // Collects the tags of every visible page: after recreation only page "0" is visible, so
        // the screen comes back on the first tab, not on the tab chosen before.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) if (page.isVisible()) visible.add(page.getTag());
        assertEquals(Collections.singletonList("0"), visible);

        home.findViewById(R.id.tab2_layout).performClick();
        frames();
        assertTrue(shown(home, "1"));
        // Logging in after recreation still lets the fourth tab create and show page "3".
        login("13910000005");
        home.findViewById(R.id.tab4_layout).performClick();
        frames();
        assertTrue(shown(home, "3"));
    }

    @Test
    public void theFourRuntimePermissionsPassTheCheck() {
        HomeTabAct home = start(HomeTabAct.class, null);
        // hasPermissions is true once all four permissions are granted to the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE);
        assertTrue(home.hasPermissions());
    }

    @Test
    public void uploadsAnsweredWithAnErrorPageReportAnError() throws Exception {
        HomeTabAct home = start(HomeTabAct.class, null);
        ProFragment page = (ProFragment) home.getSupportFragmentManager().findFragmentByTag("0");
        List<String> calls = new ArrayList<>();
        // Records each callback in order: "success", the raw error body, or "finish".
        IRequestCallback record = new IRequestCallback() {
            @Override
            public void onRequestSuccess(String msg, String response) {
                calls.add("success");
            }

            @Override
            public void onRequestError(String response) {
                calls.add(response);
            }

            @Override
            public void onRequestFinish() {
                calls.add("finish");
            }
        };
        // Every upload is answered with an HTML error page. The three calls, two from the activity
        // and one from the page, must each give the body as an error plus a finish: six entries,
        // none of them "success".
        String photo = png().getPath(), errorPage = "<html><body>502 Bad Gateway</body></html>";
        rewritten(r -> r.contains("Upload/upload"), answer -> errorPage, () -> {
            home.onRequestUploadIMGAction(photo, "file", record);
            home.onRequestUploadFileAction(photo, "file", record);
            page.onRequestUploadFileAction(photo, "file", record);
            return null;
        });
        assertEquals(6, calls.size());
        assertEquals(3, Collections.frequency(calls, errorPage));
        assertEquals(3, Collections.frequency(calls, "finish"));
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo installed = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Reinstalling the package with version code 0 makes any version the server offers newer,
        // so the update dialog must appear.
        installed.versionCode = 0;
        shadowOf(pm).installPackage(installed);

        HomeTabAct home = start(HomeTabAct.class, null);
        Dialog update = awaitDialog(R.id.tv_confirm);
        View box = update.getWindow().getDecorView();
        assertEquals("版本更新", text(box, R.id.text_tip_title));
        assertEquals("当前已是最新版本", text(box, R.id.tv_tips));
        assertEquals("暂不更新", text(box, R.id.tv_cancel));
        // Confirming launches an ACTION_VIEW intent, and the dialog can still be cancelled since
        // the update is not forced.
        assertTrue("not a forced update", shadowOf(update).isCancelable());
        box.findViewById(R.id.tv_confirm).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted(home).getAction());
    }

    @Test
    public void backTwiceLeaves() {
        HomeTabAct home = start(HomeTabAct.class, null);
        // The first back press only toasts; the second, with no clock advance in between, finishes
        // the activity.
        home.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void floatingPlayerShowsTheTrackHidesAndCloses() throws Exception {
        login("13910000002");
        MusicManager music = MusicManager.getInstance();
        // The singleton fields are set before the screen starts, and the home reads them to show
        // the floating tips with catalog 101's title.
        music.isShowPlaying = true;
        music.isShowPlayTips = true;
        music.mCurtCatalogId = 101;
        music.mCurtCatalogTitle = "学而时习之";
        HomeTabAct home = start(HomeTabAct.class, null);
        View tips = home.findViewById(R.id.play_tips_layout), hidden = home.findViewById(R.id.hid_layout);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("学而时习之", text(home.getWindow().getDecorView(), R.id.text_music_title));

        // Hiding collapses the tips into hid_layout; tapping that small view brings the tips back.
        home.findViewById(R.id.hidde_layout).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals(View.VISIBLE, hidden.getVisibility());
        hidden.performClick();
        assertEquals(View.VISIBLE, tips.getVisibility());

        tips.performClick();
        assertEquals(101, started(home, MusicPlayActNew.class).getIntExtra("catalogId", 0));

        // Closing hides both views and clears isShowPlaying on the shared MusicManager.
        home.findViewById(R.id.close_layout).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals(View.GONE, hidden.getVisibility());
        assertFalse(music.isShowPlaying);
    }

    @Test
    public void homeShowsTheDayTheCatalogueArticlesCoursesAndHoroscope() throws Exception {
        // a zone where it is 22:00 of the day before China's date: the home must show the machine's day, not China's
        TimeZone machine = TimeZone.getDefault();
        // chinaHour is the current hour in GMT+8. An offset of 6 - chinaHour puts local time two
        // hours behind China's day: China 10:00 is UTC 02:00, and UTC-4 then reads 22:00 of the
        // day before.
        int chinaHour = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(6 - chinaHour)));
        try {
            JSONObject user = login("13910000003");
            HomeTabAct home = start(HomeTabAct.class, null);
            View page = home.getSupportFragmentManager().findFragmentByTag("0").requireView();
            waitFor(() -> page.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
            frames();

            // The expected lunar date, year and sign are computed by the calendar library from the
            // local Calendar, so they follow the machine's day.
            Lunar today = Solar.fromCalendar(Calendar.getInstance()).getLunar();
            assertEquals(today.getMonthInChinese() + "月" + today.getDayInChinese(), text(page, R.id.text_date_capital));
            assertTrue(text(page, R.id.text_tiangandizhi).startsWith(today.getYearInGanZhi() + "年 " + today.getYearShengXiao()));
            assertEquals(Solar.fromCalendar(Calendar.getInstance()).getXingZuo() + "座", text(page, R.id.text_constellation_name));

            // Three fixed catalogue names plus the first article and the first new course from the
            // index data must all appear on the page.
            JSONObject data = post("Appindex/index", "{}").getJSONObject("data");
            java.util.List<String> shown = texts(page);
            for (String title : new String[]{"国学经典", "周公解梦", "八字排盘", data.getJSONArray("article_list").getJSONObject(0).getString("title"),
                    data.getJSONArray("new_course").getJSONObject(0).getString("title")}) {
                assertTrue(title, shown.contains(title));
            }
            JSONArray recommended = post("Course/course_list", "{\"is_recommend\":1}").getJSONArray("data");
            for (int i = 0; i < recommended.length(); i++) assertTrue(shown.contains(recommended.getJSONObject(i).getString("title")));

            // the stand-in now knows a birthday: a pull to refresh shows that sign's fortune
            String birthday = LocalDate.now().minusMonths(6).withYear(2000).toString();
            post("Member/edit_user", new JSONObject().put("uid", user.getInt("uid")).put("token", user.getString("token")).put("birthday", birthday).toString());
            // A positive drag pulls down to refresh, which loads the profile again with the new
            // birthday.
            drag(page.findViewById(R.id.refreshLayout), 2000);
            // Month and day are cut from the ISO date: 2000-03-15 gives 3 and 15.
            String sign = Solar.fromYmd(2000, Integer.parseInt(birthday.substring(5, 7)), Integer.parseInt(birthday.substring(8))).getXingZuo() + "座";
            waitFor(() -> sign.equals(text(page, R.id.text_constellation_name)));
        } finally {
            TimeZone.setDefault(machine);
        }
    }

    @Test
    public void homeEntriesOpenTheirScreens() throws Exception {
        login("13910000004");
        HomeTabAct home = start(HomeTabAct.class, null);
        View page = home.getSupportFragmentManager().findFragmentByTag("0").requireView();
        waitFor(() -> page.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        frames();

        page.findViewById(R.id.search_layout).performClick();
        started(home, SearchAct.class);
        page.findViewById(R.id.img_message).performClick();
        started(home, MessageListAct.class);
        page.findViewById(R.id.img_play_list).performClick();
        started(home, PlayRecordListAct.class);
        page.findViewById(R.id.text_information_more).performClick();
        started(home, InformationListAct.class);
        page.findViewById(R.id.text_details).performClick();
        started(home, ConstellationAct.class);
        page.findViewById(R.id.zodiac_layout).performClick();
        // The almanac tap must start nothing at all.
        assertNull("the almanac entry is off in the debug build", nextStarted(home));

        tap(page, "国学经典");
        // The catalogue entry passes its title and brand id 1 to the course list.
        Bundle brand = started(home, CourseListAct.class).getExtras();
        assertEquals("国学经典", brand.getString("brandTitle"));
        assertEquals(1, brand.getInt("brandId"));
        tap(page, "周公解梦");
        started(home, DreamUnlockAct.class);
        tap(page, "八字排盘");
        started(home, EightTrayAct.class);

        JSONObject data = post("Appindex/index", "{}").getJSONObject("data");
        JSONObject article = data.getJSONArray("article_list").getJSONObject(0);
        // Banner items are tapped by title within each banner view, so a title shown elsewhere on
        // the page is not hit.
        tap(page.findViewById(R.id.xbanner_information), article.getString("title"));
        assertEquals(article.getInt("id"), started(home, InformationDetailsAct.class).getIntExtra("infoId", 0));
        JSONObject course = data.getJSONArray("new_course").getJSONObject(0);
        tap(page.findViewById(R.id.xbanner_course), course.getString("title"));
        assertEquals(course.getInt("id"), started(home, CourseDetailsAct.class).getIntExtra("courseId", 0));
        JSONObject first = post("Course/course_list", "{\"is_recommend\":1}").getJSONArray("data").getJSONObject(0);
        RecyclerView courses = page.findViewById(R.id.rvCourse);
        tap(courses, first.getString("title"));
        assertEquals(first.getInt("id"), started(home, CourseDetailsAct.class).getIntExtra("courseId", 0));
    }

    @Test
    public void homeTakesADayWithoutZodiac() throws Exception {
        // data.zodiac is replaced by a JSON null in the index answer; the page must still turn
        // visible and show the rest of its data.
        HomeTabAct home = answered(r -> r.contains("/Appindex/index "), envelope -> envelope.getJSONObject("data").put("zodiac", JSONObject.NULL),
                () -> start(HomeTabAct.class, null));
        View page = home.getSupportFragmentManager().findFragmentByTag("0").requireView();
        waitFor(() -> page.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        frames();
        assertTrue("the rest of the home data is shown", texts(page).contains("国学经典"));
    }
}
