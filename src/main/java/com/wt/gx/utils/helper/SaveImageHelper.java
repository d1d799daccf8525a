/*
 * Downloads the URL on a new background thread with a fresh OkHttpClient, decodes the bytes to a
 * Bitmap and inserts it into the MediaStore images, then posts a short toast to the main thread
 * saying whether it worked.
 */
package com.wt.gx.utils.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads an image and saves it into the device's pictures. */
public class SaveImageHelper {
    private final Context mContext;

    public SaveImageHelper(Context context) {
        mContext = context;
    }

    public void savePic(String url) {
        new Thread(() -> {
            String saved = null;
            // try-with-resources closes the response even when reading or decoding fails.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                byte[] bytes = response.body().bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for bytes that are not an image, which ends in the
                // failure toast.
                if (bitmap != null) {
                    saved = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap,
                            "IMG_" + System.currentTimeMillis(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // insertImage returns the new entry's URI string, or null when the insert fails.
            String msg = saved != null ? "保存成功" : "保存失败";
            // A toast is shown from the main looper, so the message is posted there from the
            // worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show());
        }).start();
    }
}
