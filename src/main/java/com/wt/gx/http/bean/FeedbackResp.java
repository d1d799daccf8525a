/*
 * A feedback entry whose fields start as empty strings, zero and an empty list; with private
 * fields and no setters, outside code can change them only by reflection, as field-based JSON
 * parsers do.
 */
package com.wt.gx.http.bean;

import java.util.ArrayList;
import java.util.List;

public class FeedbackResp {
    private String type_title = "";
    private String create_time = "";
    private String content = "";
    private int check_status;
    private String check_title = "";
    private String check_reason = "";
    private List<ImgResp> imgarr = new ArrayList<>();

    public String getType_title() {
        return type_title;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getContent() {
        return content;
    }

    public int getCheck_status() {
        return check_status;
    }

    public String getCheck_title() {
        return check_title;
    }

    public String getCheck_reason() {
        return check_reason;
    }

    /**
     * Returns the list itself, so a caller that modifies it changes this entry.
     */
    public List<ImgResp> getImgarr() {
        return imgarr;
    }
}
