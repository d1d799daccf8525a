/*
 * Subclasses give a layout id and four hooks. onCreateView wraps that layout in a frame whose
 * toolbar is padded by the status bar height. onViewCreated then runs initView, initListener and
 * initData, and finally processLogic with the saved state. onAttach keeps the host activity, which
 * backs the dialog, toast and navigation helpers and the toolbar arrow. onVisibleToUser is reached
 * from three callbacks, each firing only when the remaining conditions already hold.
 */
package com.valtavia.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valtavia.library.R;
import com.valtavia.library.utils.toast.ToastManager;
import com.valtavia.library.weight.loading.LoadingDialog;

/**
 * Base of every fragment: its layout sits under its own toolbar (hidden until setTitle or
 * setToolBarVisible(true)); initView, initListener, initData and processLogic run once the view
 * exists; onVisibleToUser runs each time the fragment becomes visible (resumed while shown, un-hidden,
 * or its pager page selected).
 */
public abstract class BaseFragment extends Fragment implements IBaseView {

    protected Activity mActivity;
    public TextView toolbarRightText;
    private View toolbarLayout;
    private TextView toolbarTitle;

    protected abstract int getRootLayoutResID();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void initData();

    protected abstract void processLogic(@Nullable Bundle savedInstanceState);

    public void onVisibleToUser() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context given here is the host; this cast fails if the host is not an Activity. The
        // helpers below depend on it, so they work only after attach.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.library_fragment_frame, container, false);
        toolbarLayout = root.findViewById(R.id.base_toolbar);
        // Pads the toolbar by the status bar height, as BaseActivity does for its own toolbar.
        toolbarLayout.setPadding(0, getStatusBarHeight(), 0, 0);
        toolbarTitle = root.findViewById(R.id.base_toolbar_title);
        toolbarRightText = root.findViewById(R.id.base_toolbar_right_text);
        // Hands back to the host; with a BaseActivity host, this goes through its onBackAction
        // rules.
        root.findViewById(R.id.base_toolbar_back).setOnClickListener(v -> mActivity.onBackPressed());
        inflater.inflate(getRootLayoutResID(), (ViewGroup) root.findViewById(R.id.base_content));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already returned the whole frame, so every view exists here. Only
        // processLogic receives the saved state.
        initView();
        initListener();
        initData();
        processLogic(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getUserVisibleHint stays true unless a pager clears it, so a plain shown fragment fires
        // on every resume, while a hidden fragment or an unselected page does not.
        if (getUserVisibleHint() && !isHidden()) onVisibleToUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Un-hiding before resume is left to onResume, which then makes the call instead.
        if (!hidden && isResumed()) onVisibleToUser();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may set the hint before the fragment is resumed. In that case isResumed is false
        // and onResume makes the call later.
        if (isVisibleToUser && isResumed()) onVisibleToUser();
    }

    public void hideToolbar() {
        toolbarLayout.setVisibility(View.GONE);
    }

    public void setToolBarVisible(boolean visible) {
        toolbarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        toolbarTitle.setText(title);
        toolbarLayout.setVisibility(View.VISIBLE);
    }

    public void setRightTextView(String text) {
        toolbarRightText.setText(text);
        toolbarRightText.setVisibility(View.VISIBLE);
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform dimension is not found.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public void showLoading(String msg) {
        showLoading(msg, true, true);
    }

    public void showLoading(String msg, boolean touchOutside, boolean cancelable) {
        LoadingDialog.show(mActivity, msg, touchOutside, cancelable);
    }

    public void hideLoading() {
        // Passes the same host activity that showLoading used.
        LoadingDialog.dismiss(mActivity);
    }

    public void showToast(String msg) {
        ToastManager.showShortText(mActivity, msg);
    }

    public void onIntent(Class<?> cls) {
        onIntent(cls, null);
    }

    public void onIntent(Class<?> cls, @Nullable Bundle bundle) {
        Intent intent = new Intent(mActivity, cls);
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Started from the fragment, so the fragment's onActivityResult gets the result.
     */
    public void onIntentForResult(Class<?> cls, @Nullable Bundle bundle, int requestCode) {
        Intent intent = new Intent(mActivity, cls);
        if (bundle != null) intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Works only with a BaseActivity host (the cast throws otherwise). It uses the activity's
     * fragment manager, not this fragment's child manager.
     */
    public void replaceContainerFragment(int containerId, Fragment fragment) {
        ((BaseActivity) mActivity).replaceContainerFragment(containerId, fragment);
    }
}
