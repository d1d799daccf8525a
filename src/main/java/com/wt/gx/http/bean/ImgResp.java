/*
 * An image reference with URL and numeric id; it is Serializable, which OrderCommentItem's image
 * list needs when that item is serialized.
 */
package com.wt.gx.http.bean;

import java.io.Serializable;

public class ImgResp implements Serializable {
    public String imgurl = "";
    public int img_id;

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setImg_id(int img_id) {
        this.img_id = img_id;
    }
}
