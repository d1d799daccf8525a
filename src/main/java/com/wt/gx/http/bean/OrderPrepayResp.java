/*
 * A serializable prepayment result: order id and number, user, amount, pay status and zfend_time
 * as a long; setters let code fill one field by field.
 */
package com.wt.gx.http.bean;

import java.io.Serializable;

public class OrderPrepayResp implements Serializable {
    public int order_id;
    public String order_number = "";
    public int uid;
    public double pay_price;
    /**
     * pay_status has no setter and is written through its public field.
     */
    public int pay_status;
    public long zfend_time;

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setPay_price(double pay_price) {
        this.pay_price = pay_price;
    }

    public void setZfend_time(long zfend_time) {
        this.zfend_time = zfend_time;
    }
}
