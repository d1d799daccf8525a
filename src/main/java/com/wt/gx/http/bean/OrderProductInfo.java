/*
 * One product line of an order: ids, quantity, paid amount, comment and after-sale codes, plus two
 * nested parts, the InfoJson product snapshot and the BuyafterInfo, both created empty so they
 * start non-null. Only InfoJson implements Serializable; the outer class and BuyafterInfo do not.
 * Getters return the fields as they are.
 */
package com.wt.gx.http.bean;

import java.io.Serializable;

public class OrderProductInfo {
    public int id;
    public int order_id;
    public int product_id;
    public int num;
    public double pay_price;
    public int is_comment;
    public int buyafter_id;
    /**
     * after_status exists both here and in buyafter_info; they are separate fields and nothing
     * here keeps them in step.
     */
    public int after_status;
    public InfoJson info_json = new InfoJson();
    public BuyafterInfo buyafter_info = new BuyafterInfo();

    public int getId() {
        return id;
    }

    public int getOrder_id() {
        return order_id;
    }

    public int getProduct_id() {
        return product_id;
    }

    public int getNum() {
        return num;
    }

    public double getPay_price() {
        return pay_price;
    }

    public int getIs_comment() {
        return is_comment;
    }

    public int getBuyafter_id() {
        return buyafter_id;
    }

    public int getAfter_status() {
        return after_status;
    }

    public InfoJson getInfo_json() {
        return info_json;
    }

    /** The product snapshot of an order line (also in refund and comment rows). */
    public static class InfoJson implements Serializable {
        public int id;
        public String title = "";
        public String icon = "";
        public String price = "";
        public String num = "";
        public String spec_icon = "";
        public String spec_title = "";

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public String getPrice() {
            return price;
        }
    }

    public static class BuyafterInfo {
        public int after_status;
        public String msg2 = "";
    }
}
