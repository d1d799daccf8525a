package com.wt.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.library.utils.music.notification.MusicService;
import com.wt.gx.config.Configs;
import com.wt.gx.server.BackendServer;
import com.wt.gx.server.TestHooks;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/** Starts the backend stand-in before the app's first request and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = BackendServer.start();

    static {
        System.setProperty("gx.server", SERVER);
    }

    /** The host binds MusicService as Android would, with its component name and the service's own binder. */
    @Before
    public void bindMusicService() {
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
    }

    /** Requests still open when a test ends are cancelled, so their answers reach no later test's looper. */
    @After
    public void cancelRequests() {
        OkGo.getInstance().getOkHttpClient().dispatcher().cancelAll();
    }

    /** Runs the main looper, its clock 100 ms a turn, until the condition holds; requests answer on OkHttp's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until no request is open, then lets the answers settle. */
    protected static void requestsDone() {
        waitFor(() -> OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        settle();
    }

    /** Lets pending requests answer and the main looper settle. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action while the app's requests that match (on "url body") fail as with no network, lets the answers settle and returns its result. */
    protected static <T> T offline(Predicate<String> match, Supplier<T> action) {
        return rewritten(match, null, action);
    }

    /** Runs the action while the stand-in's answers to the app's requests that match (on "url body") reach the app rewritten (with no rewrite the requests fail as with no network), lets the answers settle and returns its result. */
    protected static <T> T rewritten(Predicate<String> match, UnaryOperator<String> rewrite, Supplier<T> action) {
        try {
            Field field = OkGo.class.getDeclaredField("okHttpClient");
            field.setAccessible(true);
            OkHttpClient client = OkGo.getInstance().getOkHttpClient();
            field.set(OkGo.getInstance(), client.newBuilder().addInterceptor(chain -> {
                Buffer body = new Buffer();
                if (chain.request().body() != null) chain.request().body().writeTo(body);
                if (!match.test(chain.request().url() + " " + body.readUtf8())) return chain.proceed(chain.request());
                if (rewrite == null) throw new IOException("offline");
                Response response = chain.proceed(chain.request());
                try {
                    return response.newBuilder().body(ResponseBody.create(response.body().contentType(), rewrite.apply(response.body().string()))).build();
                } catch (RuntimeException e) {
                    throw new IOException(e);
                }
            }).build());
            try {
                T result = action.get();
                requestsDone();
                return result;
            } finally {
                field.set(OkGo.getInstance(), client);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drags a finger vertically over the view by dy pixels (a wheel spins, a list is pulled). */
    protected static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = 400;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    /** Pulls the list in the refresh layout up while the path's page 2 fails as with no network, lets the answers settle and returns the page the screen asked for. */
    protected static int pullUpOffline(View refreshLayout, String path, IntSupplier page) {
        return offline(r -> r.contains(path) && r.contains("\"page\":\"2\""), () -> {
            drag(refreshLayout, -600);
            return page.getAsInt();
        });
    }

    /** Posts to the stand-in as the app does and returns the envelope. */
    protected static JSONObject post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(SERVER + "/" + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Signs a user in with a verification code (an account is made on first use) and stores the session as UserLoginAct does. */
    protected static JSONObject login(String mobile) throws Exception {
        post("Account/yzm", "{\"mobile\":\"" + mobile + "\",\"type\":1}");
        JSONObject user = post("Account/yzm_login", "{\"mobile\":\"" + mobile + "\",\"yzm\":\"" + TestHooks.codeFor(mobile) + "\"}")
                .getJSONObject("data");
        SPUtils.INSTANCE.put(Configs.BaseKey.isLogin(), true);
        SPUtils.INSTANCE.put(Configs.BaseKey.getUID(), user.getInt("uid"));
        SPUtils.INSTANCE.put(Configs.BaseKey.getTOKEN(), user.getString("token"));
        SPUtils.INSTANCE.put(Configs.BaseKey.getUSER_TYPE(), user.getInt("user_type"));
        return user;
    }

    /** Starts a screen the way its caller does, with the caller's extras, and lets its first requests answer. */
    protected static <T extends Activity> T start(Class<T> screen, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) intent.putExtras(extras);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** The screen that was started last from the given one. */
    protected static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** What the app last handed to WeChat to pay, once it has: the merchant's prepay for the app's WeChat id. */
    protected static PayReq weChatPay() {
        waitFor(() -> !WeChatShadow.sent.isEmpty() && WeChatShadow.sent.get(WeChatShadow.sent.size() - 1) instanceof PayReq);
        PayReq req = (PayReq) WeChatShadow.sent.get(WeChatShadow.sent.size() - 1);
        assertEquals(Configs.BaseKey.getWX_APPID(), req.appId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.prepayId, req.prepayId.startsWith("wx") && !req.sign.isEmpty());
        return req;
    }

    /** A photo file to pick. */
    protected static File png() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        return photo;
    }

    /** The visible texts under a view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
