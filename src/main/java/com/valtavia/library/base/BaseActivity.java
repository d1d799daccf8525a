/*
 * Each screen subclass supplies a layout id and three init hooks. onCreate registers the activity
 * in the shared static list, makes the status bar transparent, loads the base frame, pads its
 * toolbar and inflates the subclass layout into the content slot, and only then calls the hooks.
 * The toolbar setters act on views looked up in onCreate, so they work only after it. Back from
 * the key or the toolbar arrow passes through onBackAction, which applies the intercept and
 * double-press flags. The static list lets any screen finish others by class.
 */
package com.valtavia.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valtavia.library.R;
import com.valtavia.library.utils.toast.ToastManager;
import com.valtavia.library.weight.loading.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: puts the screen's layout into the frame (toolbar, content, floating
 * player views) and runs initView, initListener and initData before onCreate returns.
 */
public abstract class BaseActivity extends AppCompatActivity implements IBaseView {

    /**
     * Every created activity that is not yet destroyed, oldest first.
     */
    public static List<Activity> mActivitys = new ArrayList<>();

    /**
     * Set to this activity in onCreate; it is the same object getContext returns.
     */
    protected Context mContext;
    public TextView toolbarRightText;
    private View toolbarLayout;
    private TextView toolbarTitle;
    private ImageView toolbarRightImg;
    private boolean isInterceptBack;
    private boolean isBackExit;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so with isBackExit
     * on the first press always shows the toast.
     */
    private long mExitTime;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void initData();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Paired with the remove in onDestroy, so the list holds the created, not yet destroyed
        // activities.
        mActivitys.add(this);
        // A transparent bar lets the toolbar's own background show behind the status icons.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        showLightMode();
        setContentView(R.layout.base_frame);
        toolbarLayout = findViewById(R.id.base_toolbar);
        // The frame is laid out under the status bar (the LAYOUT_FULLSCREEN flag from
        // showLightMode), so the toolbar is padded down by the bar's height. When
        // getStatusBarHeight returns 0, no padding is added.
        toolbarLayout.setPadding(0, getStatusBarHeight(), 0, 0);
        toolbarTitle = findViewById(R.id.base_toolbar_title);
        toolbarRightImg = findViewById(R.id.base_toolbar_right_img);
        toolbarRightText = findViewById(R.id.base_toolbar_right_text);
        // The arrow shares onBackAction with the back key, so the intercept and double-press flags
        // apply to both.
        findViewById(R.id.base_toolbar_back).setOnClickListener(v -> onBackAction());
        // Because a parent is given, inflate attaches the subclass layout directly to
        // base_content.
        getLayoutInflater().inflate(getLayoutId(), (ViewGroup) findViewById(R.id.base_content));
        // The hooks run in this order once every frame view exists, so initListener can use views
        // found in initView, and initData can rely on listeners already being set.
        initView();
        initListener();
        initData();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // toolbarTitle is null until onCreate looks it up, so a call before that only sets the
        // activity title.
        if (toolbarTitle != null) toolbarTitle.setText(title);
    }

    public void hideToolbar() {
        toolbarLayout.setVisibility(View.GONE);
    }

    public void showRightLabel(int drawableRes) {
        toolbarRightImg.setImageResource(drawableRes);
        toolbarRightImg.setVisibility(View.VISIBLE);
    }

    public void setRightTextView(String text) {
        toolbarRightText.setText(text);
        toolbarRightText.setVisibility(View.VISIBLE);
    }

    public void setRightTextColor(int color) {
        toolbarRightText.setTextColor(color);
    }

    public void hideRightView() {
        toolbarRightText.setVisibility(View.GONE);
    }

    public void showRightView() {
        toolbarRightText.setVisibility(View.VISIBLE);
    }

    public void showLoading(String msg) {
        showLoading(msg, true, true);
    }

    public void showLoading(String msg, boolean touchOutside, boolean cancelable) {
        LoadingDialog.show(this, msg, touchOutside, cancelable);
    }

    public void hideLoading() {
        LoadingDialog.dismiss(this);
    }

    public void showToast(String msg) {
        ToastManager.showShortText(this, msg);
    }

    public void onIntent(Class<?> cls) {
        onIntent(cls, null);
    }

    public void onIntent(Class<?> cls, @Nullable Bundle bundle) {
        Intent intent = new Intent(this, cls);
        // A null bundle starts the screen with no extras.
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
    }

    public void onIntentForResult(Class<?> cls, @Nullable Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) intent.putExtras(bundle);
        // requestCode comes back to this activity's onActivityResult together with the result.
        startActivityForResult(intent, requestCode);
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status bar height dimension by name at run time. id is 0 when
        // the resource is missing, which yields 0 pixels.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public void onHideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the view's window token is passed, so any view attached to this window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Dark status bar: light icons, for screens whose top is dark.
     */
    public void showDarkMode() {
        // Drops LIGHT_STATUS_BAR but keeps both layout flags, so switching modes does not move the
        // content.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Light status bar: dark icons, for screens whose top is light (the default).
     */
    public void showLightMode() {
        // setSystemUiVisibility replaces all flags at once, which is why both modes repeat the two
        // layout flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * With true, a second back within two seconds is needed to leave.
     */
    public void setBackExit(boolean backExit) {
        isBackExit = backExit;
    }

    /**
     * With true, back (key or toolbar) no longer closes the screen; the screen handles it.
     */
    public void isInterceptBack(boolean intercept) {
        isInterceptBack = intercept;
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    protected void onBackAction() {
        // With intercept on, back stops here and nothing closes.
        if (isInterceptBack) return;
        // Example: a first press at time t shows the toast and stores t. A press at t+1500 ms
        // fails the > 2000 test and exits. A press at t+2500 ms shows the toast again and restarts
        // the window.
        if (isBackExit && System.currentTimeMillis() - mExitTime > 2000) {
            mExitTime = System.currentTimeMillis();
            showToast(getString(R.string.library_back_exit));
            return;
        }
        // Reached when neither flag holds the press back, or on the second press inside the
        // window.
        super.onBackPressed();
    }

    public void closeActivity(Class<?> cls) {
        // Iterates a copy so entries removed from the static list during the loop cannot break the
        // iteration.
        for (Activity activity : new ArrayList<>(mActivitys)) {
            // The test is an exact class match. Subclasses of cls stay open, and every open
            // instance of cls is finished.
            if (activity.getClass() == cls) activity.finish();
        }
    }

    public void closeAllActivity() {
        // The calling activity is finished too.
        for (Activity activity : new ArrayList<>(mActivitys)) activity.finish();
    }

    public void closeAllActivity(Class<?> except) {
        for (Activity activity : new ArrayList<>(mActivitys)) {
            // The test is an exact class match, so subclasses of except are finished. With except
            // null, every activity is finished.
            if (activity.getClass() != except) activity.finish();
        }
    }

    public void addContainerFragment(int containerId, Fragment fragment) {
        // commit is asynchronous, so the fragment is not yet attached when this returns.
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    public void replaceContainerFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called with this activity, the same argument showLoading passed.
        LoadingDialog.dismiss(this);
        // Without this removal, the static list would keep the destroyed activity reachable.
        mActivitys.remove(this);
    }
}
