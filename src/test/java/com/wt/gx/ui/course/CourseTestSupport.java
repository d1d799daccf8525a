package com.wt.gx.ui.course;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.valtavia.library.utils.music.MusicManager;
import com.valtavia.library.utils.music.notification.LiveDataBus;
import com.wt.gx.AppTestBase;
import com.wt.gx.WeChatShadow;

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
@Config(qualifiers = "w360dp-h1600dp", shadows = WeChatShadow.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
abstract class CourseTestSupport extends AppTestBase {
    protected JSONObject user;

    /** The player manager and the event bus are process singletons: each test starts from new ones, as a new process would, with a service bound to them. */
    @Before
    public void freshPlayer() throws Exception {
        WeChatShadow.sent.clear();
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

    /** Puts WeChat on the device, so sharing goes on to it. */
    protected static void installWeChat() {
        WeChatShadow.setInstalled(true);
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

    /** What WeChat was last asked to share: its scene (0 a chat, 1 the timeline), title, text and link. */
    protected static String sharedToWeChat() {
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatShadow.sent.get(WeChatShadow.sent.size() - 1);
        return req.scene + "|" + req.message.title + "|" + req.message.description + "|" + ((WXWebpageObject) req.message.mediaObject).webpageUrl;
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
