/*
 * Exercises the shop tab, a category list, search, a product page and the cart under Robolectric.
 * Each test signs in, adds cart rows through call(...) where needed, starts a screen, taps through
 * it, and checks the screen text, the server's cart and product data, and the WeChat requests
 * recorded by WeChatShadow. Failures are simulated by wrapping steps in offline(...), whose
 * predicate picks which requests fail by their text, or in rewritten(...), which edits a response
 * body before the app sees it. Private helpers look up cart rows by spec id and read private
 * fields of library views by reflection.
 */
package com.wt.gx.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.wt.gx.R;
import com.wt.gx.WeChatShadow;
import com.wt.gx.http.bean.BrandResp;
import com.wt.gx.ui.HomeTabAct;
import com.wt.gx.ui.shop.act.ShopCarAct;
import com.wt.gx.ui.shop.act.ShopCommentAct;
import com.wt.gx.ui.shop.act.ShopDetailsAct;
import com.wt.gx.ui.shop.act.ShopListAct;
import com.wt.gx.ui.shop.act.ShopSearchAct;
import com.wt.gx.ui.shop.act.order.OrderSubmitAct;
import com.wt.gx.ui.user.act.CouponListAct;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The shop tab, a product's page and the cart, against the backend stand-in's products. */
@Config(shadows = WeChatShadow.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public class ShopJobsTest extends ShopTestBase {

    /** WeChat, the other app: installed or not, and the requests the app hands it. */

    @Test
    public void shopTabOpensTypeListWithSortsAndSearchWithHighlight() throws Exception {
        signIn("13912000001");
        // Two units of spec 31 make the cart badge show "2".
        call("Car/add_car", "product_id", 3, "addtype", 1, "num", 2, "spec_id", 31);
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab3_layout).performClick();
        // The shop tab's fragment is tagged "2" once the third tab is selected.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("2") != null);
        View shop = home.getSupportFragmentManager().findFragmentByTag("2").getView();
        RecyclerView hot = shop.findViewById(R.id.recyclerView);
        waitFor(() -> hot.getAdapter().getItemCount() == 4);
        assertEquals("2", badge(shop.findViewById(R.id.car_layout)));
        // The banner's first child is a ViewPager holding two pages.
        assertEquals(2, ((ViewPager) ((ViewGroup) shop.findViewById(R.id.xbanner)).getChildAt(0)).getAdapter().getCount());
        RecyclerView types = shop.findViewById(R.id.rvbrand);
        assertEquals(4, types.getAdapter().getItemCount());

        // The third category row opens the list with its BrandResp passed as the "brand" extra.
        row(types, 2, R.id.itemLayout).performClick();
        Intent typeList = next(home, ShopListAct.class);
        assertEquals("香道茶具", ((BrandResp) typeList.getSerializableExtra("brand")).getTitle());
        ShopListAct list = start(ShopListAct.class, typeList.getExtras());
        RecyclerView products = list.findViewById(R.id.recyclerView);
        waitFor(() -> "香道茶具".equals(text(list, R.id.text_shop_title)));
        assertEquals("手工汝窑茶具", text(row(products, 0, R.id.tv_title)));
        // Each tap on the sales header flips the sort: the first tap puts the other product on
        // top, and the second brings back the first order.
        list.findViewById(R.id.sales_layout).performClick();
        waitFor(() -> "沉香线香".equals(text(row(products, 0, R.id.tv_title))));
        list.findViewById(R.id.sales_layout).performClick();
        waitFor(() -> "手工汝窑茶具".equals(text(row(products, 0, R.id.tv_title))));
        assertEquals(2, products.getAdapter().getItemCount());

        shop.findViewById(R.id.search_layout).performClick();
        ShopSearchAct search = startNext(home, ShopSearchAct.class);
        RecyclerView found = search.findViewById(R.id.recyclerView);
        // Before any keyword is entered, the search lists all four products.
        waitFor(() -> found.getAdapter().getItemCount() == 4);
        EditText keyword = search.findViewById(R.id.edit_keyword);
        keyword.setText("茶");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        // The result title is a Spanned in which one ForegroundColorSpan covers exactly the
        // matched keyword.
        Spanned title = (Spanned) ((TextView) row(found, 0, R.id.tv_title)).getText();
        ForegroundColorSpan mark = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals("茶", title.subSequence(title.getSpanStart(mark), title.getSpanEnd(mark)).toString());
        row(found, 0, R.id.itemLayout).performClick();
        assertEquals(2, next(search, ShopDetailsAct.class).getIntExtra("pId", 0));

        // The badge layout also opens the cart.
        shop.findViewById(R.id.car_layout).performClick();
        next(home, ShopCarAct.class);
    }

    @Test
    public void productPageAddsToCartBuysCollectsAndOpensItsParts() throws Exception {
        signIn("13912000002");
        // Reads the product straight from the server so that the page's comment count can be
        // compared with it.
        JSONObject product = call("Product/product_details", "product_id", 1);
        Bundle extras = new Bundle();
        extras.putInt("pId", 1);
        ShopDetailsAct act = start(ShopDetailsAct.class, extras);
        waitFor(() -> "湖笔狼毫毛笔套装".equals(text(act, R.id.text_title)));
        assertEquals("商品评价（" + product.getInt("comment_num") + "）", text(act, R.id.text_comment_count));

        act.findViewById(R.id.send_layout).performClick();
        View know = inDialog(R.id.btn_know);
        // The shipping dialog shows the regions that are not shipped to.
        assertNotNull(withText(know.getRootView(), "新疆、西藏、港澳台地区暂不发货"));
        know.performClick();

        // With WeChat reported as not installed, share shows a prompt in place of the share
        // dialog.
        WeChatShadow.setInstalled(false);
        act.findViewById(R.id.img_share).performClick();
        assertNotNull(withText(inDialog(R.id.tv_confirm).getRootView(), "请先下载微信APP，才能分享到微信！"));
        inDialog(R.id.tv_confirm).performClick();
        WeChatShadow.setInstalled(true);
        WeChatShadow.sent.clear();
        act.findViewById(R.id.img_share).performClick();
        inDialog(R.id.wechat_layout).performClick();
        waitFor(() -> !WeChatShadow.sent.isEmpty());
        SendMessageToWX.Req share = (SendMessageToWX.Req) WeChatShadow.sent.get(0);
        // A share goes to a chat session, with the app name as title and the product name as
        // description.
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertEquals(act.getString(R.string.app_name), share.message.title);
        assertEquals("湖笔狼毫毛笔套装", share.message.description);

        act.findViewById(R.id.img_collect).performClick();
        waitFor(() -> "收藏成功".equals(toast()));
        // The server records the collect as is_collect 1.
        assertEquals(1, call("Product/product_details", "product_id", 1).getInt("is_collect"));

        act.findViewById(R.id.coupon_layout).performClick();
        // The coupon entry opens the coupon list with couponType "1,3".
        assertEquals("1,3", next(act, CouponListAct.class).getStringExtra("couponType"));
        act.findViewById(R.id.text_comment).performClick();
        ShopCommentAct comments = startNext(act, ShopCommentAct.class);
        RecyclerView commentList = comments.findViewById(R.id.recyclerView);
        int count = product.getInt("comment_num");
        // The comment list fills to the count that the product details report.
        waitFor(() -> commentList.getAdapter().getItemCount() == count);

        act.findViewById(R.id.text_add_card).performClick();
        inDialog(R.id.btn_add_card).performClick();
        // Adding with no spec picked only raises a toast; picking the first spec chip chooses spec
        // 11.
        assertEquals("请选择规格", toast());
        ((FlexboxLayout) inDialog(R.id.flexbox_spec)).getChildAt(0).performClick();
        inDialog(R.id.btn_add_card).performClick();
        waitFor(() -> "加入购物车成功".equals(toast()));
        assertEquals("1", badge(act.findViewById(R.id.car_layout)));
        JSONArray cart = call("Car/car_list", "page", 1, "num", 100).getJSONArray("product_list");
        // The cart row holds the chosen spec 11.
        assertEquals(11, cart.getJSONObject(0).getInt("spec_id"));

        act.findViewById(R.id.text_buy).performClick();
        // Buy-now passes orderType 1, the product, a long count of 1 and the chosen SKU.
        inDialog(R.id.btn_buy).performClick();
        Intent buy = next(act, OrderSubmitAct.class);
        assertEquals(1, buy.getIntExtra("orderType", 0));
        assertEquals(1, buy.getIntExtra("pId", 0));
        assertEquals(1L, buy.getLongExtra("num", 0));
        assertEquals(11, buy.getIntExtra("skuId", 0));
    }

    @Test
    public void cartChangesCountsDeletesAndSettlesTheCheckedRows() throws Exception {
        signIn("13912000003");
        // Three rows: two sizes of product 3 (specs 32 and 31) and product 4 (spec 41).
        call("Car/add_car", "product_id", 3, "addtype", 1, "num", 1, "spec_id", 32);
        call("Car/add_car", "product_id", 3, "addtype", 1, "num", 1, "spec_id", 31);
        call("Car/add_car", "product_id", 4, "addtype", 1, "num", 1, "spec_id", 41);
        ShopCarAct act = start(ShopCarAct.class, null);
        RecyclerView list = act.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The last row added, spec 41, is listed first.
        assertEquals("沉香线香", text(row(list, 0, R.id.tv_title)));

        act.findViewById(R.id.text_buy).performClick();
        // With no rows checked, settling only raises a toast.
        assertEquals("请选择想要购买的商品", toast());
        row(list, 0, R.id.iv_add).performClick();
        waitFor(() -> "2".equals(text(row(list, 0, R.id.text_num))));
        assertEquals(2, cartRow(41).getInt("num"));
        row(list, 0, R.id.iv_remove).performClick();
        waitFor(() -> cartNum(41) == 1);
        row(list, 0, R.id.iv_remove).performClick();
        // A count of 1 cannot go lower, so the tap raises a toast.
        assertEquals("数量不可再减少了", toast());
        // + on one size changes that size alone
        row(list, 1, R.id.iv_add).performClick();
        // Row 1 is spec 31; adding to it leaves spec 32 at 1.
        waitFor(() -> cartNum(31) == 2);
        assertEquals(1, cartNum(32));

        row(list, 1, R.id.iv_check_state).performClick();
        // Only row 1 is checked (spec 31, 2 units), giving ￥72.00.
        assertEquals("￥72.00", text(act, R.id.text_total));
        act.findViewById(R.id.text_buy).performClick();
        Intent settle = next(act, OrderSubmitAct.class);
        assertEquals(2, settle.getIntExtra("orderType", 0));
        // orderCarIds holds the checked row's car_id alone.
        assertEquals(String.valueOf(cartRow(31).getInt("car_id")), settle.getStringExtra("orderCarIds"));

        // Deletes row 0 (spec 41) after confirming.
        row(list, 0, R.id.del_layout).performClick();
        inDialog(R.id.tv_confirm).performClick();
        // the reload's count is in, so its rows are shown
        waitFor(() -> "共2件商品".equals(text(act, R.id.text_count)) && cartRow(41) == null);
        // The toolbar's right text switches the page to edit mode, which shows the batch delete
        // button.
        act.toolbarRightText.performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.text_delete).getVisibility());
        row(list, 0, R.id.iv_check_state).performClick();
        row(list, 1, R.id.iv_check_state).performClick();
        act.findViewById(R.id.text_delete).performClick();
        inDialog(R.id.tv_confirm).performClick();
        // Both remaining rows are checked and deleted, so the empty view shows and the server's
        // cart is empty.
        waitFor(() -> act.findViewById(R.id.car_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, call("Car/car_list", "page", 1, "num", 100).getJSONArray("product_list").length());
        // the emptied cart holds no row to check out
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("￥0.00", text(act, R.id.text_total));
        act.findViewById(R.id.text_buy).performClick();
        assertEquals("请选择想要购买的商品", toast());
        // Settling an empty cart starts no activity.
        assertNull(nextStarted(act));
    }

    @Test
    public void failedShopHomeHidesTheLoadingAndStopsTheRefresh() throws Exception {
        signIn("13912000004");
        HomeTabAct home = start(HomeTabAct.class, null);
        // Only shop_home requests fail while the tab opens; the lambda returns the fragment's
        // view.
        View shop = offline(r -> r.contains("Product/shop_home"), () -> {
            home.findViewById(R.id.tab3_layout).performClick();
            waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("2") != null);
            return home.getSupportFragmentManager().findFragmentByTag("2").getView();
        });
        // The failed load hides the loading indicator.
        assertFalse(loadingShown());
        SmartRefreshLayout refresh = shop.findViewById(R.id.refreshLayout);
        offline(r -> r.contains("Product/shop_home"), () -> {
            // Drags the refresh layout down 600 to start a pull-to-refresh that fails in the same
            // way.
            drag(refresh, 600);
            return null;
        });
        // The failed refresh is ended, not left running.
        assertFalse(refreshing(refresh));
    }

    @Test
    public void failedLoadMoreOfTypeListAndSearchAsksForItsPageAgain() throws Exception {
        signIn("13912000005");
        // Matches only the second page of product_list, by the JSON text "page":"2".
        Predicate<String> page2 = r -> r.contains("Product/product_list") && r.contains("\"page\":\"2\"");
        BrandResp tea = new BrandResp();
        tea.setId(2);
        tea.setTitle("香道茶具");
        Bundle extras = new Bundle();
        extras.putSerializable("brand", tea);
        ShopListAct list = start(ShopListAct.class, extras);
        requestsDone();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The category's load-more fails offline, and its page counter is back at 1.
        assertEquals(2, pullUpOffline(list.findViewById(R.id.refreshLayout), "Product/product_list", list::getMPage));
        assertEquals(1, list.getMPage());
        ShopSearchAct search = start(ShopSearchAct.class, null);
        RecyclerView found = search.findViewById(R.id.recyclerView);
        waitFor(() -> found.getAdapter().getItemCount() == 4);
        EditText keyword = search.findViewById(R.id.edit_keyword);
        keyword.setText("茶");
        // The keyword's first page loads, and only the drag's request for page 2 fails.
        offline(page2, () -> {
            keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitFor(() -> found.getAdapter().getItemCount() == 1);
            drag(search.findViewById(R.id.refreshLayout), -600);
            return null;
        });
        // After the failed page 2, the search's counter is back at 1.
        assertEquals(1, search.getMPage());
    }

    @Test
    public void productPageWhoseDetailsFailedTakesTapsWithoutCrashing() throws Exception {
        signIn("13912000006");
        Bundle extras = new Bundle();
        extras.putInt("pId", 1);
        // The activity starts while its details request fails, so the page never gets product
        // data.
        ShopDetailsAct failed = offline(r -> r.contains("Product/product_details"), () -> start(ShopDetailsAct.class, extras));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.nestedScrollView).getVisibility());
        WeChatShadow.setInstalled(true);
        failed.findViewById(R.id.send_layout).performClick();
        failed.findViewById(R.id.img_share).performClick();
        failed.findViewById(R.id.text_add_card).performClick();
        failed.findViewById(R.id.text_buy).performClick();
        // With no data, none of the four taps leaves a dialog showing or starts an activity.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        assertNull(nextStarted(failed));
    }

    @Test
    public void productWithoutImagesIsSharedWithNoThumbnail() throws Exception {
        signIn("13912000007");
        Bundle extras = new Bundle();
        extras.putInt("pId", 1);
        WeChatShadow.setInstalled(true);
        // The regex empties the imgarr array in the details body, leaving the product with no
        // images.
        ShopDetailsAct bare = rewritten(r -> r.contains("Product/product_details"),
                body -> body.replaceAll("\"imgarr\":\\[[^\\]]*\\]", "\"imgarr\":[]"), () -> start(ShopDetailsAct.class, extras));
        waitFor(() -> "湖笔狼毫毛笔套装".equals(text(bare, R.id.text_title)));
        WeChatShadow.sent.clear();
        bare.findViewById(R.id.img_share).performClick();
        inDialog(R.id.wechat_layout).performClick();
        waitFor(() -> !WeChatShadow.sent.isEmpty());
        // The share is still sent, with the product name as description.
        assertEquals("湖笔狼毫毛笔套装", ((SendMessageToWX.Req) WeChatShadow.sent.get(0)).message.description);
    }

    /**
     * Looks up the first of up to 100 cart rows whose spec_id matches, or returns null; JSON
     * errors become AssertionError so the method can be used inside waitFor lambdas.
     */
    private JSONObject cartRow(int specId) {
        try {
            JSONArray rows = call("Car/car_list", "page", 1, "num", 100).getJSONArray("product_list");
            for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getInt("spec_id") == specId) return rows.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int cartNum(int specId) {
        JSONObject row = cartRow(specId);
        // A missing row counts as 0, so a wait for a deleted row's count can end.
        return row == null ? 0 : row.optInt("num");
    }

    /** Whether the refresh layout stand-in is still refreshing. */
    private static boolean refreshing(SmartRefreshLayout layout) throws Exception {
        // Reads the private mRefreshing flag, which the layout does not expose.
        Field refreshing = SmartRefreshLayout.class.getDeclaredField("mRefreshing");
        refreshing.setAccessible(true);
        return refreshing.getBoolean(layout);
    }

    /** The text the cart badge shows, null when hidden. */
    private static String badge(View layout) throws Exception {
        // getDeclaredField searches only the layout's own runtime class, so mBadgeText must be
        // declared there and not in a superclass.
        java.lang.reflect.Field text = layout.getClass().getDeclaredField("mBadgeText");
        text.setAccessible(true);
        return (String) text.get(layout);
    }
}
