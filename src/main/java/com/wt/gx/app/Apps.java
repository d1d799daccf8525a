/*
 * The Application subclass stores itself in a static field in onCreate and initialises SPUtils
 * with it; the static screen helpers read display metrics through that instance, so they work only
 * after onCreate has run. One ActivityManager list is shared through a static final field.
 */
package com.wt.gx.app;

import android.app.Activity;
import android.app.Application;

import com.valtavia.library.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class Apps extends Application {
    private static Apps mInstance;
    private static final ActivityManager mActivityManager = new ActivityManager();
    /** The current year's stem-branch name, as the home page last read it from the almanac. */
    public static String mTianGanDiZhiYear = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        SPUtils.INSTANCE.init(this);
    }

    public static ActivityManager getActivityManager() {
        return mActivityManager;
    }

    public static int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28 px.
        return (int) (dp * mInstance.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getPhoneWidth() {
        return mInstance.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getPhoneHeight() {
        return mInstance.getResources().getDisplayMetrics().heightPixels;
    }

    /** The open activities, in the order they were created. */
    public static class ActivityManager {
        private final List<Activity> mActivities = new ArrayList<>();

        public void addActivity(Activity activity) {
            mActivities.add(activity);
        }

        public void removeActivity(Activity activity) {
            mActivities.remove(activity);
        }
    }
}
