/*
 * Drives the home tab's entry screens through the shared JobTestBase helpers. Each test logs in
 * with its own phone number, starts an activity, acts on its views, then checks the texts shown,
 * the toast or dialog raised, or which screen was launched with which extras. Where a result
 * depends on served data, the expected values are read back with post from the same endpoint the
 * screen calls, so the assertions follow the data instead of fixed lists. Failure and odd answers
 * are forced by wrapping a screen start in offline, answered or rewritten, which pick requests by
 * a substring of their text.
 */
package com.wt.gx.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.wt.gx.R;
import com.wt.gx.WeChatShadow;
import com.wt.gx.ui.course.act.CourseDetailsAct;
import com.wt.gx.ui.course.act.CourseSearchListAct;
import com.wt.gx.ui.home.act.MessageDetailsAct;
import com.wt.gx.ui.home.act.MessageListAct;
import com.wt.gx.ui.home.act.PlayRecordListAct;
import com.wt.gx.ui.home.act.SearchAct;
import com.wt.gx.ui.information.act.InformationDetailsAct;
import com.wt.gx.ui.information.act.InformationListAct;
import com.wt.gx.ui.user.act.UserMemberSubmitAct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home tab's entries: messages, course search, play history, articles with comment, like, collect and share. */
public class HomeEntryJobsTest extends JobTestBase {

    /**
     * Builds a one-entry Bundle for screens that read a single int id, such as messageId or
     * infoId, and is passed to start as the launch extras.
     */
    private static Bundle extras(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }

    /**
     * Renders the uid and token of a login result as two JSON members without braces, so callers
     * splice them into a larger object; uid 7 and token abc give "uid":7,"token":"abc".
     */
    private static String auth(JSONObject user) throws Exception {
        return "\"uid\":" + user.getInt("uid") + ",\"token\":\"" + user.getString("token") + "\"";
    }

    @Test
    public void messagesOpenByTypeAndShowTheirDetails() throws Exception {
        login("13930000001");
        MessageListAct list = start(MessageListAct.class, null);
        View rows = list.findViewById(R.id.recyclerView);

        // Rows are matched by their visible text, one per message type: the notice opens message
        // 1, the course promotion opens course 3, and the membership offer opens the member page.
        tap(rows, "平台公告");
        assertEquals(1, started(list, MessageDetailsAct.class).getIntExtra("messageId", 0));
        tap(rows, "《二十四节气养生》免费开放，快来学习吧。点击跳转至课程详情>>");
        assertEquals(3, started(list, CourseDetailsAct.class).getIntExtra("courseId", 0));
        tap(rows, "7天会员体验免费领取。点此续费>>");
        started(list, UserMemberSubmitAct.class);
        tap(rows, "领券中心上新了优惠券。");
        // nextStarted returning null shows that the last tap launched no activity at all.
        assertNull("a broadcast notice opens nothing", nextStarted(list));

        MessageDetailsAct details = start(MessageDetailsAct.class, extras("messageId", 1));
        // The detail layout stays hidden until the detail answer arrives, so texts are read only
        // once it turns visible.
        waitFor(() -> details.findViewById(R.id.parent_layout).getVisibility() == View.VISIBLE);
        assertEquals("平台公告", text(content(details), R.id.text_title));
        assertEquals("2025-01-01 09:00:00", text(content(details), R.id.text_create_time));

        // Id 999 is not known: the screen must toast and keep its layout GONE instead of showing
        // empty fields.
        MessageDetailsAct unknown = start(MessageDetailsAct.class, extras("messageId", 999));
        awaitToast("消息不存在");
        assertEquals(View.GONE, unknown.findViewById(R.id.parent_layout).getVisibility());
    }

