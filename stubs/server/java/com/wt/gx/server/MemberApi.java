// Stand-in for the app's server: the user centre (Member/*: profile, courses, collects, footprints,
// bookings, consume records, share, VIP, feedback), course/booking/VIP refunds (Teacher/*_refund),
// coupons, addresses and regions, messages and uploads.
package com.wt.gx.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.wt.gx.server.Store.D;
import static com.wt.gx.server.Store.I;
import static com.wt.gx.server.Store.S;
import static com.wt.gx.server.Store.money;
import static com.wt.gx.server.Store.o;

class MemberApi {
    static final String[] REFUND_TABLES = {"", "bookings", "course_orders", "vip_orders"};

    static void register(Map<String, Store.Api> m) {
        m.put("Member/index", r -> {
            JsonObject data = o("userinfo", userInfo(r, r.user()), "kefu_mobile", r.s.seed.get("kefu_mobile").getAsString(), "cancel_user", r.s.seed.get("cancel_user").getAsInt(),
                    "kefu_ewm", r.img(r.s.seed.get("kefu_ewm").getAsString()), "share_url", r.link("share/" + S(r.user(), "codeid")));
            String[] counts = {"", "dzf_count", "dfh_count", "dsh_count", "dpj_count"};
            for (int status = 1; status < counts.length; status++) {
                int st = status;
                data.addProperty(counts[st], ShopApi.orders(r.s, r.uid()).filter(o -> I(o, "status") == st).count());
            }
            data.addProperty("shsp_count", r.s.mine("buyafters", r.uid()).filter(b -> I(b, "status") != -2 && I(b, "status") != 3 && I(b, "status") != 5).count());
            return data;
        });
        m.put("Member/edit_user", r -> {
            JsonObject u = r.user();
            boolean any = false;
            if (r.has("head_icon")) {
                if (!r.s.uploads.containsKey(r.str("head_icon"))) throw new Store.Fail(201, "头像图片不存在，请重新上传");
                u.addProperty("head_icon", r.str("head_icon"));
                any = true;
            }
            if (r.has("username")) {
                if (r.str("username").length() > 16) throw new Store.Fail(201, "昵称不能超过16个字");
                u.addProperty("username", r.str("username"));
                any = true;
            }
            if (r.has("sex")) {
                if (!r.str("sex").matches("[12]")) throw new Store.Fail(201, "性别有误");
                u.addProperty("sex", r.num("sex"));
                any = true;
            }
            if (r.has("birthday")) {
                AlmanacApi.date(r.str("birthday"), "yyyy-MM-dd");
                if (r.str("birthday").compareTo(Store.now()) > 0) throw new Store.Fail(201, "生日不能晚于今天");
                u.addProperty("birthday", r.str("birthday"));
                any = true;
            }
            if (r.has("province_id")) {
                String area = r.s.regionText(r.num("province_id"), r.num("city_id"), r.num("county_id"));
                if (area == null) throw new Store.Fail(201, "地区选择有误");
                for (String k : new String[]{"province_id", "city_id", "county_id"}) u.addProperty(k, r.num(k));
                u.addProperty("area", area);
                any = true;
            }
            if (!any) throw new Store.Fail(201, "没有要修改的资料");
            r.msg = "修改成功";
            return null;
        });
        m.put("Member/edit_mobile", r -> {
            JsonObject u = r.user();
            String mobile = AccountApi.mobile(r, "new_mobile");
            if (r.s.userBy("mobile", mobile) != null) throw new Store.Fail(201, "该手机号已被使用");
            r.s.checkCode(mobile, r.str("yzm"));
            u.addProperty("mobile", mobile);
            r.msg = "手机号修改成功";
            return null;
        });
        m.put("Member/three_bang", r -> {
            JsonObject u = r.user();
            String key = AccountApi.openidKey(r.num("dx_type"));
            if (r.num("type") == 1) {
                if (S(u, key).isEmpty()) throw new Store.Fail(201, "尚未绑定");
                u.addProperty(key, "");
                r.msg = "解绑成功";
            } else {
                String openid = r.need(key, "缺少第三方账号信息");
                JsonObject other = r.s.userBy(key, openid);
                if (other != null && other != u) throw new Store.Fail(201, "该账号已绑定其他用户");
                u.addProperty(key, openid);
                r.msg = "绑定成功";
            }
            return null;
        });
        m.put("Member/fankui_type", r -> r.s.list("feedback_types"));
        m.put("Member/fankui_add", r -> {
            int uid = r.uid();
            JsonObject type = r.s.byId("feedback_types", r.id("type_id", "请选择反馈类型"));
            if (type == null) throw new Store.Fail(201, "请选择反馈类型");
            r.s.t("feedback").add(o("id", r.s.next(), "uid", uid, "type_id", I(type, "id"), "type_title", S(type, "title"),
                    "content", r.need("content", "请输入反馈内容"), "imgarr", r.str("imgarr"), "mobile", r.str("mobile"), "check_status", 1,
                    "check_title", "待处理", "check_reason", "", "create_time", Store.now()));
            r.msg = "提交成功，感谢您的反馈";
            return null;
        });
        m.put("Member/fankui_list", r -> r.page(Store.newestFirst(r.s.mine("feedback", r.uid())).stream().map(f -> o("id", I(f, "id"),
                "type_title", S(f, "type_title"), "create_time", S(f, "create_time"), "content", S(f, "content"), "check_status", I(f, "check_status"),
                "check_title", S(f, "check_title"), "check_reason", S(f, "check_reason"), "imgarr", r.imgs(S(f, "imgarr")))).collect(Collectors.toList())));
        m.put("Member/my_course", r -> {
            int uid = r.uid();
            Map<Integer, JsonObject> latest = new LinkedHashMap<>();
            Store.newestFirst(r.s.mine("course_orders", uid).filter(o -> I(o, "paid") == 1)).forEach(o -> latest.putIfAbsent(I(o, "course_id"), o));
            JsonArray valid = new JsonArray(), invalid = new JsonArray();
            latest.forEach((id, o) -> {
                boolean ok = CourseApi.isBuy(r.s, uid, id);
                JsonObject c = CourseApi.course(r, r.s.byId("courses", id), uid);
                c.addProperty("end_time", S(o, "end_time"));
                c.addProperty("is_valid", ok ? 1 : 0);
                (ok ? valid : invalid).add(c);
            });
            return o("valid", valid, "invalid", invalid);
        });
        m.put("Member/course_order", r -> r.page(Store.newestFirst(r.s.mine("course_orders", r.uid()).filter(o -> I(o, "paid") == 1)).stream().map(o -> {
            JsonObject c = r.s.byId("courses", I(o, "course_id"));
            return o("id", I(o, "id"), "course_id", I(c, "id"), "order_number", S(o, "order_number"), "icon", r.img(S(c, "icon")), "title", S(c, "title"),
                    "price", money(D(o, "price")), "pay_time", S(o, "pay_time"), "dk_price", D(o, "dk_price"), "pay_price", money(D(o, "pay_price")),
                    "end_time", S(o, "end_time"), "refund_status", I(o, "refund_status"), "refund_id", S(o, "refund_id"));
        }).collect(Collectors.toList())));
        m.put("Member/my_collect", r -> {
            int uid = r.uid(), type = r.num("type");
            return r.page(Store.newestFirst(r.s.mine("collects", uid).filter(c -> I(c, "type") == type)).stream()
                    .map(c -> o("id", I(c, "id"), "return_id", I(c, "return_id"), "ml_id", I(c, "ml_id"), "info", info(r, type, I(c, "return_id"), I(c, "ml_id"))))
                    .collect(Collectors.toList()));
        });
        m.put("Member/my_footprint", r -> {
            int uid = r.uid(), type = r.num("type");
            return r.byDay(Store.newestFirst(r.s.mine("footprints", uid).filter(f -> I(f, "type") == type)), "create_time",
                    f -> o("id", I(f, "id"), "return_id", I(f, "return_id"), "info", info(r, type, I(f, "return_id"), 0)));
        });
        m.put("Member/del_footprint", r -> {
            int uid = r.uid();
            if (r.has("foot_id")) r.s.t("footprints").remove(r.s.own("footprints", r.num("foot_id"), uid, "足迹不存在"));
            else {
                int type = r.id("type", "请选择要清空的足迹");
                r.s.t("footprints").removeIf(f -> I(f, "uid") == uid && I(f, "type") == type);
            }
            r.msg = "删除成功";
            return null;
        });
        m.put("Member/my_reserve", r -> {
            int type = r.num("type");
            return r.page(Store.newestFirst(r.s.mine("bookings", r.uid()).filter(b -> I(b, "paid") == 1)).stream().map(b -> {
                int status = (S(b, "expect_time") + ":00").compareTo(Store.now()) < 0 ? 3 : 2;
                JsonObject t = r.s.byId("teachers", I(b, "teacher_id"));
                return o("id", I(b, "id"), "order_number", S(b, "order_number"), "pay_time", S(b, "pay_time"), "expect_time", S(b, "expect_time"),
                        "pay_price", money(D(b, "pay_price")), "order_status", status, "refund_status", I(b, "refund_status"), "refund_id", S(b, "refund_id"),
                        "teacher_info", o("id", I(t, "id"), "icon", r.img(S(t, "icon")), "title", S(t, "title"), "price", money(D(t, "price"))));
            }).filter(b -> type == 0 || (type == 4 ? I(b, "refund_status") > 0 : I(b, "order_status") == type && I(b, "refund_status") != 1 && I(b, "refund_status") != 2))
                    .collect(Collectors.toList()));
        });
        m.put("Member/flowater_list", r -> {
            int uid = r.uid();
            r.top.addProperty("total_price", Store.round(r.s.mine("flows", uid).mapToDouble(f -> (I(f, "type") == 1 ? -1 : 1) * D(f, "pay_price")).sum()));
            return r.page(Store.newestFirst(r.s.mine("flows", uid)));
        });
        m.put("Member/my_share", r -> {
            JsonObject u = r.user();
            return o("share_url", r.link("share/" + S(u, "codeid")), "codeid", S(u, "codeid"), "ewm_url", r.img("qrcode-" + S(u, "codeid") + ".png"));
        });
        m.put("Member/my_invite", r -> {
            int uid = r.uid();
            return r.page(r.s.t("users").stream().filter(u -> I(u, "inviter") == uid)
                    .map(u -> o("head_icon", r.img(S(u, "head_icon")), "username", S(u, "username"), "reg_time", S(u, "reg_time"))).collect(Collectors.toList()));
        });
        m.put("Member/my_member", r -> o("userinfo", userInfo(r, r.user()), "equity_info", Store.json(Store.objects(r.s.list("equity")).stream()
                .map(e -> o("icon", r.img(S(e, "icon")), "title", S(e, "title"), "content", S(e, "content"))).collect(Collectors.toList()))));
        m.put("Member/open_vipinfo", r -> o("userinfo", userInfo(r, r.user()), "vip_price", Store.json(Store.objects(r.s.list("vip_plans")).stream()
                .map(p -> o("id", I(p, "id"), "price", D(p, "price"), "month", S(p, "month"))).collect(Collectors.toList()))));
        m.put("Member/member_order", r -> {
            int uid = r.uid();
            JsonObject plan = r.s.byId("vip_plans", r.id("price_id", "请选择会员套餐"));
            if (plan == null) throw new Store.Fail(201, "请选择会员套餐");
            if (D(plan, "price") <= 0 && r.s.mine("vip_orders", uid).anyMatch(v -> I(v, "plan_id") == I(plan, "id") && I(v, "paid") == 1))
                throw new Store.Fail(201, "体验会员只能开通一次");
            JsonObject row = o("id", r.s.next(), "uid", uid, "plan_id", I(plan, "id"), "order_number", r.s.orderNumber("VIP"), "title", "会员" + S(plan, "month"),
                    "days", I(plan, "days"), "pay_price", D(plan, "price"), "paid", 0, "pay_time", "", "valid_time", "", "refund_status", 0, "refund_id", "",
                    "create_time", Store.now());
            r.s.t("vip_orders").add(row);
            if (D(plan, "price") <= 0) r.s.paid("vip_orders", row);
            r.msg = D(plan, "price") <= 0 ? "开通成功" : "下单成功";
            return o("order_id", I(row, "id"), "order_number", S(row, "order_number"), "pay_price", D(row, "pay_price"));
        });
        m.put("Member/open_list", r -> r.page(Store.newestFirst(r.s.mine("vip_orders", r.uid()).filter(v -> I(v, "paid") == 1)).stream()
                .map(v -> o("id", I(v, "id"), "order_number", S(v, "order_number"), "pay_price", D(v, "pay_price"), "refund_status", I(v, "refund_status"),
                        "pay_time", S(v, "pay_time"), "valid_time", S(v, "valid_time"), "title", S(v, "title"), "refund_id", S(v, "refund_id")))
                .collect(Collectors.toList())));

        m.put("Teacher/apply_refund", r -> {
            int uid = r.uid(), type = r.num("type");
            if (type < 1 || type > 3) throw new Store.Fail(201, "退款类型有误");
            JsonObject row = r.s.own(REFUND_TABLES[type], r.id("order_id", "订单不存在"), uid, "订单不存在");
            if (I(row, "paid") != 1) throw new Store.Fail(201, "订单未支付");
            if (I(row, "refund_status") == 1 || I(row, "refund_status") == 2) throw new Store.Fail(201, "该订单已申请退款");
            if (D(row, "pay_price") <= 0) throw new Store.Fail(201, "该订单没有可退的金额");
            JsonObject refund = o("id", r.s.next(), "uid", uid, "type", type, "order_id", I(row, "id"), "order_number", S(row, "order_number"),
                    "apply_price", D(row, "pay_price"), "refund_price", 0, "remark", r.str("remark"), "imgarr", r.str("imgarr"), "check_status", 1,
                    "check_reason", "", "create_time", Store.now(), "agree_time", "", "refuse_time", "", "undo_time", "");
            r.s.t("refunds").add(refund);
            row.addProperty("refund_status", 1);
            row.addProperty("refund_id", String.valueOf(I(refund, "id")));
            r.msg = "申请已提交";
            return I(refund, "id");
        });
        m.put("Teacher/refund_details", r -> {
            JsonObject f = r.s.own("refunds", r.id("refund_id", "退款记录不存在"), r.uid(), "退款记录不存在");
            String[][] text = {{"", ""}, {"退款审核中", "您的退款申请已提交，请耐心等待审核"}, {"退款成功", "退款已退回您的账户"},
                    {"退款被拒绝", S(f, "check_reason")}, {"已撤销", "您已撤销退款申请"}};
            JsonObject o = f.deepCopy();
            o.add("status_info", o("msg1", text[I(f, "check_status")][0], "msg2", text[I(f, "check_status")][1]));
            o.add("imgarr", r.imgs(S(f, "imgarr")));
            o.remove("uid");
            return o;
        });
        m.put("Teacher/cancel_refund", r -> {
            JsonObject f = r.s.own("refunds", r.id("refund_id", "退款记录不存在"), r.uid(), "退款记录不存在");
            if (I(f, "check_status") != 1) throw new Store.Fail(201, "当前退款不能撤销");
            f.addProperty("check_status", 4);
            f.addProperty("undo_time", Store.now());
            r.s.row(REFUND_TABLES[I(f, "type")], I(f, "order_id")).addProperty("refund_status", 4);
            r.msg = "已撤销退款申请";
            return null;
        });

        m.put("Coupon/coupon_list", r -> {
            int uid = r.uidOrZero();
            return r.page(Store.objects(offered(r, uid, r.str("type"))));
        });
        m.put("Coupon/get_coupon", r -> {
            int uid = r.uid();
            JsonObject c = r.s.byId("coupons", r.id("coupon_id", "优惠券不存在"));
            if (c == null) throw new Store.Fail(201, "优惠券不存在");
            if (r.s.mine("user_coupons", uid).anyMatch(u -> I(u, "coupon_id") == I(c, "id"))) throw new Store.Fail(201, "您已领取过该优惠券");
            r.s.t("user_coupons").add(o("id", r.s.next(), "uid", uid, "coupon_id", I(c, "id"), "get_time", Store.now(),
                    "end_time", Store.plusDays(Store.now(), I(c, "days")), "used", 0));
            r.msg = "领取成功";
            return null;
        });
        m.put("Coupon/my_coupon", r -> r.byDay(Store.newestFirst(r.s.mine("user_coupons", r.uid())
                .filter(u -> I(u, "used") == 0 && S(u, "end_time").compareTo(Store.now()) > 0)), "get_time", u -> coupon(r, r.s.byId("coupons", I(u, "coupon_id")), u)));

        m.put("Address/all_zone_list", r -> r.s.list("regions"));
        m.put("Address/all_city", r -> r.s.list("regions"));
        m.put("Address/lists", r -> {
            List<JsonObject> l = Store.newestFirst(r.s.mine("addresses", r.uid()));
            l.sort(Comparator.comparing(a -> -I(a, "is_default")));
            return r.page(l);
        });
        m.put("Address/delete_address", r -> {
            r.s.t("addresses").remove(r.s.own("addresses", r.id("address_id", "地址不存在"), r.uid(), "地址不存在"));
            r.msg = "删除成功";
            return null;
        });
        m.put("Address/add_address", r -> {
            int uid = r.uid();
            JsonObject a = r.has("address_id") && r.num("address_id") > 0 ? r.s.own("addresses", r.num("address_id"), uid, "地址不存在") : null;
            String name = r.need("username", "请输入收货人姓名");
            String mobile = AccountApi.mobile(r, "mobile");
            String zone = r.s.regionText(r.num("province_id"), r.num("city_id"), r.num("county_id"));
            if (zone == null) throw new Store.Fail(201, "请选择所在地区");
            String street = r.need("address", "请输入详细地址");
            JsonObject edited = a;
            boolean def = r.num("is_default") == 1 || r.s.mine("addresses", uid).noneMatch(x -> I(x, "is_default") == 1 && x != edited);
            if (def) r.s.mine("addresses", uid).forEach(x -> x.addProperty("is_default", 0));
            if (a == null) {
                a = o("id", r.s.next(), "uid", uid, "create_time", Store.now(), "status", 1);
                r.s.t("addresses").add(a);
            }
            for (String k : new String[]{"province_id", "city_id", "county_id"}) a.addProperty(k, r.num(k));
            a.addProperty("pro_zone", zone);
            a.addProperty("address", street);
            a.addProperty("username", name);
            a.addProperty("mobile", mobile);
            a.addProperty("is_default", def ? 1 : 0);
            a.addProperty("xx_address", zone + " " + street);
            a.addProperty("update_time", Store.now());
            r.msg = r.num("address_id") > 0 ? "修改成功" : "添加成功";
            return o("id", I(a, "id"));
        });

        m.put("Message/msg_index", r -> {
            int uid = r.uid();
            List<JsonObject> l = new ArrayList<>(Store.objects(r.s.list("messages")));
            l.addAll(r.s.mine("messages", uid).collect(Collectors.toList()));
            l.sort(Comparator.comparing((JsonObject x) -> S(x, "create_time")).thenComparing(x -> I(x, "id")).reversed());
            return r.page(l.stream().map(x -> {
                JsonObject o = x.deepCopy();
                o.addProperty("icon", r.img(S(x, "icon")));
                o.addProperty("content", S(x, "content").replaceAll("<[^>]+>", ""));
                return o;
            }).collect(Collectors.toList()));
        });
        m.put("Message/push_details", r -> {
            int uid = r.uid(), id = r.id("push_id", "消息不存在");
            JsonObject x = Store.byId(r.s.list("messages"), id);
            if (x == null) x = r.s.own("messages", id, uid, "消息不存在");
            return o("id", id, "title", S(x, "title"), "details_time", S(x, "create_time"), "content", r.html(S(x, "content")));
        });

        Store.Api upload = r -> {
            if (r.file == null || r.file.length == 0) throw new Store.Fail(201, "请选择要上传的文件");
            String id = String.valueOf(r.s.next());
            r.s.uploads.put(id, r.file);
            r.s.uploadTypes.put(id, r.fileType);
            r.msg = "上传成功";
            return o("id", Integer.parseInt(id), "url", r.img(id));
        };
        m.put("Upload/upload", upload);
        m.put("Upload/upload_file", upload);
    }

