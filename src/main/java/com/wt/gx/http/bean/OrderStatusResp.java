/*
 * A status code with three messages; the fields are public, so they can be read directly as well
 * as through the getters.
 */
package com.wt.gx.http.bean;

public class OrderStatusResp {
    public int status;
    public String msg = "";
    public String msg1 = "";
    public String msg2 = "";

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsg1() {
        return msg1;
    }

    public String getMsg2() {
        return msg2;
    }
}
