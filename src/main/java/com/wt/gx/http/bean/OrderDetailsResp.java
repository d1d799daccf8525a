/*
 * Full order details: amounts as doubles, status in OrderStatusResp, contact data, tracking
 * records as BrandResp items and product lines in son_list.
 */
package com.wt.gx.http.bean;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsResp {
    public int id;
    public int uid;
    public String order_number = "";
    public double pay_price;
    public double product_price;
    public double send_price;
    public double coupon_price;
    public String remark = "";
    /**
     * status_info has no initializer, so it is null until assigned.
     */
    public OrderStatusResp status_info;
    public int after_status;
    public long countdown_time;
    public String order_user = "";
    public String order_mobile = "";
    public String address = "";
    public String kefu_mobile = "";
    /**
     * The lists start empty and the getters return them directly, so callers share them and can
     * change them.
     */
    public List<BrandResp> order_recode = new ArrayList<>();
    public ArrayList<OrderProductInfo> son_list = new ArrayList<>();
    public ArrayList<ImgResp> imgarr = new ArrayList<>();

    public List<BrandResp> getOrder_recode() {
        return order_recode;
    }

    public ArrayList<OrderProductInfo> getSon_list() {
        return son_list;
    }

    public ArrayList<ImgResp> getImgarr() {
        return imgarr;
    }
}
