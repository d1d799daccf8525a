/*
 * A product page: price both as a string and as show_price, specs in spec_list, images, coupons,
 * comments and a collect flag; lists start empty.
 */
package com.wt.gx.http.bean;

import java.util.ArrayList;
import java.util.List;

public class ShopResp {
    public int id;
    public String title = "";
    public String price = "";
    public String icon = "";
    /**
     * stock is a long, like SkuResp.stock.
     */
    public long stock;
    public List<SkuResp> spec_list = new ArrayList<>();
    public String no_area = "";
    public int car_num;
    public ArrayList<ImgResp> imgarr = new ArrayList<>();
    public double show_price;
    public List<CouponInfo> coupon_list = new ArrayList<>();
    public String content = "";
    public int comment_num;
    public List<CommentResp> comment_list = new ArrayList<>();
    public int is_collect;
    public String share_url = "";

    public int getId() {
        return id;
    }
}
