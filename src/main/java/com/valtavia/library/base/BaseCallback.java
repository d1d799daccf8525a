package com.valtavia.library.base;

import com.lzy.okgo.callback.StringCallback;

/**
 * String callback of every request; onSuccess, onError and onFinish arrive on the main thread.
 */
public abstract class BaseCallback extends StringCallback {
}