    static JsonObject userInfo(Store.Req r, JsonObject u) {
        return o("uid", I(u, "uid"), "username", S(u, "username"), "head_icon", r.img(S(u, "head_icon")), "user_type", I(u, "user_type"),
                "mobile", S(u, "mobile"), "sex", I(u, "sex"), "birthday", S(u, "birthday"), "area", S(u, "area"), "province_id", I(u, "province_id"),
                "city_id", I(u, "city_id"), "county_id", I(u, "county_id"), "wx_openid", S(u, "wx_openid"), "valid_time", S(u, "valid_time"),
                "reg_time", S(u, "reg_time"), "codeid", S(u, "codeid"), "is_bang", 1);
    }

    /** The card of a collected / visited course (or lesson), article or product. */
    static JsonObject info(Store.Req r, int type, int id, int ml) {
        if (type == 1) {
            JsonObject c = CourseApi.course(r, r.s.byId("courses", id), 0);
            JsonObject[] l = ml > 0 ? CourseApi.lesson(r.s, ml) : null;
            c.addProperty("course_id", id);
            c.addProperty("course_type", l == null ? 1 : I(l[2], "course_type"));
            c.addProperty("file_url", l == null ? "" : r.media("lesson-" + ml + ".wav"));
            if (l != null) {
                c.addProperty("id", ml);
                c.addProperty("title", S(l[2], "title"));
            }
            return c;
        }
        JsonObject o = type == 2 ? CourseApi.article(r, r.s.byId("articles", id), 0) : ShopApi.product(r, r.s.byId("products", id), 0);
        o.addProperty("price", S(o, "price"));
        o.addProperty("study_num", I(o, "study_num"));
        return o;
    }

