package com.wt.gx.ui.course;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.library.utils.music.MusicManager;
import com.valtavia.library.utils.music.notification.LiveDataBus;
import com.wt.gx.AppTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the course, player and teacher job tests share: the player singletons reset, the music service bound, screens and rows found. */
@Config(qualifiers = "w360dp-h1600dp")
abstract class CourseTestSupport extends AppTestBase {
    /** The WeChat app's signing certificate as the WeChat SDK checks it (a constant of that SDK). */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    protected JSONObject user;

    /** The player manager and the event bus are process singletons: each test starts from new ones, as a new process would, with a service bound to them. */
    @Before
    public void freshPlayer() throws Exception {
        resetPlayer();
        bindMusicService();
    }

    /** Later tests find no lesson left playing. */
    @After
    public void resetPlayer() throws Exception {
        Field instance = MusicManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field bus = LiveDataBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        ((Map<?, ?>) bus.get(LiveDataBus.getInstance())).clear();
    }

    /** Puts an app with WeChat's package name and certificate on the device, so sharing goes on to WeChat. */
    protected static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Lets the media stand-in learn the length of a lesson's audio file. */
    protected static void audioLength(String url, int seconds) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
    }

    protected static String mediaUrl(int lessonId) {
        return SERVER.replace("/app", "/files/media/lesson-" + lessonId + ".wav");
    }

    /** Starts the screen an intent names, with its extras, and lets its first requests answer. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> launch(Intent started) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        settle();
        return controller;
    }

    /** The next screen of that class the app started, skipping others started on the way. */
    protected static Intent started(Class<?> screen) {
        return started(screen.getName());
    }

    protected static Intent started(String screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.equals(next.getComponent().getClassName())) return next;
        }
        throw new AssertionError(screen + " was not started");
    }

    /** What WeChat was asked to share: its scene (0 a chat, 1 the timeline), title, text and link. */
    protected static String sharedToWeChat() {
        Intent share = started("com.tencent.mm.plugin.base.stub.WXEntryActivity");
        return share.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1) + "|" + share.getStringExtra("_wxobject_title") + "|"
                + share.getStringExtra("_wxobject_description") + "|" + share.getStringExtra("_wxwebpageobject_webpageUrl");
    }

    /** The titles the list shows, in order (the first shown title view of each row). */
    protected static List<String> titles(RecyclerView list, int... titleIds) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : titleIds) {
                TextView title = list.getChildAt(i).findViewById(id);
                if (title != null && title.isShown()) {
                    out.add(String.valueOf(title.getText()));
                    break;
                }
            }
        }
        return out;
    }

    /** The clickable part (by id) of the list row or view that shows this text. */
    protected static View rowOf(View root, String text, int id) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (view.getId() != id) view = (View) view.getParent();
        return view;
    }

    /** The shown view with exactly this text, or null. */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The showing dialog that holds a view with this id. */
    protected static Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) return dialogs.get(i);
        }
        return null;
    }

    /** The showing dialog that shows this text. */
    protected static Dialog dialogShowing(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && find(dialogs.get(i).getWindow().getDecorView(), text) != null) return dialogs.get(i);
        }
        return null;
    }

    protected static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    /** The stand-in's answer as text, for waiting on its state. */
    protected String stored(String path, String json) {
        try {
            return api(path, new JSONObject(json)).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Posts to the stand-in as the signed-in user. */
    protected JSONObject api(String path, JSONObject body) throws Exception {
        return post(path, body.put("uid", user.getInt("uid")).put("token", user.getString("token")).toString());
    }
}
