package com.wt.gx.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavia.library.utils.music.MusicManager;
import com.valtavia.library.utils.music.notification.MusicService;
import com.wt.gx.AppTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** What the job tests of the home area do as a user: tap a text, spin a wheel, pull a list, find the dialog that opened. */
abstract class JobTestBase extends AppTestBase {

    /** Binding MusicService hands back its binder, as on a device (Robolectric's default connects with nulls). */
    @Before
    public void bindMusicService() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), MusicService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
    }

    /** No track plays on into the next test. */
    @After
    public void stopPlaying() {
        MusicManager.getInstance().isShowPlaying = false;
    }

    /** Runs the main looper's frames so that new rows and pages are laid out. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The newest dialog on screen that holds the view id. */
    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    static Dialog awaitDialog(int id) {
        waitFor(() -> dialogWith(id) != null);
        return dialogWith(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void awaitToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The visible view under root showing exactly this text, or null. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text as a finger would: the nearest view around it that listens for clicks. */
    static void tap(View root, String text) {
        frames();
        View view = viewWithText(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The screen started from the given one, checked to be of the class. */
    static Intent started(Activity from, Class<?> screen) {
        Intent next = nextStarted(from);
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but started " + next);
        }
        return next;
    }

    /** What a test does to the stand-in's answer (its envelope) before the app reads it. */
    interface Edit {
        void on(JSONObject envelope) throws Exception;
    }

    /** Runs the action while the stand-in's answers to the app's requests that match (on "url body") reach the app edited, lets them settle and returns the action's result. */
    static <T> T answered(Predicate<String> match, Edit edit, Supplier<T> action) {
        return rewritten(match, answer -> {
            try {
                JSONObject envelope = new JSONObject(answer);
                edit.on(envelope);
                return envelope.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, action);
    }
}