    static boolean typeIn(String types, JsonObject c) { return types.isEmpty() || Arrays.asList(types.split(",")).contains(String.valueOf(I(c, "type"))); }

    static JsonObject coupon(Store.Req r, JsonObject c, JsonObject mine) {
        return o("id", I(c, "id"), "val", I(c, "val"), "min", I(c, "min"), "title", S(c, "title"), "type_title", S(c, "type_title"),
                "ftitle", mine == null ? "领取后" + I(c, "days") + "天内有效" : "有效期至" + S(mine, "end_time").substring(0, 10),
                "end_time", mine == null ? "" : S(mine, "end_time"), "get_time", mine == null ? "" : S(mine, "get_time"), "c_type", I(c, "c_type"),
                "is_get", mine == null ? 0 : 1, "get_type", I(c, "get_type"), "type", I(c, "type"), "share_url", r.link("coupon/" + I(c, "id")));
    }

    /** The coupon centre: every coupon of the types, with is_get for this user. */
    static JsonArray offered(Store.Req r, int uid, String types) {
        JsonArray a = new JsonArray();
        for (JsonObject c : Store.objects(r.s.list("coupons")))
            if (typeIn(types, c)) a.add(coupon(r, c, r.s.mine("user_coupons", uid).filter(u -> I(u, "coupon_id") == I(c, "id")).findFirst().orElse(null)));
        return a;
    }

