/*
 * A course record with public fields and a few getters that return the fields themselves, so the
 * teacher list they hand out is the live one.
 */
package com.wt.gx.http.bean;

import com.wt.gx.pro.ProBean;

import java.util.ArrayList;

public class CourseResp extends ProBean {
    public int id;
    public int cid;
    public String title = "";
    /**
     * icon has no initializer, unlike the other strings, so it stays null until assigned.
     */
    public String icon;
    public String bref = "";
    public String price = "";
    public int study_num;
    public int img_type;
    public int is_buy;
    public int is_collect;
    public int collect_num;
    public String share_url = "";
    public String bg_icon = "";
    public String content = "";
    /**
     * Starts as an empty list, so getTeacher_info returns null only if the field is set to null.
     */
    public ArrayList<TeacherResp> teacher_info = new ArrayList<>();
    public String end_time = "";
    public int is_valid;

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public int getStudy_num() {
        return study_num;
    }

    public String getContent() {
        return content;
    }

    public ArrayList<TeacherResp> getTeacher_info() {
        return teacher_info;
    }
}