    @Test
    public void searchKeepsHistoryClearsItAndListsMatchingCourses() throws Exception {
        login("13930000002");
        SearchAct search = start(SearchAct.class, null);
        ViewGroup hot = search.findViewById(R.id.hot_flexbox), history = search.findViewById(R.id.record_flexbox);
        // Hot words arrive asynchronously, so the test waits until all six chips are added before
        // reading them.
        waitFor(() -> hot.getChildCount() == 6);
        assertTrue(texts(hot).contains("易经"));

        tap(hot, "风水");
        // The intent is kept so it can be handed back later as a result, which is what makes the
        // screen refresh its history.
        Intent found = startedForResult(search, CourseSearchListAct.class, 9999);
        assertEquals("风水", found.getStringExtra("keywords"));
        EditText words = search.findViewById(R.id.text_search_words);
        words.setText("八字");
        // Calling onEditorAction with IME_ACTION_SEARCH stands for pressing the search key on the
        // keyboard.
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("八字", startedForResult(search, CourseSearchListAct.class, 9999).getStringExtra("keywords"));
        shadowOf(search).receiveResult(found, Activity.RESULT_CANCELED, null);
        // History lists the newest search first: 八字 was searched after 风水, so it leads.
        assertEquals(Arrays.asList("八字", "风水"), texts(history));

        // A single space counts as blank, so no results screen is started for it.
        words.setText(" ");
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull("a blank word is not searched", shadowOf(search).getNextStartedActivityForResult());
        search.findViewById(R.id.text_clear).performClick();
        assertEquals(0, history.getChildCount());

        Bundle keywords = new Bundle();
        keywords.putString("keywords", "易");
        CourseSearchListAct results = start(CourseSearchListAct.class, keywords);
        RecyclerView list = results.findViewById(R.id.recyclerView);
        // The expected list comes from course_list with the same keyword, page 1 and 20 per page,
        // and the adapter must hold exactly that many rows.
        JSONArray courses = post("Course/course_list", "{\"keywords\":\"易\",\"page\":1,\"num\":20}").getJSONArray("data");
        waitFor(() -> list.getAdapter().getItemCount() == courses.length());
        JSONObject first = courses.getJSONObject(0);
        tap(list, first.getString("title"));
        // Opening a course from the results uses request code 8888, unlike 9999 used from the
        // search screen.
        Intent details = startedForResult(results, CourseDetailsAct.class, 8888);
        assertEquals(first.getInt("id"), details.getIntExtra("courseId", 0));

        EditText again = results.findViewById(R.id.et_search_words);
        // A new search from the results screen that matches nothing must switch to the empty
        // layout.
        again.setText("没有这门课");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Pops the next activity the given one started for a result and checks both the target class,
     * compared by fully qualified name, and the request code before returning its intent; with
     * nothing started, next is null and the call fails on the first dereference.
     */
    private static Intent startedForResult(Activity from, Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    @Test
    public void playHistoryListsOpensDeletesOneAndClearsAll() throws Exception {
        JSONObject user = login("13930000003");
        // Two play logs, course 1 at 00:30 and course 2 at 01:10, are recorded under this account
        // before the screen opens, so the history has content.
        post("Course/add_play_log", "{" + auth(user) + ",\"course_id\":1,\"ml_id\":101,\"file_time\":\"00:30\"}");
        post("Course/add_play_log", "{" + auth(user) + ",\"course_id\":2,\"ml_id\":201,\"file_time\":\"01:10\"}");
        PlayRecordListAct act = start(PlayRecordListAct.class, null);
        RecyclerView days = act.findViewById(R.id.recyclerView);
        frames();
        List<String> shown = texts(days);
        assertTrue(shown.contains("学而时习之"));
        assertTrue(shown.contains("什么是阴阳"));
        assertTrue(shown.contains("01:10"));

        tap(days, "学而时习之");
        assertEquals(1, startedForResult(act, CourseDetailsAct.class, 9999).getIntExtra("courseId", 0));

        // The history is nested: each day row holds its own lessons RecyclerView. The delete
        // button sits on the first lesson of the first day, which the checks below show is the
        // later log, course 2.
        RecyclerView lessons = days.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerView);
        lessons.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_del).performClick();
        Dialog confirm = awaitDialog(R.id.tv_confirm);
        assertEquals("确定要删除该条记录吗？", text(confirm.getWindow().getDecorView(), R.id.tv_tips));
        confirm.findViewById(R.id.tv_confirm).performClick();
        // frames runs inside the predicate so each poll lays out the rows again before their texts
        // are read.
        waitFor(() -> {
            frames();
            return !texts(days).contains("什么是阴阳");
        });
        assertTrue(texts(days).contains("学而时习之"));

        // Clearing all must both show the empty layout and leave play_list empty on the server, so
        // the clear is checked past the screen.
        tap(content(act), "清空");
        awaitDialog(R.id.tv_confirm).findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> act.findViewById(R.id.base_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, post("Appindex/play_list", "{" + auth(user) + "}").getJSONArray("data").length());
    }