    /** The user's unused coupons of the types that an amount qualifies for. */
    static JsonArray usable(Store.Req r, int uid, String types, double amount) {
        JsonArray a = new JsonArray();
        r.s.mine("user_coupons", uid).filter(u -> I(u, "used") == 0 && S(u, "end_time").compareTo(Store.now()) > 0).forEach(u -> {
            JsonObject c = r.s.byId("coupons", I(u, "coupon_id"));
            if (typeIn(types, c) && D(c, "min") <= amount) a.add(coupon(r, c, u));
        });
        return a;
    }

    /** Uses one of the user's coupons for an amount; 201 when it does not apply. */
    static JsonObject take(Store.Req r, int uid, int couponId, String types, double amount) {
        for (JsonElement e : usable(r, uid, types, amount)) {
            if (I(e.getAsJsonObject(), "id") != couponId) continue;
            JsonObject u = r.s.mine("user_coupons", uid).filter(x -> I(x, "coupon_id") == couponId).findFirst().get();
            u.addProperty("used", 1);
            return u;
        }
        throw new Store.Fail(201, "该优惠券不可用");
    }

    /** Gives back the coupon an unpaid or closed order held; always true. */
    static boolean release(Store s, JsonObject order) {
        s.mine("user_coupons", I(order, "uid")).filter(u -> I(u, "coupon_id") == I(order, "coupon_id")).forEach(u -> u.addProperty("used", 0));
        return true;
    }
}
