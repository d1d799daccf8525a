// Stand-in for OkGo's com.lzy.okgo.request.PostRequest: one POST sent with OkHttp 3 off the main
// thread; onSuccess (HTTP 2xx) or onError, then onFinish, are called on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private Object tag;
    private RequestBody requestBody;
    private HttpParams params = new HttpParams();
    private boolean isMultipart;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest<T> upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public PostRequest<T> params(HttpParams params) {
        this.params = params;
        return this;
    }

    public PostRequest<T> isMultipart(boolean isMultipart) {
        this.isMultipart = isMultipart;
        return this;
    }

    /**
     * Only onSuccess or onError, then onFinish, reach the callback. The library's request also
     * calls onStart on the main thread before the request is sent.
     */
    public void execute(final Callback<T> callback) {
        Request request = new Request.Builder().url(url).tag(tag).post(buildBody()).build();
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, callback, new Response<>(null, -1, String.valueOf(e)), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try (okhttp3.Response r = response) {
                    if (!r.isSuccessful()) {
                        deliver(call, callback, new Response<>(null, r.code(), r.message()), false);
                    } else {
                        deliver(call, callback, new Response<>(callback.convertResponse(r), r.code(), r.message()), true);
                    }
                } catch (Throwable e) {
                    deliver(call, callback, new Response<>(null, response.code(), String.valueOf(e)), false);
                }
            }
        });
    }

    private void deliver(Call call, Callback<T> callback, Response<T> response, boolean success) {
        MAIN.post(() -> {
            if (call.isCanceled()) return;
            if (success) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
            callback.onFinish();
        });
    }

    private RequestBody buildBody() {
        if (requestBody != null) return requestBody;
        if (!isMultipart && params.fileParamsMap.isEmpty()) return new FormBody.Builder().build();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, List<File>> entry : params.fileParamsMap.entrySet()) {
            for (File file : entry.getValue()) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
                builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(mediaType, file));
            }
        }
        return builder.build();
    }
}