    @Test
    public void articlesListByTypeAndOpen() throws Exception {
        login("13930000004");
        InformationListAct act = start(InformationListAct.class, null);
        RecyclerView list = act.findViewById(R.id.recyclerView);
        XTabLayout tabs = act.findViewById(R.id.xTabLayout);
        // Tabs and the default tab's first page load asynchronously; the wait covers the third tab
        // and five rows together.
        waitFor(() -> tabs.getTabAt(2) != null && list.getAdapter().getItemCount() == 5);
        assertEquals("最新资讯", tabs.getTabAt(0).getText().toString());
        assertEquals("国学资讯", tabs.getTabAt(1).getText().toString());
        assertEquals("民俗文化", tabs.getTabAt(2).getText().toString());

        tabs.getTabAt(2).select();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        frames();
        assertTrue(texts(list).contains("腊八节的由来"));
        // A negative drag pulls up to load more; the second page of this type is empty, so the
        // count must stay at 2.
        drag(act.findViewById(R.id.refreshLayout), -2000);
        settle();
        assertEquals("the second page is empty and adds nothing", 2, list.getAdapter().getItemCount());

        tap(list, "腊八节的由来");
        assertEquals(3, started(act, InformationDetailsAct.class).getIntExtra("infoId", 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void articlesOpenedWithoutScrollingAskForNoSecondPageAndShowEachArticleOnce() throws Exception {
        login("13930000008");
        List<String> asked = new ArrayList<>();
        InformationListAct act = rewritten(r -> r.contains("Article/article_list") && asked.add(r), answer -> answer,
                () -> {
                    InformationListAct opened = start(InformationListAct.class, null);
                    requestsDone();
                    frames();
                    return opened;
                });
        assertFalse("page 2 waits for a scroll: " + asked, asked.toString().contains("\"page\":\"2\""));
        // Five rows means the first page was added once and not repeated.
        assertEquals(5, ((RecyclerView) act.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void articleCommentLikeCollectAndShare() throws Exception {
        login("13930000005");
        InformationDetailsAct act = start(InformationDetailsAct.class, extras("infoId", 1));
        View screen = content(act);
        waitFor(() -> act.findViewById(R.id.text_commnet_count).getVisibility() == View.VISIBLE);
        assertEquals("读经典的三个方法", text(screen, R.id.text_title));
        frames();
        assertTrue(texts(act.findViewById(R.id.recyclerView)).contains("很实用，准备按这三个方法读《大学》。"));
        // The expected count comes from comment_list for type 1 and article 1, formatted as the
        // label shows it: 4 comments give 全部评论（4）.
        int comments = post("Comment/comment_list", "{\"type\":1,\"return_id\":1}").getJSONArray("data").length();
        assertEquals("全部评论（" + comments + "）", text(screen, R.id.text_commnet_count));

        act.findViewById(R.id.text_add_comment).performClick();
        Dialog input = awaitDialog(R.id.img_send);
        // Sending empty input toasts and keeps the dialog; with text the dialog closes and the
        // count rises by one.
        input.findViewById(R.id.img_send).performClick();
        assertEquals("请输入内容", toast());
        ((EditText) input.findViewById(R.id.et_send_content)).setText("写得清楚，受益了");
        input.findViewById(R.id.img_send).performClick();
        assertFalse(input.isShowing());
        waitFor(() -> ("全部评论（" + (comments + 1) + "）").equals(text(screen, R.id.text_commnet_count)));
        frames();
        assertTrue(texts(act.findViewById(R.id.recyclerView)).contains("写得清楚，受益了"));

        // Like and collect counts are read as integers before each tap, and each must rise by
        // exactly one after its success toast.
        int likes = Integer.parseInt(text(screen, R.id.text_fabulous_num));
        act.findViewById(R.id.fabulous_layout).performClick();
        awaitToast("点赞成功");
        assertEquals(String.valueOf(likes + 1), text(screen, R.id.text_fabulous_num));
        int collects = Integer.parseInt(text(screen, R.id.text_collect_num));
        act.findViewById(R.id.collect_layout).performClick();
        awaitToast("收藏成功");
        assertEquals(String.valueOf(collects + 1), text(screen, R.id.text_collect_num));

        // Without WeChat installed, sharing only shows a tip; after setInstalled(true) the share
        // dialog offers the WeChat entry.
        act.findViewById(R.id.img_share).performClick();
        assertEquals("请先下载微信APP，才能分享到微信！", text(awaitDialog(R.id.tv_tips).getWindow().getDecorView(), R.id.tv_tips));
        WeChatShadow.setInstalled(true);
        act.findViewById(R.id.img_share).performClick();
        awaitDialog(R.id.wechat_layout).findViewById(R.id.wechat_layout).performClick();
        Intent share = null;
        // Drains every started intent and keeps the last whose package, taken from the component
        // or else from the package field, is com.tencent.mm.
        for (Intent next; (next = nextStarted(act)) != null; ) if ("com.tencent.mm".equals(next.getComponent() == null ? next.getPackage() : next.getComponent().getPackageName())) share = next;
        assertNotNull("the share went to WeChat", share);
        assertEquals("to a chat", 0, share.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        InformationDetailsAct missing = start(InformationDetailsAct.class, extras("infoId", 999));
        awaitToast("资讯不存在");
        assertEquals(View.GONE, missing.findViewById(R.id.parent_layout).getVisibility());
    }

    @Test
    public void messagesGiveBackAFailedPageAndTakeADetailWithoutData() throws Exception {
        login("13930000006");
        MessageListAct list = start(MessageListAct.class, null);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Only msg_index requests for page 2 fail. Inside, the test keeps scrolling to the bottom
        // and pulling up until getMPage reports 2, meaning the load-more request went out; after
        // the failure the page number must fall back to 1.
        offline(r -> r.contains("Message/msg_index") && r.contains("\"page\":\"2\""), () -> {
            waitFor(() -> {
                rows.scrollBy(0, 10000);
                drag(list.findViewById(R.id.smartRefreshLayout), -2000);
                return list.getMPage() == 2;
            });
            return null;
        });
        assertEquals(1, list.getMPage());

        // The detail answer keeps its envelope but carries a JSON null as data, and the screen
        // must keep its layout hidden.
        MessageDetailsAct details = answered(r -> r.contains("Message/push_details"), envelope -> envelope.put("data", JSONObject.NULL),
                () -> start(MessageDetailsAct.class, extras("messageId", 1)));
        assertEquals(View.GONE, details.findViewById(R.id.parent_layout).getVisibility());
    }

    @Test
    public void articlesRefreshBeforeTheirTypesCame() throws Exception {
        login("13930000007");
        // The type request fails while the screen starts, so no tabs exist; a downward pull must
        // still load the five articles.
        InformationListAct act = offline(r -> r.contains("Article/article_type"), () -> start(InformationListAct.class, null));
        RecyclerView list = act.findViewById(R.id.recyclerView);
        drag(act.findViewById(R.id.refreshLayout), 2000);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
    }
}
