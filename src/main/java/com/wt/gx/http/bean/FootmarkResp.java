/*
 * Browsing history grouped by create_time: each group holds SonListDTO entries whose info carries
 * the display fields.
 */
package com.wt.gx.http.bean;

import com.wt.gx.pro.ProBean;

import java.util.ArrayList;
import java.util.List;

public class FootmarkResp {
    public String create_time = "";
    public List<SonListDTO> son_list = new ArrayList<>();

    public static class SonListDTO extends ProBean {
        public int id;
        public int return_id;
        /**
         * info has no initializer, so it is null until set.
         */
        public InfoDTO info;

        public static class InfoDTO {
            public String icon = "";
            public String title = "";
            public String bref = "";
            public String price = "";
            public int study_num;
        }
    }
}
