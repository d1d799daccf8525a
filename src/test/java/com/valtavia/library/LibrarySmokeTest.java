package com.valtavia.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import org.robolectric.RuntimeEnvironment;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.sun.net.httpserver.HttpServer;
import com.valtavia.library.base.BaseActivity;
import com.valtavia.library.base.BaseCallback;
import com.valtavia.library.base.BaseFragment;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.library.utils.dialog.PhotoDialog;
import com.valtavia.library.utils.image.ImageUtil;
import com.valtavia.library.utils.music.notification.LiveDataBus;
import com.valtavia.library.utils.thread.TimingThread;
import com.valtavia.library.weight.RoundProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LibrarySmokeTest {

    public static class TestAct extends BaseActivity {
        int inits;
        @Override protected void onCreate(Bundle b) { setTheme(R.style.Theme_AppCompat_Light_NoActionBar); super.onCreate(b); }
        @Override protected int getLayoutId() { return R.layout.library_dialog_photo; }
        @Override protected void initView() { inits++; setTitle("标题"); }
        @Override protected void initListener() { inits++; }
        @Override protected void initData() { inits++; }
    }

    public static class TestFragment extends BaseFragment {
        int visible;
        @Override protected int getRootLayoutResID() { return R.layout.library_dialog_loading; }
        @Override protected void initView() { setTitle("frag"); }
        @Override protected void initListener() { }
        @Override protected void initData() { }
        @Override protected void processLogic(@Nullable Bundle savedInstanceState) { }
        @Override public void onVisibleToUser() { visible++; }
    }

    @Test
    public void prefsPersist() {
        Context context = RuntimeEnvironment.getApplication();
        SPUtils.INSTANCE.init(context);
        SPUtils.INSTANCE.put("UID", 42);
        SPUtils.INSTANCE.put("TOKEN", "abc");
        SPUtils.INSTANCE.put("isLogin", true);
        SPUtils.INSTANCE.init(context);
        assertEquals(42, SPUtils.INSTANCE.get("UID", -1));
        assertEquals("abc", SPUtils.INSTANCE.get("TOKEN", ""));
        assertEquals(true, SPUtils.INSTANCE.get("isLogin", false));
        assertEquals(42, context.getSharedPreferences("sp_utils", 0).getInt("UID", 0));
        SPUtils.INSTANCE.clear();
        assertEquals(-1, SPUtils.INSTANCE.get("UID", -1));
    }

    @Test
    public void timerTicksOnMainThread() {
        List<Boolean> ticks = new ArrayList<>();
        TimingThread timer = new TimingThread();
        timer.setThreadDelayMillis(1000);
        timer.setLoadListener(() -> {
            ticks.add(Looper.myLooper() == Looper.getMainLooper());
            if (ticks.size() == 3) timer.stopThread();
        });
        timer.startThread();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(3, ticks.size());
        assertTrue(ticks.get(0));
    }

    @Test
    public void activityFrameToolbarLoadingBack() {
        ActivityController<TestAct> controller = Robolectric.buildActivity(TestAct.class).setup();
        TestAct act = controller.get();
        assertEquals(3, act.inits);
        assertEquals("标题", ((TextView) act.findViewById(R.id.base_toolbar_title)).getText().toString());
        assertNotNull(act.findViewById(R.id.text_camera));
        assertNotNull(act.findViewById(R.id.playTipsLayout));
        assertTrue(act.findViewById(R.id.roundProgressBar) instanceof RoundProgressBar);
        act.setRightTextView("记录");
        assertEquals(View.VISIBLE, act.toolbarRightText.getVisibility());
        assertTrue(BaseActivity.mActivitys.contains(act));

        act.showLoading("加载");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        act.hideLoading();
        assertFalse(loading.isShowing());

        act.setBackExit(true);
        act.onBackPressed();
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
        controller.destroy();
        assertFalse(BaseActivity.mActivitys.contains(act));

        TestAct act2 = Robolectric.buildActivity(TestAct.class).setup().get();
        act2.isInterceptBack(true);
        act2.onBackPressed();
        assertFalse(act2.isFinishing());
        act2.findViewById(R.id.base_toolbar_back).performClick();
        assertFalse(act2.isFinishing());
        act2.isInterceptBack(false);
        act2.findViewById(R.id.base_toolbar_back).performClick();
        assertTrue(act2.isFinishing());
    }

    @Test
    public void fragmentVisibility() {
        TestAct act = Robolectric.buildActivity(TestAct.class).setup().get();
        TestFragment fragment = new TestFragment();
        act.addContainerFragement(R.id.base_content, fragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fragment.visible);
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.base_toolbar).getVisibility());
        act.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        act.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        assertEquals(2, fragment.visible);
    }

    @Test
    public void photoDialogAndLiveData() {
        TestAct act = Robolectric.buildActivity(TestAct.class).setup().get();
        List<Integer> clicked = new ArrayList<>();
        PhotoDialog dialog = new PhotoDialog(act, v -> clicked.add(v.getId()));
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.text_photo).performClick();
        assertEquals(Collections.singletonList(R.id.text_photo), clicked);

        LiveDataBus.BusMutableLiveData<String> bus = LiveDataBus.getInstance().with("activity_control", String.class);
        bus.postValue("play");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>();
        bus.observe(act, true, (Observer<String>) got::add);
        bus.observe(act, false, (Observer<String>) s -> got.add("late:" + s));
        shadowOf(Looper.getMainLooper()).idle();
        bus.postValue("pause");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("play", "pause", "late:pause"), got);

        RoundProgressBar bar = new RoundProgressBar(act);
        bar.setMax(200L);
        bar.setProgress(50L);
        bar.layout(0, 0, 40, 40);
        bar.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        assertEquals(200L, bar.getMax());
    }

    @Test
    public void okGoPostsOffMainAndCallsBackOnMain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> bodies = new ArrayList<>();
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = exchange.getRequestBody().read(buf)) > 0) in.write(buf, 0, n);
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + "|" + new String(in.toByteArray(), StandardCharsets.UTF_8));
            byte[] out;
            int code = exchange.getRequestURI().getPath().equals("/bad") ? 500 : 200;
            if (exchange.getRequestURI().getPath().equals("/img")) {
                Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                out = png.toByteArray();
            } else {
                out = "{\"code\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            List<String> events = new ArrayList<>();
            OkGo.<String>post(base + "/a").tag(this)
                    .upRequestBody(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "{\"uid\":1}"))
                    .execute(new BaseCallback() {
                        @Override public void onSuccess(Response<String> response) {
                            events.add((Looper.myLooper() == Looper.getMainLooper()) + ":" + response.code() + ":" + response.body());
                        }
                        @Override public void onFinish() { events.add("finish"); }
                    });
            waitFor(() -> events.size() == 2);
            assertEquals("true:200:{\"code\":200,\"msg\":\"ok\"}", events.get(0));
            assertTrue(bodies.get(0).endsWith("{\"uid\":1}"));

            events.clear();
            OkGo.<String>post(base + "/bad").tag(this).execute(new BaseCallback() {
                @Override public void onSuccess(Response<String> response) { events.add("success"); }
                @Override public void onError(Response<String> response) { events.add("error:" + response.code() + ":" + response.body()); }
                @Override public void onFinish() { events.add("finish"); }
            });
            waitFor(() -> events.size() == 2);
            assertEquals("error:500:null", events.get(0));

            File file = File.createTempFile("upload", ".png");
            try (FileWriter w = new FileWriter(file)) { w.write("PNGDATA"); }
            HttpParams params = new HttpParams();
            params.putFileParams("file", Collections.singletonList(file));
            events.clear();
            OkGo.<String>post(base + "/up").params(params).tag(this).isMultipart(true).execute(new BaseCallback() {
                @Override public void onSuccess(Response<String> response) { events.add("ok"); }
                @Override public void onFinish() { events.add("finish"); }
            });
            waitFor(() -> events.size() == 2);
            String last = bodies.get(bodies.size() - 1);
            assertTrue(last, last.startsWith("multipart/form-data") && last.contains("name=\"file\"; filename=\"" + file.getName() + "\"") && last.contains("PNGDATA"));

            TestAct act = Robolectric.buildActivity(TestAct.class).setup().get();
            ImageView image = new ImageView(act);
            act.<FrameLayout>findViewById(R.id.base_content).addView(image, new FrameLayout.LayoutParams(40, 40));
            ImageUtil.getInstance().loadImage(act, image, base + "/img");
            waitFor(() -> image.getDrawable() != null);
        } finally {
            server.stop(0);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
