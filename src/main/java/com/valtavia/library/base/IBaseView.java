package com.valtavia.library.base;

import android.content.Context;

/**
 * What presenters ask of their view (an activity or a fragment).
 */
public interface IBaseView {

    Context getContext();

    void hideLoading();
}
