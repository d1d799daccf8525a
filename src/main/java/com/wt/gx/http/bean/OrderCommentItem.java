/*
 * Holds one order line's product data and the buyer's comment draft: setters fill the product
 * fields, addImgItem appends uploaded images, and getImgIds joins their ids into one string.
 */
package com.wt.gx.http.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One product line of an order being commented on (built locally, not parsed). */
public class OrderCommentItem implements Serializable {
    public int orderId;
    public int returnId;
    public int pId;
    public String pTitle = "";
    public String pImgUrl = "";
    public String pPrice = "";
    public int pCount;
    /**
     * commentType and commentRemark have no setters and are written through the public fields.
     */
    public int commentType;
    public String commentRemark = "";
    public List<ImgResp> imgList = new ArrayList<>();

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setReturnId(int returnId) {
        this.returnId = returnId;
    }

    public int getpId() {
        return pId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    public void setpTitle(String pTitle) {
        this.pTitle = pTitle;
    }

    public void setpImgUrl(String pImgUrl) {
        this.pImgUrl = pImgUrl;
    }

    public void setpPrice(String pPrice) {
        this.pPrice = pPrice;
    }

    public void setpCount(int pCount) {
        this.pCount = pCount;
    }

    public void addImgItem(ImgResp item) {
        imgList.add(item);
    }

    /** The uploaded images' ids, comma-joined, as the comment's imgarr. */
    public String getImgIds() {
        StringBuilder ids = new StringBuilder();
        for (ImgResp img : imgList) {
            // A comma goes before every id but the first: ids 12, 7, 30 give "12,7,30"; an empty
            // image list gives an empty string.
            if (ids.length() > 0) ids.append(',');
            ids.append(img.img_id);
        }
        return ids.toString();
    }
}
