/*
 * Play history grouped by create_time; each entry points to a course and an ml_id, and isPlaying
 * is a plain flag that starts false.
 */
package com.wt.gx.http.bean;

import java.util.ArrayList;
import java.util.List;

public class PlayRecordResp {
    public String create_time = "";
    public List<SonListDTO> son_list = new ArrayList<>();

    public static class SonListDTO {
        public int id;
        public int ml_id;
        public int course_id;
        public String icon = "";
        public String title = "";
        public String file_time = "";
        public boolean isPlaying;
    }
}
