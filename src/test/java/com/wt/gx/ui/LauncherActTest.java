/*
 * Drives the launch screen through its agreement dialog and its start-page request. Agreeing
 * stores the agreement flag and leads to HomeTabAct. Refusing shows a warning toast, leaves the
 * flag false, still leads home, and brings the dialog back on the next launch. Each of the
 * dialog's two text links starts WebViewAct with a title and an HTML body; the test builds that
 * screen from the captured intent to check its toolbar and loaded page. A start page that fails,
 * or that carries no data, still ends at HomeTabAct.
 */
package com.wt.gx.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtavia.library.utils.SPUtils;
import com.wt.gx.AppTestBase;
import com.wt.gx.R;
import com.wt.gx.config.Configs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class LauncherActTest extends AppTestBase {

    @Test
    public void firstStartAgreeOpensHome() {
        LauncherAct launcher = start(LauncherAct.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.tv_agree).performClick();
        // The stored flag reads true right after the tap; the false passed here is only the
        // default for a missing key.
        assertEquals(true, SPUtils.INSTANCE.get(Configs.BaseKey.isAgreement(), false));
        waitFor(() -> {
            Intent next = nextStarted(launcher);
            return next != null && HomeTabAct.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void disagreeWarnsOpensHomeAndAsksAgainNextStart() {
        LauncherAct launcher = start(LauncherAct.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals("不同意用户协议和隐私政策规定的相关条例，部分功能将无法正常使用，如需使用，建议退出后再试", ShadowToast.getTextOfLatestToast());
        // With the flag still false, the next launch must show the dialog again, and the end of
        // this test checks that.
        assertEquals(false, SPUtils.INSTANCE.get(Configs.BaseKey.isAgreement(), false));
        waitFor(() -> {
            Intent next = nextStarted(launcher);
            return next != null && HomeTabAct.class.getName().equals(next.getComponent().getClassName());
        });

        // The old dialog is kept so that the wait below can tell a newly shown agreement dialog
        // apart from the one already on record.
        Dialog first = ShadowDialog.getLatestDialog();
        start(LauncherAct.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree) != null);
    }

    @Test
    public void agreementLinksOpenTheTextsInWebView() {
        LauncherAct launcher = start(LauncherAct.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        // Each ClickableSpan in the content text is one link. The loop below expects the first to
        // open the service agreement and the second the privacy policy.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        String[][] expected = {{"服务协议", "用户服务协议"}, {"隐私政策", "隐私政策"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            // A one-slot array lets the lambda hand the started intent out, because a captured
            // local must stay effectively final.
            Intent[] web = new Intent[1];
            waitFor(() -> (web[0] = nextStarted(launcher)) != null);
            assertEquals(WebViewAct.class.getName(), web[0].getComponent().getClassName());
            assertEquals(expected[i][0], web[0].getStringExtra("title"));
            assertTrue(web[0].getStringExtra("content").contains("<h3>" + expected[i][1] + "</h3>"));
            ActivityController<WebViewAct> pageScreen = Robolectric.buildActivity(WebViewAct.class, web[0]).setup();
            WebViewAct page = pageScreen.get();
            assertEquals(expected[i][0], ((TextView) page.findViewById(R.id.base_toolbar_title)).getText().toString());
            // The WebView shadow keeps the last loadDataWithBaseURL call, so the page body is
            // checked without rendering anything.
            assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains(expected[i][1]));
            // leaving the page releases its WebView
            pageScreen.pause().stop().destroy();
        }
    }

    @Test
    public void aStartPageThatFailsOrIsMissingStillLeadsHome() {
        // Only requests whose text contains Account/start_page are cut off; the agreement tap that
        // follows still works.
        LauncherAct noNetwork = offline(r -> r.contains("Account/start_page"), () -> start(LauncherAct.class, null));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        waitFor(() -> {
            Intent next = nextStarted(noNetwork);
            return next != null && HomeTabAct.class.getName().equals(next.getComponent().getClassName());
        });

        // No start page configured: the answer has no data.
        LauncherAct empty = rewritten(r -> r.contains("Account/start_page"), answer -> "{\"code\":200,\"msg\":\"ok\"}", () -> start(LauncherAct.class, null));
        // No dialog is tapped here, because the agree tap earlier in this test already stored the
        // flag; the wait only needs the launch to reach home.
        waitFor(() -> {
            Intent next = nextStarted(empty);
            return next != null && HomeTabAct.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
