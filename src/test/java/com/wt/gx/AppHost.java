/*
 * Runs the app's first start under Robolectric as a standalone program: main hands this class to
 * JUnit and exits with 0 or 1. The single run method starts LauncherAct, waits for its first
 * dialog, taps the agree button, waits for the launcher to move on, and then builds HomeTabAct
 * itself. After each step, show lays the window out 1080 px wide, saves a PNG and prints the
 * visible texts, relying on AppTestBase for waiting and for collecting text.
 */
package com.wt.gx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.wt.gx.ui.HomeTabAct;
import com.wt.gx.ui.LauncherAct;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app (README: the start command): the backend stand-in on 127.0.0.1,
 * then the launcher as a first-time user would meet it, agreeing to the terms, until the countdown opens
 * the home tab. Each screen reached is written to target/screens/ and its texts are printed. Not a test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestBase {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        // JUnitCore.run attaches no listener here, so failures are printed by hand with their
        // stack traces.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("Backend stand-in at " + SERVER);
        Activity launcher = Robolectric.buildActivity(LauncherAct.class).setup().get();
        // waitFor turns the main looper 100 ms at a time until a dialog exists, failing after 30
        // seconds.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        show("launcher", launcher);
        Dialog agreement = ShadowDialog.getLatestDialog();
        show("agreement", agreement.getWindow().getDecorView());
        agreement.findViewById(R.id.tv_agree).performClick();
        // The launcher either starts a screen or finishes; the home screen is then built from a
        // fresh intent, not from the one the launcher started.
        waitFor(() -> nextStarted(launcher) != null || launcher.isFinishing());
        Intent next = new Intent(launcher, HomeTabAct.class);
        Activity home = Robolectric.buildActivity(HomeTabAct.class, next).setup().get();
        // Ten settle passes give the home tab's requests time to answer before the capture.
        for (int i = 0; i < 10; i++) settle();
        show("home", home);
    }

    private static void show(String name, Activity activity) throws Exception {
        show(name, activity.getWindow().getDecorView());
    }

    private static void show(String name, View root) throws Exception {
        // Width is exact and height at most 2340, so a short dialog comes out only as tall as its
        // content.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Math.max keeps createBitmap from throwing on a view measured at zero height.
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens when it is missing; the path is relative to the working
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        for (String text : texts(root)) System.out.println("  " + text);
    }
}
