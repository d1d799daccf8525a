package com.wt.gx.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.library.weight.loading.LoadingDialog;
import com.wt.gx.AppTestBase;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the shop, order and refund job tests share: a fresh user each, list rows, dialogs and the next screen. */
public abstract class ShopTestBase extends AppTestBase {
    protected JSONObject user;

    /** Signs in a user of its own for this test. */
    protected void signIn(String mobile) throws Exception {
        user = login(mobile);
    }

    /** Posts to the stand-in as the signed-in user, with key/value pairs, and returns the envelope's data. */
    protected JSONObject call(String path, Object... kv) throws Exception {
        return answer(path, kv).optJSONObject("data");
    }

    /** As call, for an answer whose data is a list. */
    protected JSONArray rows(String path, Object... kv) throws Exception {
        return answer(path, kv).getJSONArray("data");
    }

    /** As call, the whole envelope (for an answer whose data is a number). */
    protected JSONObject answer(String path, Object... kv) throws Exception {
        JSONObject body = new JSONObject().put("uid", String.valueOf(user.getInt("uid"))).put("token", user.getString("token"));
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], String.valueOf(kv[i + 1]));
        JSONObject out = post(path, body.toString());
        assertEquals(out.toString(), 200, out.getInt("code"));
        return out;
    }

    /** Orders one piece of a product spec to Beijing (the stand-in's own order endpoint, as OrderSubmitAct posts it). */
    protected JSONObject order(int productId, int specId) throws Exception {
        return call("Order/add_order", "address_json", "{\"username\":\"王小明\",\"mobile\":\"13900000001\",\"address\":\"长安街1号\",\"province_id\":11}",
                "product_info", "[{\"product_id\":" + productId + ",\"spec_id\":" + specId + ",\"num\":1}]");
    }

    /** The child view of a list row (the row itself for id 0), the list laid out tall enough to hold every row. */
    protected static View row(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    /** The view with that id in the last shown dialog that holds it, once one does. */
    protected static View inDialog(int id) {
        return inDialog(dialog -> dialog.findViewById(id));
    }

    /** The view showing that text in the last shown dialog that holds it, once one does. */
    protected static View inDialog(String text) {
        return inDialog(dialog -> withText(dialog.getWindow().getDecorView(), text));
    }

    private static View inDialog(Function<Dialog, View> find) {
        View[] found = new View[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View view = dialog.isShowing() ? find.apply(dialog) : null;
                if (view != null) found[0] = view;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether a loading dialog is showing. */
    protected static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The first visible view under root showing that text. */
    protected static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Checks that the screen started last from the given one is of that class, and returns its intent. */
    protected static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Starts the screen the given one started last, with its extras. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        return start(screen, next(from, screen).getExtras());
    }

    /** Hands a screen's result back to the one that started it for a result. */
    protected static void giveResult(Activity caller, Intent request, Activity callee) {
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }
}
