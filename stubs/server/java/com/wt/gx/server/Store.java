// Stand-in for the app's server: its in-memory state (seeded from server-data.json), the request
// wrapper the endpoint handlers share, and the JSON helpers they build answers with.
package com.wt.gx.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Store {
    interface Api { Object call(Req r); }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    final JsonObject seed;
    final Map<String, List<JsonObject>> tables = new HashMap<>();
    final Map<String, JsonObject> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, String> verified = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    int seq = 1000;

    Store() {
        seed = JsonParser.parseReader(new InputStreamReader(
                Store.class.getResourceAsStream("/server-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            newUser(S(u, "mobile")).entrySet().forEach(f -> { if (!u.has(f.getKey())) u.add(f.getKey(), f.getValue()); });
            t("users").add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) t("comments").add(e.getAsJsonObject().deepCopy());
    }

    List<JsonObject> t(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    Stream<JsonObject> mine(String table, int uid) { return t(table).stream().filter(o -> I(o, "uid") == uid); }

    JsonObject row(String table, int id) { return t(table).stream().filter(o -> I(o, "id") == id).findFirst().orElse(null); }

    JsonObject own(String table, int id, int uid, String missing) {
        JsonObject o = row(table, id);
        if (o == null || I(o, "uid") != uid) throw new Fail(201, missing);
        return o;
    }

    JsonArray list(String key) { return seed.getAsJsonArray(key); }

    JsonObject byId(String key, int id) { return byId(list(key), id); }

    static JsonObject byId(JsonArray a, int id) {
        for (JsonElement e : a) if (I(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    int next() { return ++seq; }

    String orderNumber(String prefix) { return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + next(); }

    JsonObject newUser(String mobile) {
        int uid = t("users").stream().mapToInt(u -> I(u, "uid")).max().orElse(0) + 1;
        return o("uid", uid, "mobile", mobile, "password", "", "username", "用户" + mobile.substring(Math.max(0, mobile.length() - 4)),
                "head_icon", "avatar.png", "sex", 0, "birthday", "", "area", "", "province_id", 0, "city_id", 0, "county_id", 0,
                "wx_openid", "", "qq_openid", "", "wb_openid", "", "user_type", 1, "valid_time", "", "reg_time", now(),
                "inviter", 0, "codeid", "GX" + (100000 + uid));
    }

    JsonObject userBy(String key, String value) {
        return value.isEmpty() ? null : t("users").stream().filter(u -> S(u, key).equals(value)).findFirst().orElse(null);
    }

    JsonObject userById(int uid) { return t("users").stream().filter(u -> I(u, "uid") == uid).findFirst().orElse(null); }

    /** Ends a VIP membership whose time is over. */
    JsonObject vipCheck(JsonObject u) {
        if (I(u, "user_type") == 2 && !S(u, "valid_time").isEmpty() && S(u, "valid_time").compareTo(now()) < 0) u.addProperty("user_type", 1);
        return u;
    }

    void checkCode(String mobile, String code) {
        if (mobile.isEmpty() || code.isEmpty()) throw new Fail(201, "请输入手机号和验证码");
        if (!code.equals(codes.get(mobile))) throw new Fail(201, "验证码错误");
        codes.remove(mobile);
    }

    void flow(int uid, int type, String remark, double price) {
        t("flows").add(o("id", next(), "uid", uid, "type", type, "remark", remark, "pay_price", money(price), "create_time", now()));
    }

    void message(int uid, int type, int returnId, String title, String content) {
        t("messages").add(o("id", next(), "uid", uid, "pt_type", 2, "type", type, "return_id", returnId, "title", title,
                "content", content, "icon", "", "create_time", now()));
    }

    void paid(String table, JsonObject row) {
        row.addProperty("paid", 1);
        row.addProperty("pay_time", now());
        int uid = I(row, "uid");
        double price = D(row, "pay_price");
        switch (table) {
            case "orders":
                row.addProperty("status", 2);
                record(row, "订单已支付，等待商家发货");
                flow(uid, 2, "商城订单" + S(row, "order_number"), price);
                message(uid, 3, I(row, "id"), "订单支付成功", "您的订单" + S(row, "order_number") + "已支付成功，我们会尽快为您发货");
                break;
            case "course_orders":
                row.addProperty("end_time", S(row, "end_time").isEmpty() ? plusDays(now(), 365) : S(row, "end_time"));
                flow(uid, 2, "购买课程《" + S(byId("courses", I(row, "course_id")), "title") + "》", price);
                break;
            case "bookings":
                row.addProperty("order_status", 2);
                flow(uid, 2, "预约老师" + S(byId("teachers", I(row, "teacher_id")), "title"), price);
                break;
            default:
                JsonObject u = vipCheck(userById(uid));
                String from = I(u, "user_type") == 2 ? S(u, "valid_time") : now();
                u.addProperty("user_type", 2);
                u.addProperty("valid_time", plusDays(from, I(row, "days")));
                row.addProperty("valid_time", S(u, "valid_time"));
                flow(uid, 2, "开通会员" + S(row, "title"), price);
        }
    }

    static void record(JsonObject order, String content) {
        if (!order.has("records")) order.add("records", new JsonArray());
        order.getAsJsonArray("records").add(o("content", content, "create_time", now()));
    }

    /** The region tree (province -> city -> area) and the text of a picked triple, or null when it is not in the tree. */
    String regionText(int province, int city, int county) {
        JsonObject p = byId("regions", province);
        JsonObject c = p == null ? null : byId(p.getAsJsonArray("two_list"), city);
        if (c == null) return null;
        JsonArray areas = c.getAsJsonArray("three_list");
        if (areas.size() == 0 && county == 0) return S(p, "title") + " " + S(c, "title");
        JsonObject a = byId(areas, county);
        return a == null ? null : S(p, "title") + " " + S(c, "title") + " " + S(a, "title");
    }

    // ---- request ------------------------------------------------------------------------------

    static class Req {
        final Store s;
        final String base;
        JsonObject p = new JsonObject();
        String msg = "操作成功";
        final JsonObject top = new JsonObject();
        byte[] file;
        String fileType = "application/octet-stream";

        Req(Store s, String base) { this.s = s; this.base = base; }

        String str(String k) {
            JsonElement e = p.get(k);
            if (e == null || e.isJsonNull()) return "";
            return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
        }

        int num(String k) {
            try { return (int) Double.parseDouble(str(k)); } catch (NumberFormatException e) { return 0; }
        }

        boolean has(String k) { return !str(k).isEmpty(); }

        String need(String k, String msg) {
            String v = str(k);
            if (v.isEmpty()) throw new Fail(201, msg);
            return v;
        }

        int id(String k, String msg) {
            int v = num(k);
            if (v <= 0) throw new Fail(201, msg);
            return v;
        }

        /** The signed-in user; a guest gets 201, a user whose token is unknown 501. */
        JsonObject user() {
            JsonObject u = guest();
            if (u == null) throw new Fail(201, "请先登录");
            return u;
        }

        /** The signed-in user, or null for the guest uid=-1 / token="". */
        JsonObject guest() {
            String uid = str("uid"), token = str("token");
            if (uid.isEmpty() || uid.equals("-1") || token.isEmpty()) return null;
            JsonObject u = s.tokens.get(token);
            if (u == null || !String.valueOf(I(u, "uid")).equals(uid)) throw new Fail(501, "登录已失效，请重新登录");
            return s.vipCheck(u);
        }

        int uid() { return I(user(), "uid"); }

        int uidOrZero() { JsonObject u = guest(); return u == null ? 0 : I(u, "uid"); }

        String img(String name) {
            if (name.isEmpty() || name.startsWith("http")) return name;
            return base + (name.matches("\\d+") ? "/files/up/" : "/files/img/") + name;
        }

        JsonArray imgs(String ids) {
            JsonArray a = new JsonArray();
            for (String id : ids.split(",")) if (!id.trim().isEmpty()) a.add(o("img_id", id.trim().matches("\\d+") ? Integer.parseInt(id.trim()) : 0, "imgurl", img(id.trim())));
            return a;
        }

        String media(String name) { return name.isEmpty() ? "" : base + "/files/media/" + name; }

        String html(String text) { return text.replace("{files}", base + "/files"); }

        String link(String path) { return base + "/h5/" + path; }

        int page() { return Math.max(1, num("page")); }

        int size() { return num("num") > 0 ? num("num") : 20; }

        JsonArray page(List<? extends JsonElement> all) {
            JsonArray a = new JsonArray();
            all.stream().skip((long) (page() - 1) * size()).limit(size()).forEach(a::add);
            return a;
        }

        /** A page of rows grouped by the day of their time field: [{<key>: day, son_list[...]}]. */
        JsonArray byDay(List<JsonObject> rows, String key, Function<JsonObject, JsonObject> item) {
            Map<String, JsonArray> days = new LinkedHashMap<>();
            for (JsonElement e : page(rows)) {
                JsonObject r = e.getAsJsonObject();
                days.computeIfAbsent(S(r, key).substring(0, 10), k -> new JsonArray()).add(item.apply(r));
            }
            JsonArray a = new JsonArray();
            days.forEach((day, list) -> a.add(o(key, day, "son_list", list)));
            return a;
        }
    }

    // ---- JSON and time helpers ----------------------------------------------------------------

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return new JsonPrimitive("");
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(json(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static String S(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e instanceof JsonNull ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int I(JsonObject o, String k) {
        try { return (int) Double.parseDouble(S(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    static double D(JsonObject o, String k) {
        try { return Double.parseDouble(S(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    static JsonArray A(JsonObject o, String k) { return o.has(k) ? o.getAsJsonArray(k) : new JsonArray(); }

    static String money(double v) { return String.format("%.2f", v); }

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    static <T> List<T> newestFirst(Stream<T> rows) {
        List<T> l = rows.collect(Collectors.toList());
        java.util.Collections.reverse(l);
        return l;
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String plusDays(String time, int days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return f.format(new Date(f.parse(time).getTime() + days * 86400000L));
        } catch (ParseException e) {
            throw new Fail(201, "时间格式错误");
        }
    }

    static long seconds(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }
}
