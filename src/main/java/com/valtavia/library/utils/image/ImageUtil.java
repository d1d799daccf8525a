package com.valtavia.library.utils.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads image URLs into ImageViews with Glide.
 */
public class ImageUtil {

    private static final ImageUtil INSTANCE = new ImageUtil();

    public static ImageUtil getInstance() {
        return INSTANCE;
    }

    public void loadImage(Context context, ImageView imageView, String url) {
        if (context == null || imageView == null) return;
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Cropped to a circle; placeholder is a drawable id, 0 for none.
     */
    public void loadCircleImage(Context context, ImageView imageView, String url, int placeholder) {
        if (context == null || imageView == null) return;
        Glide.with(context).load(url).placeholder(placeholder).circleCrop().into(imageView);
    }
}
