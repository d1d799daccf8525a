/*
 * One tracking step: a time string and its text in context.
 */
package com.wt.gx.http.bean;

public class LogisticsResp {
    public String time = "";
    public String context = "";

    public String getContext() {
        return context;
    }
}
