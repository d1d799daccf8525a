/*
 * Holds the backend base address, the full URL of each endpoint the app calls, and a helper that
 * turns a string map into a JSON request body. The base address is settled once, when the
 * companion object is first touched. The system property gx.server wins if set. Otherwise isDebug
 * picks the test or the production host. Each endpoint constant is that base followed by a
 * controller/action path. getRequestBody stands apart from the URLs and only builds the body.
 */
package com.wt.gx.http

import com.valtavia.library.utils.log.HHLog
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Everything lives in the companion object, so the URLs and the helper are used as static members
 * with no instance needed.
 */
class HttpUrls {
    companion object {
        /**
         * Only consulted when gx.server is unset; with the property present, flipping this has no
         * effect on IP or any endpoint URL.
         */
        val isDebug = true
        /** The system property gx.server, where it is set, points the app at another backend. */
        val IP = System.getProperty("gx.server") ?: if (isDebug) {
            "https://test.shopapp.example/app"
        } else {
            "https://www.shopapp.example/app"
        }
        /**
         * Fixed production host with no /app suffix; unlike IP it ignores both gx.server and
         * isDebug, so debug builds still resolve files against production.
         */
        val FILE_IP = "https://www.shopapp.example"

        /**
         * Every constant from here down interpolates IP at initialization, so changing gx.server
         * after this class has loaded leaves all of them pointing at the old host. For example,
         * with gx.server unset and isDebug true this becomes the test host plus
         * /Appindex/check_version.
         */
        val VERSION_URL = "$IP/Appindex/check_version"
        val UPLOAD_IMG_URL = "$IP/Upload/upload"
        val UPLOAD_FILE_URL = "$IP/Upload/upload_file"
        val COLLECT_URL = "$IP/Collect/collect"
        val COMMENT_LIST_URL = "$IP/Comment/comment_list"
        val COMMENT_ADD_URL = "$IP/Comment/add_reply"
        val FABULOUS_ADD_URL = "$IP/Follow/set_follow"
        val AUTH_INFO_URL = "$IP/Account/auth_info"
        val CODE_URL = "$IP/Account/yzm"
        val LOGIN_CODE_URL = "$IP/Account/yzm_login"
        val LOGIN_PWD_URL = "$IP/Account/login"
        val LOGIN_OTHER_URL = "$IP/Account/three_login"
        val USER_BANG_MOBILE_URL = "$IP/Account/bang_mobile"
        val USER_FORGET_PWD_URL = "$IP/Account/forgetPass"
        val USER_VERIFY_CODE_URL = "$IP/Account/verify_yzm"
        val HOME_URL = "$IP/Appindex/index"
        val START_PAGE_URL = "$IP/Account/start_page"
        val SEARCH_HOT_URL = "$IP/Appindex/hot_search"
        val DREAM_UNLOCK_URL = "$IP/Appindex/zhou_dream"
        val ZODIAC_INFO_URL = "$IP/Appindex/zodiac"
        val CONSTELLATION_LIST_URL = "$IP/Appindex/astro_list"
        val CONSTELLATION_INFO_URL = "$IP/Appindex/get_horoscope"
        val EIGHT_TRAY_URL = "$IP/Appindex/eight_tray"
        val EIGHT_TRAY_RECORD_URL = "$IP/Appindex/history_tray"
        val EIGHT_TRAY_RECORD_DEL_URL = "$IP/Appindex/history_tray_del"
        val COURSE_LIST_URL = "$IP/Course/course_list"
        val COURSE_DETAILS_URL = "$IP/Course/course_details"
        val COURSE_CATALOG_LIST_URL = "$IP/Course/course_catalog"
        val COURSE_CATALOG_DETAILS_URL = "$IP/Course/catalog_details"
        val COURSE_ORDER_INFO_URL = "$IP/Course/order_info"
        val COURSE_ORDER_SUBMIT_URL = "$IP/Course/join_course"
        val COURSE_ORDER_PAY_URL = "$IP/Pay/course_pay"
        val COURSE_ADD_PLAY_RECORD_URL = "$IP/Course/add_play_log"
        val COURSE_DEL_PLAY_RECORD_URL = "$IP/Appindex/close_play"
        val TEACHER_LIST_URL = "$IP/Teacher/teacher_list"
        val TEACHER_DETAILS_URL = "$IP/Teacher/teacher_details"
        val TEACHER_SUBMIT_ORDER_URL = "$IP/Teacher/teacher_order"
        val TEACHER_ORDER_PAY_URL = "$IP/Pay/teacher_pay"
        val TEACHER_REFUND_APPLY_URL = "$IP/Teacher/apply_refund"
        val TEACHER_REFUND_DETAILS_URL = "$IP/Teacher/refund_details"
        val TEACHER_REFUND_CANCEL_URL = "$IP/Teacher/cancel_refund"
        val INFORMATION_BRAND_LIST_URL = "$IP/Article/article_type"
        val INFORMATION_LIST_URL = "$IP/Article/article_list"
        val INFORMATION_DETAILS_URL = "$IP/Article/article_details"
        val SHOP_HOME_URL = "$IP/Product/shop_home"
        val SHOP_LIST_URL = "$IP/Product/product_list"
        val SHOP_DETAILS_URL = "$IP/Product/product_details"
        val USER_INFO_URL = "$IP/Member/index"
        val USER_INFO_EDIT_URL = "$IP/Member/edit_user"
        val USER_RESET_PHONE_URL = "$IP/Member/edit_mobile"
        val USER_BIND_PLATFORM_URL = "$IP/Member/three_bang"
        val USER_FEEDBACK_URL = "$IP/Member/fankui_add"
        val USER_FEEDBACK_TYPE_URL = "$IP/Member/fankui_type"
        val USER_FEEDBACK_LIST_URL = "$IP/Member/fankui_list"
        val USER_COURSE_LIST_URL = "$IP/Member/my_course"
        val USER_COURSE_ORDER_LIST_URL = "$IP/Member/course_order"
        val USER_COLLECT_URL = "$IP/Member/my_collect"
        val USER_FOOTMARK_URL = "$IP/Member/my_footprint"
        val USER_FOOTMARK_DEL_URL = "$IP/Member/del_footprint"
        val USER_SUBSCRIBE_URL = "$IP/Member/my_reserve"
        val USER_CONSUME_RECORD_URL = "$IP/Member/flowater_list"
        val USER_SHARE_URL = "$IP/Member/my_share"
        val USER_INVITE_LIST_URL = "$IP/Member/my_invite"
        val USER_MEMBER_INFO_URL = "$IP/Member/my_member"
        val USER_MEMBER_OPEN_LIST_URL = "$IP/Member/open_list"
        val USER_MEMBER_OPEN_INFO_URL = "$IP/Member/open_vipinfo"
        val USER_MEMBER_SUBMIT_ORDER_URL = "$IP/Member/member_order"
        val USER_MEMBER_ORDER_PAY_URL = "$IP/Pay/vip_pay"
        val COUPON_MINE_URL = "$IP/Coupon/my_coupon"
        val COUPON_LIST_URL = "$IP/Coupon/coupon_list"
        val COUPON_RECEIVE_URL = "$IP/Coupon/get_coupon"
        val ZONE_LIST_URL = "$IP/Address/all_zone_list"
        val ADDRESS_CITY_LIST_URL = "$IP/Address/all_city"
        val ADDRESS_LIST_URL = "$IP/Address/lists"
        val ADDRESS_ADD_URL = "$IP/Address/add_address"
        val ADDRESS_DEL_URL = "$IP/Address/delete_address"
        val CAR_ADD_URL = "$IP/Car/add_car"
        val CAR_LIST_URL = "$IP/Car/car_list"
        val CAR_DEL_URL = "$IP/Car/delete_car"
        val CAR_ADD_COLLECT_URL = "$IP/Car/move_collect"
        val ORDER_INFO_URL = "$IP/Order/order_info"
        val ORDER_ADD_URL = "$IP/Order/add_order"
        val ORDER_SEND_PRICE_URL = "$IP/Order/get_send_price"
        val ORDER_PAY_URL = "$IP/Pay/Pay"
        val ORDER_LIST_URL = "$IP/Myorder/order_list"
        val ORDER_DETAILS_URL = "$IP/Myorder/orderDetails"
        val ORDER_CANCEL_URL = "$IP/Myorder/cancel_order"
        val ORDER_DELETE_URL = "$IP/Myorder/delorder"
        val ORDER_ACCEPT_URL = "$IP/Myorder/sure_accept"
        val ORDER_LOGISTICS_URL = "$IP/Myorder/logistics_details"
        val ORDER_REFUND_LIST_URL = "$IP/Myorder/refund_list"
        val ORDER_REFUND_COURIER_URL = "$IP/Buyafter/logistics_company"
        val ORDER_REFUND_DETAILS_URL = "$IP/Buyafter/refund_details"
        val ORDER_REFUND_APPLY_URL = "$IP/Buyafter/add_apply"
        val ORDER_REFUND_WHY_URL = "$IP/Buyafter/apply_reason"
        val ORDER_REFUND_CANCEL_URL = "$IP/Buyafter/return_refund"
        val ORDER_REFUND_COURIER_SUBMIT_URL = "$IP/Buyafter/add_kuaidi"
        val ORDER_REFUND_GET_PRICE_URL = "$IP/Buyafter/buyafter_price"
        val ORDER_COMMENT_ADD_URL = "$IP/Myorder/product_comment"
        val ORDER_COMMENT_LIST_URL = "$IP/Myorder/check_comment"
        /**
         * The controller segment here is lowercase while the others are capitalized; the string is
         * sent exactly as written.
         */
        val ORDER_COMMENT_DEL_URL = "$IP/comment/delmy_comment"
        val MESSAGE_LIST_URL = "$IP/Message/msg_index"
        val MESSAGE_DETAILS_URL = "$IP/Message/push_details"
        val PLAY_LIST_URL = "$IP/Appindex/play_list"

        /**
         * Accepts a null map and returns an empty JSON object body in that case. Otherwise each
         * entry becomes one top-level JSON field.
         */
        fun getRequestBody(map: Map<String, String>?): RequestBody {
            val json = JSONObject()
            // The null case returns before the log call below, so an empty body is never logged.
            if(map == null){
                return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
            }
            for (key in map.keys) {
                try {
                    // Values go in as strings, so numeric-looking input stays quoted. For example,
                    // mapOf("mobile" to "123", "page" to "1") yields {"mobile":"123","page":"1"},
                    // not "page":1. A later put with the same key would replace an earlier one,
                    // though a Map cannot hold duplicate keys.
                    json.put(key, map[key])
                } catch (e: JSONException) {
                    // A failing entry is only printed and then skipped. The loop continues and the
                    // request is still built from the remaining fields, so the caller is never
                    // told a field was dropped.
                    e.printStackTrace()
                }
            }
            // Logs the complete body, every field value included, on each non-null call.
            HHLog.e("jsonBody>>>>>>>>>>>>>>>>$json")
            // Both return paths use the same JSON media type with UTF-8, so the server sees a
            // consistent Content-Type whether or not a map was supplied.
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        }
    }
}
