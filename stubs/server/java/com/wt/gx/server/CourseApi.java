// Stand-in for the app's server: home (Appindex/index, version, hot words, play history), courses
// and their catalogues, course orders, teachers and bookings, articles, comments, likes, collects.
package com.wt.gx.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nlf.calendar.Solar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.wt.gx.server.Store.A;
import static com.wt.gx.server.Store.D;
import static com.wt.gx.server.Store.I;
import static com.wt.gx.server.Store.S;
import static com.wt.gx.server.Store.money;
import static com.wt.gx.server.Store.o;

class CourseApi {
    static void register(Map<String, Store.Api> m) {
        m.put("Appindex/index", r -> {
            JsonObject u = r.guest();
            JsonArray zodiac = new JsonArray();
            zodiac.add(AlmanacApi.zodiac(Solar.fromCalendar(java.util.Calendar.getInstance())));
            JsonArray types = new JsonArray();
            for (JsonObject t : Store.objects(r.s.list("home_types")))
                types.add(o("id", I(t, "id"), "title", S(t, "title"), "icon", r.img(S(t, "icon")), "type", I(t, "type")));
            JsonArray articles = new JsonArray();
            byTime(Store.objects(r.s.list("articles"))).stream().limit(5).forEach(a -> articles.add(article(r, a, 0)));
            JsonArray courses = new JsonArray();
            for (JsonObject c : courses(r)) if (I(c, "is_new") == 1) courses.add(course(r, c, 0));
            int sign = AlmanacApi.signOf(u == null || S(u, "birthday").isEmpty() ? Solar.fromCalendar(java.util.Calendar.getInstance()) : AlmanacApi.solar(S(u, "birthday")));
            return o("zodiac", zodiac, "type_list", types, "article_list", articles, "new_course", courses, "horoscope", AlmanacApi.horoscope(r, sign));
        });
        m.put("Appindex/check_version", r -> {
            JsonObject v = r.s.seed.getAsJsonObject("version").getAsJsonObject(r.str("platform"));
            if (v == null) throw new Store.Fail(201, "暂不支持该平台");
            return v;
        });
        m.put("Appindex/hot_search", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement w : r.s.list("hot_words")) a.add(o("hot_name", w.getAsString()));
            return a;
        });
        m.put("Appindex/play_list", r -> r.byDay(Store.newestFirst(r.s.mine("plays", r.uid())), "create_time", p -> {
            JsonObject[] l = lesson(r.s, I(p, "ml_id"));
            return o("id", I(p, "id"), "course_id", I(p, "course_id"), "ml_id", I(p, "ml_id"), "icon", r.img(S(l[0], "icon")),
                    "title", S(l[2], "title"), "course_title", S(l[0], "title"), "file_time", S(p, "file_time"), "create_time", S(p, "create_time"));
        }));
        m.put("Appindex/close_play", r -> {
            int uid = r.uid();
            if (r.num("type") == 2) r.s.t("plays").removeIf(p -> I(p, "uid") == uid);
            else r.s.t("plays").remove(r.s.own("plays", r.id("play_id", "记录不存在"), uid, "记录不存在"));
            r.msg = "删除成功";
            return null;
        });

        m.put("Course/course_list", r -> {
            Stream<JsonObject> s = courses(r).stream();
            if (r.has("is_recommend")) return Store.json(s.filter(c -> I(c, "is_recommend") == 1).map(c -> course(r, c, 0)).collect(Collectors.toList()));
            if (r.num("type_id") > 0) s = s.filter(c -> I(c, "type_id") == r.num("type_id"));
            String key = r.str("keywords");
            s = s.filter(c -> S(c, "title").contains(key) || S(c, "bref").contains(key));
            return r.page(sorted(r, s, c -> (double) studyNum(r.s, c), c -> S(c, "create_time"), c -> (double) I(c, "sales") + buyers(r.s, I(c, "id")))
                    .stream().map(c -> course(r, c, 0)).collect(Collectors.toList()));
        });
        m.put("Course/course_details", r -> {
            int uid = r.uidOrZero();
            JsonObject c = courseOf(r);
            if (uid > 0) footprint(r.s, uid, 1, I(c, "id"));
            return course(r, c, uid);
        });
        m.put("Course/course_catalog", r -> {
            int uid = r.uidOrZero();
            JsonObject c = courseOf(r);
            r.top.addProperty("is_buy", isBuy(r.s, uid, I(c, "id")) ? 1 : 0);
            JsonArray a = new JsonArray();
            for (JsonObject sec : Store.objects(A(c, "catalog"))) {
                JsonArray sons = new JsonArray();
                for (JsonObject l : Store.objects(A(sec, "son_list")))
                    sons.add(o("id", I(l, "id"), "title", S(l, "title"), "file_url", r.media("lesson-" + I(l, "id") + ".wav"), "try_see", I(l, "try_see"),
                            "course_type", I(l, "course_type"), "is_collect", collected(r.s, uid, 1, I(c, "id"), I(l, "id")) ? 1 : 0));
                a.add(o("id", I(sec, "id"), "course_id", I(c, "id"), "title", S(sec, "title"), "son_list", sons));
            }
            return a;
        });
        m.put("Course/catalog_details", r -> {
            JsonObject u = r.guest();
            int uid = u == null ? 0 : I(u, "uid");
            JsonObject[] l = lesson(r.s, r.id("ml_id", "课时不存在"));
            if (l == null) throw new Store.Fail(201, "课时不存在");
            int courseId = I(l[0], "id");
            if (I(l[2], "try_see") != 1 && !isBuy(r.s, uid, courseId) && (u == null || I(u, "user_type") != 2))
                throw new Store.Fail(201, "购买课程后才能学习该课时");
            List<JsonObject> same = new ArrayList<>();
            for (JsonObject sec : Store.objects(A(l[0], "catalog")))
                for (JsonObject x : Store.objects(A(sec, "son_list"))) if (I(x, "course_type") == I(l[2], "course_type")) same.add(x);
            int i = same.indexOf(l[2]);
            return o("id", I(l[2], "id"), "course_id", courseId, "prev_id", i > 0 ? String.valueOf(I(same.get(i - 1), "id")) : "",
                    "next_id", i < same.size() - 1 ? String.valueOf(I(same.get(i + 1), "id")) : "", "share_url", r.link("course/" + courseId),
                    "file_url", r.media("lesson-" + I(l[2], "id") + ".wav"), "title", S(l[2], "title"), "chapter_title", S(l[1], "title"),
                    "course_type", I(l[2], "course_type"), "is_collect", collected(r.s, uid, 1, courseId, I(l[2], "id")) ? 1 : 0, "content", r.html(S(l[2], "content")),
                    "course_info", o("course_icon", r.img(S(l[0], "icon")), "course_title", S(l[0], "title"), "bref", S(l[0], "bref"), "play", studyNum(r.s, l[0])));
        });
        m.put("Course/order_info", r -> {
            int uid = r.uid();
            JsonObject c = courseOf(r);
            JsonArray coupons = MemberApi.usable(r, uid, "1,2", D(c, "price"));
            return o("course_info", o("id", I(c, "id"), "notice", r.s.seed.get("course_notice").getAsString(), "icon", r.img(S(c, "icon")),
                    "title", S(c, "title"), "price", D(c, "price")), "coupon_count", coupons.size(), "coupon_info", coupons);
        });
        m.put("Course/join_course", r -> {
            JsonObject u = r.user();
            int uid = I(u, "uid");
            JsonObject c = courseOf(r);
            int id = I(c, "id");
            if (isBuy(r.s, uid, id)) throw new Store.Fail(201, "您已购买该课程");
            double price = D(c, "price");
            boolean vip = r.num("enter_type") == 2;
            if (vip && I(u, "user_type") != 2) throw new Store.Fail(201, "开通会员后可免费学习");
            r.s.t("course_orders").removeIf(o -> I(o, "uid") == uid && I(o, "course_id") == id && I(o, "paid") == 0 && MemberApi.release(r.s, o));
            JsonObject coupon = vip || !r.has("coupon_id") ? null : MemberApi.take(r, uid, r.num("coupon_id"), "1,2", price);
            double dk = vip ? price : coupon == null ? 0 : Math.min(price, D(r.s.byId("coupons", I(coupon, "coupon_id")), "val"));
            double pay = Store.round(price - dk);
            JsonObject row = o("id", r.s.next(), "uid", uid, "course_id", id, "order_number", r.s.orderNumber("KC"), "price", price, "dk_price", dk,
                    "pay_price", pay, "coupon_id", coupon == null ? 0 : I(coupon, "coupon_id"), "paid", 0, "pay_time", "",
                    "end_time", vip ? S(u, "valid_time") : "", "refund_status", 0, "refund_id", "", "create_time", Store.now());
            r.s.t("course_orders").add(row);
            if (pay <= 0) r.s.paid("course_orders", row);
            r.msg = pay <= 0 ? "加入学习成功" : "下单成功";
            return o("order_number", S(row, "order_number"), "order_id", I(row, "id"), "pay_price", pay);
        });
        m.put("Course/add_play_log", r -> {
            int uid = r.uid();
            r.msg = "记录成功";
            // closing the player logs the pause with no current lesson (ids -1): done, nothing recorded
            if (r.num("ml_id") == -1) return null;
            JsonObject[] l = lesson(r.s, r.id("ml_id", "课时不存在"));
            if (l == null || I(l[0], "id") != r.num("course_id")) throw new Store.Fail(201, "课时不存在");
            r.s.t("plays").removeIf(p -> I(p, "uid") == uid && I(p, "ml_id") == I(l[2], "id"));
            r.s.t("plays").add(o("id", r.s.next(), "uid", uid, "course_id", I(l[0], "id"), "ml_id", I(l[2], "id"),
                    "file_time", r.has("file_time") ? r.str("file_time") : "00:00", "create_time", Store.now()));
            return null;
        });

        m.put("Teacher/teacher_list", r -> r.page(Store.objects(r.s.list("teachers")).stream().map(t -> teacher(r, t, false)).collect(Collectors.toList())));
        m.put("Teacher/teacher_details", r -> {
            JsonObject t = r.s.byId("teachers", r.id("teacher_id", "老师不存在"));
            if (t == null) throw new Store.Fail(201, "老师不存在");
            return teacher(r, t, true);
        });
        m.put("Teacher/teacher_order", r -> {
            int uid = r.uid();
            JsonObject t = r.s.byId("teachers", r.id("teacher_id", "老师不存在"));
            if (t == null) throw new Store.Fail(201, "老师不存在");
            String time = r.need("expect_time", "请选择预约时间");
            int[] d = AlmanacApi.date(time, "yyyy-MM-dd HH:mm");
            if (String.format("%04d-%02d-%02d %02d:%02d:00", d[0], d[1], d[2], d[3], d[4]).compareTo(Store.now()) <= 0)
                throw new Store.Fail(201, "请选择将来的时间");
            double price = D(t, "price");
            JsonObject row = o("id", r.s.next(), "uid", uid, "teacher_id", I(t, "id"), "order_number", r.s.orderNumber("YY"), "pay_price", price,
                    "expect_time", time, "paid", 0, "pay_time", "", "order_status", 1, "refund_status", 0, "refund_id", "", "create_time", Store.now());
            r.s.t("bookings").add(row);
            if (price <= 0) r.s.paid("bookings", row);
            r.msg = "预约成功";
            return o("order_number", S(row, "order_number"), "order_id", I(row, "id"), "pay_price", price);
        });

        m.put("Article/article_type", r -> r.s.list("article_types"));
        m.put("Article/article_list", r -> {
            int uid = r.uidOrZero();
            Stream<JsonObject> s = Store.objects(r.s.list("articles")).stream();
            if (r.num("type_id") > 0) s = s.filter(a -> I(a, "type_id") == r.num("type_id"));
            return r.page(byTime(s.collect(Collectors.toList())).stream().map(a -> article(r, a, uid)).collect(Collectors.toList()));
        });
        m.put("Article/article_details", r -> {
            int uid = r.uidOrZero();
            JsonObject a = r.s.byId("articles", r.id("aid", "资讯不存在"));
            if (a == null) throw new Store.Fail(201, "资讯不存在");
            a.addProperty("views", I(a, "views") + 1);
            if (uid > 0) footprint(r.s, uid, 2, I(a, "id"));
            return article(r, a, uid);
        });

        m.put("Comment/comment_list", r -> {
            int type = r.num("type");
            return Store.json(Store.newestFirst(r.s.t("comments").stream().filter(c -> I(c, "type") == type && I(c, "return_id") == r.num("return_id")))
                    .stream().map(c -> comment(r, c)).collect(Collectors.toList()));
        });
        m.put("Comment/add_reply", r -> {
            int uid = r.uid();
            int type = r.num("type");
            String content = r.need("content", "请输入评论内容");
            if (type != 1 && type != 2 || (type == 1 ? r.s.byId("articles", r.num("return_id")) : r.s.byId("products", r.num("return_id"))) == null)
                throw new Store.Fail(201, "评论对象不存在");
            r.s.t("comments").add(o("id", r.s.next(), "uid", uid, "type", type, "return_id", r.num("return_id"), "pid", r.num("pid"),
                    "reply_uid", r.num("reply_uid"), "content", content, "comment_type", r.num("comment_type"), "imgarr", r.str("imgarr"),
                    "order_id", r.num("order_id"), "create_time", Store.now()));
            r.msg = "评论成功";
            return null;
        });
        m.put("Follow/set_follow", r -> {
            int uid = r.uid();
            int id = r.id("target_id", "资讯不存在");
            if (r.s.byId("articles", id) == null) throw new Store.Fail(201, "资讯不存在");
            boolean had = r.s.t("likes").removeIf(l -> I(l, "uid") == uid && I(l, "target_id") == id);
            if (!had) r.s.t("likes").add(o("uid", uid, "type", r.num("type"), "target_id", id));
            r.msg = had ? "已取消点赞" : "点赞成功";
            return null;
        });
        m.put("Collect/collect", r -> {
            int uid = r.uid();
            int type = r.num("type"), id = r.num("return_id"), ml = r.num("ml_id");
            boolean exists = type == 1 ? r.s.byId("courses", id) != null && (ml == 0 || lessonIn(r.s, id, ml))
                    : type == 2 ? r.s.byId("articles", id) != null : type == 3 && r.s.byId("products", id) != null;
            if (!exists) throw new Store.Fail(201, "收藏对象不存在");
            r.msg = collect(r.s, uid, type, id, ml) ? "收藏成功" : "取消收藏成功";
            return null;
        });
    }

    /** Toggles a collect; true when it now exists. */
    static boolean collect(Store s, int uid, int type, int id, int ml) {
        if (s.t("collects").removeIf(c -> I(c, "uid") == uid && I(c, "type") == type && I(c, "return_id") == id && I(c, "ml_id") == ml)) return false;
        s.t("collects").add(o("id", s.next(), "uid", uid, "type", type, "return_id", id, "ml_id", ml, "create_time", Store.now()));
        return true;
    }

    static boolean collected(Store s, int uid, int type, int id, int ml) {
        return s.t("collects").stream().anyMatch(c -> I(c, "uid") == uid && I(c, "type") == type && I(c, "return_id") == id && I(c, "ml_id") == ml);
    }

    static int collects(Store s, int type, int id) {
        return (int) s.t("collects").stream().filter(c -> I(c, "type") == type && I(c, "return_id") == id && I(c, "ml_id") == 0).count();
    }

    static void footprint(Store s, int uid, int type, int id) {
        s.t("footprints").removeIf(f -> I(f, "uid") == uid && I(f, "type") == type && I(f, "return_id") == id);
        s.t("footprints").add(o("id", s.next(), "uid", uid, "type", type, "return_id", id, "create_time", Store.now()));
    }

    static List<JsonObject> courses(Store.Req r) { return Store.objects(r.s.list("courses")); }

    static JsonObject courseOf(Store.Req r) {
        JsonObject c = r.s.byId("courses", r.id("course_id", "课程不存在"));
        if (c == null) throw new Store.Fail(201, "课程不存在");
        return c;
    }

    /** {course, section, lesson} of a catalogue entry, or null. */
    static JsonObject[] lesson(Store s, int ml) {
        for (JsonObject c : Store.objects(s.list("courses")))
            for (JsonObject sec : Store.objects(A(c, "catalog")))
                for (JsonObject l : Store.objects(A(sec, "son_list"))) if (I(l, "id") == ml) return new JsonObject[]{c, sec, l};
        return null;
    }

    static boolean lessonIn(Store s, int courseId, int ml) {
        JsonObject[] l = lesson(s, ml);
        return l != null && I(l[0], "id") == courseId;
    }

    static boolean isBuy(Store s, int uid, int courseId) {
        return uid > 0 && s.mine("course_orders", uid).anyMatch(o -> I(o, "course_id") == courseId && I(o, "paid") == 1
                && I(o, "refund_status") != 2 && S(o, "end_time").compareTo(Store.now()) > 0);
    }

    static int buyers(Store s, int courseId) {
        return (int) s.t("course_orders").stream().filter(o -> I(o, "course_id") == courseId && I(o, "paid") == 1).count();
    }

    static int studyNum(Store s, JsonObject c) { return I(c, "study_num") + buyers(s, I(c, "id")); }

    static JsonObject course(Store.Req r, JsonObject c, int uid) {
        int id = I(c, "id");
        JsonArray teachers = new JsonArray();
        for (JsonElement t : A(c, "teacher_ids")) teachers.add(teacher(r, r.s.byId("teachers", t.getAsInt()), false));
        return o("id", id, "cid", id, "type_id", I(c, "type_id"), "icon", r.img(S(c, "icon")), "bg_icon", r.img(S(c, "bg_icon")), "title", S(c, "title"),
                "bref", S(c, "bref"), "price", money(D(c, "price")), "study_num", studyNum(r.s, c), "collect_num", I(c, "collect_num") + collects(r.s, 1, id),
                "img_type", I(c, "img_type"), "is_collect", collected(r.s, uid, 1, id, 0) ? 1 : 0, "is_buy", isBuy(r.s, uid, id) ? 1 : 0,
                "share_url", r.link("course/" + id), "content", r.html(S(c, "content")), "teacher_info", teachers, "create_time", S(c, "create_time"),
                "end_time", "", "is_valid", 1);
    }

    static JsonObject teacher(Store.Req r, JsonObject t, boolean full) {
        JsonObject o = o("id", I(t, "id"), "icon", r.img(S(t, "icon")), "title", S(t, "title"), "bref", S(t, "bref"), "price", D(t, "price"),
                "label", A(t, "label"), "content", S(t, "content"), "share_url", r.link("teacher/" + I(t, "id")));
        JsonArray bg = new JsonArray();
        for (JsonElement e : A(t, "bg_icon")) bg.add(o("imgurl", r.img(e.getAsString())));
        JsonArray courses = new JsonArray();
        if (full) for (JsonObject c : courses(r)) if (A(c, "teacher_ids").contains(t.get("id"))) courses.add(course(r, c, 0));
        o.add("bg_icon", bg);
        o.add("course_info", courses);
        return o;
    }

    static JsonObject article(Store.Req r, JsonObject a, int uid) {
        int id = I(a, "id");
        long likes = r.s.t("likes").stream().filter(l -> I(l, "target_id") == id).count();
        long comments = r.s.t("comments").stream().filter(c -> I(c, "type") == 1 && I(c, "return_id") == id).count();
        return o("id", id, "type_id", I(a, "type_id"), "icon", r.img(S(a, "icon")), "title", S(a, "title"), "bref", S(a, "bref"),
                "create_time", S(a, "create_time"), "views", I(a, "views"), "content", r.html(S(a, "content")), "like_num", I(a, "like_num") + likes,
                "is_like", r.s.t("likes").stream().anyMatch(l -> I(l, "uid") == uid && I(l, "target_id") == id) ? 1 : 0,
                "collect_num", I(a, "collect_num") + collects(r.s, 2, id), "is_collect", collected(r.s, uid, 2, id, 0) ? 1 : 0,
                "comment_num", comments, "video_url", r.media(S(a, "video")), "share_url", r.link("article/" + id));
    }

    static JsonObject comment(Store.Req r, JsonObject c) {
        JsonObject u = r.s.userById(I(c, "uid"));
        return o("id", I(c, "id"), "uid", I(c, "uid"), "head_img", r.img(u == null ? S(c, "head_img") : S(u, "head_icon")),
                "username", u == null ? S(c, "username") : S(u, "username"), "create_time", S(c, "create_time"), "content", S(c, "content"),
                "comment_type", I(c, "comment_type"), "imgarr", r.imgs(S(c, "imgarr")));
    }

    static List<JsonObject> byTime(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject a) -> S(a, "create_time")).reversed());
        return rows;
    }

    /** Sorts by is_hot / is_time / is_buy ("1" descending, "2" ascending), else keeps the seed order. */
    static List<JsonObject> sorted(Store.Req r, Stream<JsonObject> s, java.util.function.Function<JsonObject, Double> hot,
                                   java.util.function.Function<JsonObject, String> time, java.util.function.Function<JsonObject, Double> buy) {
        Comparator<JsonObject> c = r.has("is_hot") ? Comparator.comparing(hot) : r.has("is_time") ? Comparator.comparing(time)
                : r.has("is_buy") ? Comparator.comparing(buy) : null;
        String dir = r.has("is_hot") ? r.str("is_hot") : r.has("is_time") ? r.str("is_time") : r.str("is_buy");
        List<JsonObject> l = s.collect(Collectors.toList());
        if (c != null) l.sort(dir.equals("2") ? c : c.reversed());
        return l;
    }
}
