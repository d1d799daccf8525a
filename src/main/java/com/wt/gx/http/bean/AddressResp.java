/*
 * A serializable address record with public fields; its string fields start as empty strings
 * rather than null.
 */
package com.wt.gx.http.bean;

import java.io.Serializable;

public class AddressResp implements Serializable {
    public int id;
    public int uid;
    public int province_id;
    public int city_id;
    public int county_id;
    public String pro_zone = "";
    public String address = "";
    public String username = "";
    public String mobile = "";
    public int is_default;
    public String create_time = "";
    public String update_time = "";
    public int status;
    public String xx_address = "";
    /**
     * isSelect sits beside the response fields and is not transient, so it is serialized along
     * with them.
     */
    public boolean isSelect;

    public String getUsername() {
        return username;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isSelect() {
        return isSelect;
    }
}
