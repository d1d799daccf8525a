package com.wt.gx.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.contrarywind.view.WheelView;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.eightchar.DaYun;
import com.wt.gx.app.Apps;
import com.valtavia.library.utils.SPUtils;
import com.wt.gx.R;
import com.wt.gx.ui.home.act.ConstellationAct;
import com.wt.gx.ui.home.act.DreamUnlockAct;
import com.wt.gx.ui.home.act.EightTrayAct;
import com.wt.gx.ui.home.act.EightTrayRecordAct;
import com.wt.gx.ui.home.act.EightTrayResultAct;
import com.wt.gx.ui.home.act.ZodiacAct;
import com.wt.gx.ui.home.fragment.TabEightTrayFragment;
import com.wt.gx.ui.home.fragment.TabFlowDiscFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The almanac tools: zodiac almanac, constellations, the eight-character chart with its history, the dream dictionary. */
public class AlmanacJobsTest extends JobTestBase {

    /**
     * Depth-first walk that adds every visible WheelView in layout order. Hidden wheels are
     * skipped, so an index into the result counts only the columns on screen.
     */
    private static List<WheelView> wheels(View root, List<WheelView> out) {
        if (root instanceof WheelView && root.getVisibility() == View.VISIBLE) out.add((WheelView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) wheels(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    private static List<WheelView> wheels(Dialog dialog) {
        // The walk starts at the dialog window's decor view, so it sees the dialog's whole
        // content.
        return wheels(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The newest picker dialog (one with wheels), once it is up. */
    private static Dialog picker() {
        // Waits until the newest dialog is showing and has a visible wheel. An earlier dialog
        // without wheels does not satisfy it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !wheels(ShadowDialog.getLatestDialog()).isEmpty());
        return ShadowDialog.getLatestDialog();
    }

    private static String day(Calendar c) {
        // Uses a zero-padded month and day, in the same form the zodiac screen shows its date.
        return new SimpleDateFormat("yyyy年MM月dd日").format(c.getTime());
    }

    private static String lunarDay(Calendar c) {
        Lunar l = Solar.fromCalendar(c).getLunar();
        // The lunar month and day in Chinese, joined by 月, as the lunar date label shows them.
        return l.getMonthInChinese() + "月" + l.getDayInChinese();
    }

    @Test
    public void zodiacShowsTodayStepsDaysAndPicksADate() {
        ZodiacAct zodiac = start(ZodiacAct.class, null);
        // The screen's parent layout becomes visible only once it has been filled, so the checks
        // below wait for it.
        waitFor(() -> zodiac.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        View screen = content(zodiac);
        Calendar date = Calendar.getInstance();
        assertEquals(day(date), text(screen, R.id.text_curt_date));
        assertEquals(lunarDay(date), text(screen, R.id.text_lunar_date));
        Lunar lunar = Solar.fromCalendar(Calendar.getInstance()).getLunar();
        // The number of chips in the suitable and avoid boxes must equal the library's yi and ji
        // lists for today.
        assertEquals(lunar.getDayYi().size(), ((ViewGroup) zodiac.findViewById(R.id.suitable_flexbox)).getChildCount());
        assertEquals(lunar.getDayJi().size(), ((ViewGroup) zodiac.findViewById(R.id.avoid_flexbox)).getChildCount());
        assertTrue(text(screen, R.id.text_pengzu).startsWith(lunar.getDayGan() + "不"));

        // Forward one day, then back twice, so both arrows are checked. The screen ends one day
        // before today.
        zodiac.findViewById(R.id.img_next).performClick();
        date.add(Calendar.DATE, 1);
        waitFor(() -> lunarDay(date).equals(text(screen, R.id.text_lunar_date)));
        assertEquals(day(date), text(screen, R.id.text_curt_date));
        zodiac.findViewById(R.id.img_last).performClick();
        date.add(Calendar.DATE, -1);
        waitFor(() -> lunarDay(date).equals(text(screen, R.id.text_lunar_date)));
        zodiac.findViewById(R.id.img_last).performClick();
        date.add(Calendar.DATE, -1);
        waitFor(() -> lunarDay(date).equals(text(screen, R.id.text_lunar_date)));

        zodiac.findViewById(R.id.text_lunar_date).performClick();
        Dialog picker = picker();
        List<WheelView> ymd = wheels(picker);
        // Flings the month wheel to its first entry and the day wheel to its last. The year wheel
        // stays put, so the expected date is January 31 of the current year (month 0 in Calendar).
        drag(ymd.get(1), 5000);
        drag(ymd.get(2), -5000);
        tap(picker.getWindow().getDecorView(), "确定");
        Calendar picked = Calendar.getInstance();
        picked.set(picked.get(Calendar.YEAR), 0, 31);
        // Both labels must show the picked date, the solar one and the lunar one.
        waitFor(() -> day(picked).equals(text(screen, R.id.text_curt_date)) && lunarDay(picked).equals(text(screen, R.id.text_lunar_date)));
    }

    @Test
    public void constellationShowsTodaysSignPicksAnotherAndShowsMore() throws Exception {
        login("13920000001");
        ConstellationAct act = start(ConstellationAct.class, null);
        waitFor(() -> act.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        View screen = content(act);
        // The library returns the sign name without 座, so the suffix is added here.
        String sign = Solar.fromCalendar(Calendar.getInstance()).getXingZuo() + "座";
        assertEquals(sign, text(screen, R.id.text_name));
        // The summary text begins with the current year, 年, and the sign.
        assertTrue(text(screen, R.id.text_zonghe).startsWith(Calendar.getInstance().get(Calendar.YEAR) + "年" + sign));

        act.findViewById(R.id.text_msg_more).performClick();
        Dialog more = awaitDialog(R.id.tv_confirm);
        // The "more" dialog must show the same message text as the screen.
        assertEquals(text(screen, R.id.text_msg), text(more.getWindow().getDecorView(), R.id.tv_tips));
        more.findViewById(R.id.tv_confirm).performClick();

        act.findViewById(R.id.constellation_name_layout).performClick();
        Dialog signs = awaitDialog(R.id.wheelView);
        // A negative fling lands on the wheel's last sign, which the next assert expects to be
        // 双鱼座.
        drag(signs.findViewById(R.id.wheelView), -5000);
        signs.findViewById(R.id.text_confirm).performClick();
        waitFor(() -> "双鱼座".equals(text(screen, R.id.text_name)));
        assertTrue(text(screen, R.id.text_zonghe).contains("双鱼座"));
    }

    @Test
    public void eightTrayRefusesAnIncompleteFormThenChartsAndShowsBothTabs() throws Exception {
        login("13920000002");
        EightTrayAct act = start(EightTrayAct.class, null);
        View screen = content(act);
        // The form checks name, sex, place and time in that order, and each save with a missing
        // field shows only the toast for the first one missing.
        act.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入您的姓名", toast());
        ((EditText) act.findViewById(R.id.edit_name)).setText("张三");
        act.findViewById(R.id.btn_save).performClick();
        assertEquals("请选择性别", toast());

        act.findViewById(R.id.text_sex).performClick();
        Dialog sex = awaitDialog(R.id.wheelView);
        // Flinging the wheel to its last entry picks 男.
        drag(sex.findViewById(R.id.wheelView), -5000);
        sex.findViewById(R.id.text_confirm).performClick();
        assertEquals("男", text(screen, R.id.text_sex));
        act.findViewById(R.id.btn_save).performClick();
        assertEquals("请选择出生地点", toast());

        act.findViewById(R.id.text_zone).performClick();
        Dialog zone = picker();
        tap(zone.getWindow().getDecorView(), "确定");
        JSONObject province = post("Address/all_zone_list", "{}").getJSONArray("data").getJSONObject(0);
        JSONObject city = province.getJSONArray("two_list").getJSONObject(0);
        assertTrue(text(screen, R.id.text_zone).startsWith(province.getString("title") + " " + city.getString("title")));
        act.findViewById(R.id.btn_save).performClick();
        assertEquals("请选择出生时间", toast());

        act.findViewById(R.id.text_time).performClick();
        Dialog time = awaitDialog(R.id.tv_finish);
        // Switching the dialog to lunar shows the extra-month row, and switching back to solar
        // hides it again.
        time.findViewById(R.id.text_lunar_calendar).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.more_month_layout).getVisibility());
        time.findViewById(R.id.text_calendar).performClick();
        assertEquals(View.GONE, act.findViewById(R.id.more_month_layout).getVisibility());
        time.findViewById(R.id.tv_finish).performClick();
        // Finishing without touching the wheels takes the current time, formatted to the minute.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), text(screen, R.id.text_time));

        act.findViewById(R.id.btn_save).performClick();
        // Saving starts the next screen, and the chart is by then stored as JSON text under
        // eightTrayInfo.
        waitFor(() -> nextStarted(act) != null);
        JSONObject chart = new JSONObject((String) SPUtils.INSTANCE.get("eightTrayInfo", ""));

        // The result screen reads its chart from SPUtils, so it can be started on its own here.
        EightTrayResultAct result = start(EightTrayResultAct.class, null);
        frames();
        XTabLayout tabs = result.findViewById(R.id.xTabLayout);
        assertEquals("八字", tabs.getTabAt(0).getText().toString());
        assertEquals("流盘", tabs.getTabAt(1).getText().toString());
        // qiankunzao[1][0] is the year pillar: its first character is the stem and the rest is the
        // branch.
        String year = chart.getJSONArray("qiankunzao").getJSONArray(1).getString(0);
        View chartPage = page(result, TabEightTrayFragment.class);
        assertEquals(year.substring(0, 1), text(chartPage, R.id.text_tiangan_year));
        assertEquals(year.substring(1), text(chartPage, R.id.text_dizhi_year));

        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) result.findViewById(R.id.viewPager)).getCurrentItem());
        frames();
        View flowPage = page(result, TabFlowDiscFragment.class);
        List<String> flow = texts(flowPage);
        JSONObject dayun = chart.getJSONObject("dayun");
        // The first luck cycle's age, start year and nayin must each appear somewhere on the flow
        // page.
        assertTrue(flow.contains(dayun.getJSONArray("sui").getString(0)));
        assertTrue(flow.contains(String.valueOf(dayun.getJSONArray("year").getInt(0))));
        assertTrue(flow.contains(dayun.getJSONArray("nayin").getString(0)));

        // a luck cycle tapped lists its ten years
        RecyclerView cycles = flowPage.findViewById(R.id.rv_ganzhi);
        // Tapping the second cycle must list annual years starting at that cycle's start year.
        cycles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemLayout).performClick();
        frames();
        assertEquals(String.valueOf(dayun.getJSONArray("year").getInt(1)), texts(flowPage.findViewById(R.id.rv_liunian_year)).get(0));
    }

    private static View page(EightTrayResultAct result, Class<? extends Fragment> type) {
        // requireView throws if the matching fragment has no view yet. A missing fragment fails
        // with its type's name.
        for (Fragment f : result.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.requireView();
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void eightTrayHistoryListsSearchesOpensAndDeletes() throws Exception {
        JSONObject user = login("13920000003");
        // A bare "uid":N,"token":"…" fragment that is spliced into the hand-built JSON strings
        // below.
        String auth = "\"uid\":" + user.getInt("uid") + ",\"token\":\"" + user.getString("token") + "\"";
        for (String[] person : new String[][]{{"李四", "1990-05-08 14:30"}, {"王五", "1931-04-12 06:30"}}) {
            // Both charts are solar (islunar 0), so the list marks them 阳历. The 1931 birth is used
            // later for the last-cycle check.
            post("Appindex/eight_tray", "{" + auth + ",\"name\":\"" + person[0] + "\",\"city\":\"北京市\",\"birthday\":\"" + person[1] + "\",\"sex\":1,\"islunar\":0,\"istaiyang\":0,\"islunarmonth\":2}");
        }
        EightTrayRecordAct act = start(EightTrayRecordAct.class, null);
        View screen = content(act);
        frames();
        List<String> rows = texts(act.findViewById(R.id.recyclerView));
        assertTrue(rows.contains("李四（男）"));
        assertTrue(rows.contains("王五（男）"));
        // History rows show the date with spaces and no zero padding.
        assertTrue(rows.contains("1990年 5月 8日 14:30 阳历"));

        ((EditText) act.findViewById(R.id.edit_keyword)).setText("李");
        act.findViewById(R.id.text_search).performClick();
        waitFor(() -> !texts(act.findViewById(R.id.recyclerView)).contains("王五（男）"));
        frames();
        tap(act.findViewById(R.id.recyclerView), "李四（男）");
        started(act, EightTrayResultAct.class);
        JSONArray history = post("Appindex/history_tray", "{" + auth + ",\"keywords\":\"李\"}").getJSONArray("data");
        assertEquals(history.getJSONObject(0).getJSONObject("result").toString(), new JSONObject((String) SPUtils.INSTANCE.get("eightTrayInfo", "")).toString());

        RecyclerView list = act.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_delete).performClick();
        Dialog confirm = awaitDialog(R.id.tv_confirm);
        assertEquals("是否确认删除该记录？", text(confirm.getWindow().getDecorView(), R.id.tv_tips));
        confirm.findViewById(R.id.tv_confirm).performClick();
        awaitToast("删除成功");
        assertEquals(1, post("Appindex/history_tray", "{" + auth + "}").getJSONArray("data").length());

        // born 1931: every luck cycle listed began before this year, so the flow tab opens on the last
        ((EditText) act.findViewById(R.id.edit_keyword)).setText("王");
        act.findViewById(R.id.text_search).performClick();
        waitFor(() -> texts(act.findViewById(R.id.recyclerView)).contains("王五（男）"));
        frames();
        tap(act.findViewById(R.id.recyclerView), "王五（男）");
        started(act, EightTrayResultAct.class);
        // The last start year in the stored chart's cycle list must head the flow page's annual
        // years.
        JSONArray years = new JSONObject((String) SPUtils.INSTANCE.get("eightTrayInfo", "")).getJSONObject("dayun").getJSONArray("year");
        EightTrayResultAct result = start(EightTrayResultAct.class, null);
        frames();
        ((XTabLayout) result.findViewById(R.id.xTabLayout)).getTabAt(1).select();
        frames();
        assertEquals(String.valueOf(years.getInt(years.length() - 1)), texts(page(result, TabFlowDiscFragment.class).findViewById(R.id.rv_liunian_year)).get(0));

        ((EditText) act.findViewById(R.id.edit_keyword)).setText("赵六");
        act.findViewById(R.id.text_search).performClick();
        // A keyword with no match shows the empty layout instead of an empty list.
        waitFor(() -> act.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void dreamSearchPagesAndRefusesAnEmptyWord() {
        // the screen lays itself out again on every app-bar offset, so frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        DreamUnlockAct act = start(DreamUnlockAct.class, null);
        RecyclerView list = act.findViewById(R.id.recyclerView);
        act.findViewById(R.id.text_submit).performClick();
        // An empty keyword is refused with a toast, before any request is sent.
        assertEquals("请输入梦境关键词", toast());

        ((EditText) act.findViewById(R.id.et_search_words)).setText("梦见");
        // a second page that fails is asked for again by a later pull (below)
        offline(r -> r.contains("Appindex/zhou_dream") && r.contains("\"page\":\"2\""), () -> {
            // The adapter holds one item beyond the results, so the first page of ten gives a
            // count of eleven.
            act.findViewById(R.id.text_submit).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 1 + 10);
            // Scrolls and pulls until the screen asks for page 2. That request fails, because it
            // is made inside the offline block.
            waitFor(() -> {
                list.scrollBy(0, 10000);
                drag(act.findViewById(R.id.smartRefreshLayout), -2000);
                return act.getMPage() == 2;
            });
            return null;
        });
        // ten a page: the second page comes as the list is scrolled to its end and pulled
        waitFor(() -> {
            // After the offline block ends, further pulls ask for page 2 again and bring the
            // results up to twelve.
            list.scrollBy(0, 10000);
            drag(act.findViewById(R.id.smartRefreshLayout), -2000);
            return list.getAdapter().getItemCount() == 1 + 12;
        });
        // One more pull after all twelve have arrived must not add a third page.
        drag(act.findViewById(R.id.smartRefreshLayout), -2000);
        settle();
        assertEquals("all twelve shown, no third page", 1 + 12, list.getAdapter().getItemCount());

        ((EditText) act.findViewById(R.id.et_search_words)).setText("蛇");
        act.findViewById(R.id.text_submit).performClick();
        // 蛇 matches a single dream, whose title is shown in angle brackets.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 1);
        frames();
        assertTrue(texts(list).contains("<梦见蛇>"));

        ((EditText) act.findViewById(R.id.et_search_words)).setText("火车");
        act.findViewById(R.id.text_submit).performClick();
        // 火车 matches nothing, so the empty layout is shown.
        waitFor(() -> act.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eightTrayTakesAProvinceWithoutCitiesAndKeepsTheCalendarType() throws Exception {
        login("13920000004");
        // Appends a province with no cities to the end of the zone list, so flinging the first
        // wheel to its last entry selects it.
        EightTrayAct act = answered(r -> r.contains("Address/all_zone_list"),
                envelope -> envelope.getJSONArray("data").put(new JSONObject().put("id", 71).put("title", "台湾省").put("two_list", new JSONArray())),
                () -> start(EightTrayAct.class, null));
        act.findViewById(R.id.text_zone).performClick();
        Dialog zone = picker();
        drag(wheels(zone).get(0), -5000);
        tap(zone.getWindow().getDecorView(), "确定");
        // Confirming a province that has no cities still closes the picker.
        assertFalse(zone.isShowing());

        act.findViewById(R.id.text_time).performClick();
        Dialog time = awaitDialog(R.id.tv_finish);
        time.findViewById(R.id.text_calendar).performClick();
        // Tapping the type that is already chosen must not flip it, for solar and for lunar alike.
        // mDateType becomes 1 once lunar is chosen.
        assertFalse("solar tapped while solar stays solar", act.getMBirthdayDialog().isLunarCalendar());
        time.findViewById(R.id.text_lunar_calendar).performClick();
        time.findViewById(R.id.text_lunar_calendar).performClick();
        assertEquals(1, act.getMDateType());
        assertTrue("lunar tapped while lunar stays lunar", act.getMBirthdayDialog().isLunarCalendar());
    }

    @Test
    public void constellationTakesAListWithoutData() throws Exception {
        login("13920000006");
        // The astro list answer arrives without its data field, and the screen must still show
        // today's sign.
        ConstellationAct act = answered(r -> r.contains("Appindex/astro_list"), envelope -> envelope.remove("data"), () -> start(ConstellationAct.class, null));
        waitFor(() -> act.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        assertEquals(Solar.fromCalendar(Calendar.getInstance()).getXingZuo() + "座", text(content(act), R.id.text_name));
    }

    @Test
    public void eightTrayHistoryGivesBackAFailedPage() throws Exception {
        chart("13920000007", "1990-05-08 14:30");
        EightTrayRecordAct act = start(EightTrayRecordAct.class, null);
        // Lets the first page's request finish before the pull, so the only request in flight is
        // the one for the next page.
        requestsDone();
        // The pull made while history_tray is offline asks for page 2, and after it fails the page
        // counter goes back to 1.
        assertEquals(2, pullUpOffline(act.findViewById(R.id.smartRefreshLayout), "Appindex/history_tray", act::getMPage));
        assertEquals(1, act.getMPage());
    }

    /** A man's chart as the stand-in makes it for EightTrayAct. */
    private static JSONObject chart(String mobile, String birthday) throws Exception {
        JSONObject user = login(mobile);
        return post("Appindex/eight_tray", new JSONObject().put("uid", user.getInt("uid")).put("token", user.getString("token")).put("name", "赵六")
                .put("city", "北京市").put("birthday", birthday).put("sex", 1).put("islunar", 0).put("istaiyang", 0).put("islunarmonth", 2).toString())
                .getJSONObject("data");
    }

    /** Opens the result screen on the chart, as EightTrayAct does, and shows its flow tab. */
    private static EightTrayResultAct flowTab(JSONObject chart) {
        // EightTrayResultAct reads its chart from this key, so writing it here stands in for
        // EightTrayAct.
        SPUtils.INSTANCE.put("eightTrayInfo", chart.toString());
        EightTrayResultAct result = start(EightTrayResultAct.class, null);
        frames();
        ((XTabLayout) result.findViewById(R.id.xTabLayout)).getTabAt(1).select();
        frames();
        return result;
    }

    private static <T extends Fragment> T fragment(EightTrayResultAct result, Class<T> type) {
        // Same search as page, but returns the fragment itself, so tests can call its methods.
        for (Fragment f : result.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The stem and branch of a year, from the lunar calendar. */
    private static String yearPair(int year) {
        // June 1 is always past the new year, so the lunar year's pair is that of the given solar
        // year.
        return Solar.fromYmd(year, 6, 1).getLunar().getYearInGanZhi();
    }

    private static String firstAnnualPair(View flow) {
        List<String> cells = texts(flow.findViewById(R.id.rv_liunian_ganzhi));
        // The first two cells of the annual pair grid are the stem and the branch of the first
        // year.
        return cells.get(0) + cells.get(1);
    }

    @Test
    public void eightTrayFlowAnnualPairsFollowTheirYears() throws Exception {
        int now = Calendar.getInstance().get(Calendar.YEAR);
        // a man born on a day whose third or a later luck cycle begins this year
        Solar born = Solar.fromYmdHms(1980, 1, 1, 12, 0, 0);
        while (true) {
            DaYun[] yun = born.getLunar().getEightChar().getYun(1).getDaYun(10);
            boolean found = false;
            for (int i = 2; i < yun.length; i++) found |= yun[i].getStartYear() == now;
            if (found) break;
            born = born.next(1);
        }
        JSONObject chart = chart("13920000008", born.toYmd() + " 12:00");
        JSONArray years = chart.getJSONObject("dayun").getJSONArray("year");
        int cycle = 0;
        while (years.getInt(cycle) != now) cycle++;

        // without the stand-in's answer the annual pairs start at the pair of the cycle's first year
        View flow = page(offline(r -> r.contains("Appindex/zodiac"), () -> flowTab(chart)), TabFlowDiscFragment.class);
        assertEquals(String.valueOf(now), texts(flow.findViewById(R.id.rv_liunian_year)).get(0));
        // The first annual pair must be the library's pair for this year.
        assertEquals(yearPair(now), firstAnnualPair(flow));

        // before this year's 立春 the cycle that begins this year has not begun: the one before it is shown, its pairs from its first year on
        String today = Apps.mTianGanDiZhiYear;
        // Setting the app's current year pair to last year's makes it behave as if 立春 has not yet
        // come. The finally block puts back the real value so that later tests are not affected.
        Apps.mTianGanDiZhiYear = yearPair(now - 1);
        try {
            View back = page(flowTab(chart), TabFlowDiscFragment.class);
            requestsDone();
            frames();
            // The flow tab must fall back to the cycle before this one and start its years and
            // pairs at that cycle's first year.
            assertEquals(String.valueOf(years.getInt(cycle - 1)), texts(back.findViewById(R.id.rv_liunian_year)).get(0));
            assertEquals(yearPair(years.getInt(cycle - 1)), firstAnnualPair(back));
        } finally {
            Apps.mTianGanDiZhiYear = today;
        }
    }

    @Test
    public void eightTrayFlowTakesAChartWithoutYearsAndWithFewerCycles() throws Exception {
        JSONObject chart = chart("13920000009", "1990-05-08 14:30");
        JSONObject dayun = chart.getJSONObject("dayun");
        // Drops the start years and the ninth pair, so the flow tab has to build its cells from
        // the pairs alone.
        dayun.remove("year");
        dayun.getJSONArray("ganzhi").remove(8);
        EightTrayResultAct result = flowTab(chart);
        View flow = page(result, TabFlowDiscFragment.class);
        // Each of the eight remaining pairs shows two texts, which gives sixteen.
        assertEquals("eight pairs, the ninth cell empty", 16, texts(flow.findViewById(R.id.rv_ganzhi)).size());

        // a pair outside the sixty leaves no annual pairs
        fragment(result, TabFlowDiscFragment.class).setLiuNianGanZhiByDaYunGanZhi("");
        frames();
        // An empty string is not one of the sixty pairs, so the annual pair adapter ends up with
        // no items.
        assertEquals(0, ((RecyclerView) flow.findViewById(R.id.rv_liunian_ganzhi)).getAdapter().getItemCount());
    }

    @Test
    public void eightTrayResultComesBackRecreatedAndRedrawsHiddenStems() throws Exception {
        JSONObject chart = chart("13920000010", "1990-05-08 14:30");
        SPUtils.INSTANCE.put("eightTrayInfo", chart.toString());
        // The activity is set up and then recreated, with pending requests drained after each
        // step, so the rebuilt fragments must draw the chart again from SPUtils.
        ActivityController<EightTrayResultAct> controller = Robolectric.buildActivity(EightTrayResultAct.class).setup();
        requestsDone();
        controller.recreate();
        requestsDone();
        frames();
        EightTrayResultAct result = controller.get();
        String year = chart.getJSONArray("qiankunzao").getJSONArray(1).getString(0);
        assertEquals(year.substring(0, 1), text(page(result, TabEightTrayFragment.class), R.id.text_tiangan_year));
        // The flow tab's year list must still contain the first cycle's start year after
        // recreation.
        assertTrue(texts(page(result, TabFlowDiscFragment.class).findViewById(R.id.rv_year))
                .contains(String.valueOf(chart.getJSONObject("dayun").getJSONArray("year").getInt(0))));

        // a year branch with fewer hidden stems than the one shown blanks the slots it lacks
        TabEightTrayFragment tab = fragment(result, TabEightTrayFragment.class);
        chart.getJSONArray("qiankunzao").getJSONArray(1).put(0, "乙丑");
        // Refreshing first with 丑, which fills all three hidden-stem slots, and then with 子, which
        // has one, checks that the second refresh clears the slots it no longer uses.
        tab.onRefreshData(chart.toString());
        chart.getJSONArray("qiankunzao").getJSONArray(1).put(0, "甲子");
        tab.onRefreshData(chart.toString());
        assertEquals("癸", text(tab.requireView(), R.id.text_zanggan_year1));
        assertEquals("", text(tab.requireView(), R.id.text_zanggan_year2));
        assertEquals("", text(tab.requireView(), R.id.text_zanggan_year3));
    }

    @Test
    public void eightTrayFlowAgesOfAFirstCycleBegunAtTen() throws Exception {
        // a man born on a day whose first luck cycle begins at ten or later
        Solar born = Solar.fromYmdHms(1990, 1, 1, 12, 0, 0);
        while (born.getLunar().getEightChar().getYun(1).getDaYun(10)[1].getStartAge() < 10) born = born.next(1);
        JSONObject chart = chart("13920000011", born.toYmd() + " 12:00");
        EightTrayResultAct result = flowTab(chart);
        View flow = page(result, TabFlowDiscFragment.class);
        RecyclerView cycles = flow.findViewById(R.id.rv_ganzhi);
        cycles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemLayout).performClick();
        frames();
        assertEquals(chart.getJSONObject("dayun").getJSONArray("sui").getString(0), texts(flow.findViewById(R.id.rv_liunian_age)).get(0));
    }
}
