// Stand-in for the app's server: the shop (Product, Car, Order, Myorder, Buyafter, comment) and the
// Pay/* prepay calls, which answer WeChat's PayReq fields or Alipay's order string for an unpaid order.
// No payment service runs here: an order is paid when its price is zero, or when the payment
// service's notice comes (TestHooks.markPaid, among the tests).
package com.wt.gx.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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

/**
 * Registers the shop's request handlers in a map keyed by path, all working on the shared Store
 * that each request carries. Product and cart handlers read products, their spec lists and cart
 * rows. Order_info prices a cart selection or a single item, and add_order then checks stock,
 * applies a coupon and postage, spreads the discount over the lines, takes the stock and records
 * the order as status 1. Unpaid orders are closed, with stock and coupon given back, whenever
 * orders() or a pay handler reads one after its 1800-second deadline. After-sale requests move
 * through statuses via after(), which copies each status onto the order lines and sends the user a
 * message.
 */
class ShopApi {
    static final String[] ORDER_STATUS = {"", "待付款", "待发货", "待收货", "待评价", "已完成", "已关闭"};

    static void register(Map<String, Store.Api> m) {
        m.put("Product/shop_home", r -> {
            int uid = r.uidOrZero();
            JsonArray banners = new JsonArray(), types = new JsonArray();
            for (JsonObject b : Store.objects(r.s.list("shop_banners")))
                banners.add(o("imgurl", r.img(S(b, "imgurl")), "linktype", I(b, "linktype"), "url", S(b, "url")));
            for (JsonObject t : Store.objects(r.s.list("shop_types"))) types.add(o("id", I(t, "id"), "title", S(t, "title"), "icon", r.img(S(t, "icon"))));
            return o("car_num", carNum(r.s, uid), "banner_list", banners, "type_list", types);
        });
        m.put("Product/product_list", r -> {
            int uid = r.uidOrZero();
            int type = r.num("type_id");
            String key = r.str("keywords");
            Stream<JsonObject> s = Store.objects(r.s.list("products")).stream().filter(p -> (type <= 0 || I(p, "type_id") == type) && S(p, "title").contains(key));
            List<JsonObject> l = CourseApi.sorted(r, s, p -> D(p, "views"), p -> S(p, "create_time"), p -> D(p, "sales"))
                    .stream().map(p -> product(r, p, 0)).collect(Collectors.toList());
            JsonObject t = r.s.byId("shop_types", type);
            return o("list", r.has("page") ? r.page(l) : Store.json(l), "type_title", t == null ? "全部商品" : S(t, "title"), "car_num", carNum(r.s, uid));
        });
        m.put("Product/product_details", r -> {
            int uid = r.uidOrZero();
            JsonObject p = productOf(r.s, r.num("product_id"));
            p.addProperty("views", I(p, "views") + 1);
            if (uid > 0) CourseApi.footprint(r.s, uid, 3, I(p, "id"));
            return product(r, p, uid);
        });

        m.put("Car/add_car", r -> {
            int uid = r.uid();
            JsonObject p = productOf(r.s, r.num("product_id"));
            int num = Math.max(1, r.num("num"));
            int specId = r.num("spec_id");
            JsonObject row = r.s.mine("cart", uid).filter(c -> I(c, "product_id") == I(p, "id") && (specId == 0 || I(c, "spec_id") == specId)).findFirst().orElse(null);
            if (r.num("addtype") == 2) {
                if (row == null || I(row, "num") - num < 1) throw new Store.Fail(201, "商品数量不能少于1件");
                row.addProperty("num", I(row, "num") - num);
            } else {
                if (row == null) {
                    if (specId == 0) throw new Store.Fail(201, "请选择商品规格");
                    specOf(p, specId);
                    row = o("id", r.s.next(), "uid", uid, "product_id", I(p, "id"), "spec_id", specId, "num", 0, "create_time", Store.now());
                    r.s.t("cart").add(row);
                }
                if (I(row, "num") + num > I(specOf(p, I(row, "spec_id")), "stock")) {
                    if (I(row, "num") == 0) r.s.t("cart").remove(row);
                    throw new Store.Fail(201, "库存不足");
                }
                row.addProperty("num", I(row, "num") + num);
            }
            r.msg = r.num("addtype") == 2 ? "修改成功" : "加入购物车成功";
            return o("num", carNum(r.s, uid));
        });
        m.put("Car/car_list", r -> {
            List<JsonObject> rows = Store.newestFirst(r.s.mine("cart", r.uid()));
            return o("counts", rows.size(), "product_list", r.page(rows.stream().map(c -> cartItem(r, c)).collect(Collectors.toList())));
        });
        m.put("Car/delete_car", r -> {
            List<JsonObject> rows = cartRows(r, r.uid());
            r.s.t("cart").removeAll(rows);
            r.msg = "删除成功";
            return null;
        });
        m.put("Car/move_collect", r -> {
            JsonObject u = r.s.userById(r.num("uid"));
            if (u == null) throw new Store.Fail(201, "请先登录");
            List<JsonObject> rows = cartRows(r, I(u, "uid"));
            for (JsonObject c : rows)
                if (!CourseApi.collected(r.s, I(u, "uid"), 3, I(c, "product_id"), 0)) CourseApi.collect(r.s, I(u, "uid"), 3, I(c, "product_id"), 0);
            r.s.t("cart").removeAll(rows);
            r.msg = "已移入收藏";
            return null;
        });

        m.put("Order/order_info", r -> {
            int uid = r.uid();
            List<JsonObject> items = new ArrayList<>();
            if (r.num("enter_type") == 2) {
                for (JsonObject c : cartRows(r, uid)) items.add(o("car_id", I(c, "id"), "product_id", I(c, "product_id"), "spec_id", I(c, "spec_id"), "num", I(c, "num")));
            } else {
                items.add(o("car_id", 0, "product_id", r.num("product_id"), "spec_id", r.num("spec_id"), "num", Math.max(1, r.num("num"))));
            }
            JsonArray list = new JsonArray();
            double goods = 0;
            for (JsonObject it : items) {
                JsonObject p = productOf(r.s, I(it, "product_id")), sp = specOf(p, I(it, "spec_id"));
                goods += D(sp, "price") * I(it, "num");
                list.add(o("car_id", I(it, "car_id"), "product_id", I(p, "id"), "spec_id", I(sp, "id"), "num", I(it, "num"), "title", S(p, "title"),
                        "spec_title", S(sp, "title"), "spec_icon", r.img(S(sp, "icon")), "price", D(sp, "price"), "stock", I(sp, "stock")));
            }
            JsonObject addr = r.s.mine("addresses", uid).filter(a -> I(a, "is_default") == 1).findFirst().orElse(null);
            JsonArray coupons = MemberApi.usable(r, uid, "1,3", goods);
            JsonObject out = o("list", list, "total_price", Store.round(goods), "send_price", addr == null ? 0 : postage(r.s, I(addr, "province_id")),
                    "coupon_count", coupons.size(), "coupon_info", coupons);
            if (addr != null) out.add("default_address", addr);
            return out;
        });
        m.put("Order/get_send_price", r -> postage(r.s, r.id("province_id", "请选择收货地址")));
        m.put("Order/add_order", r -> {
            int uid = r.uid();
            JsonObject addr = parse(r.need("address_json", "请选择收货地址")).getAsJsonObject();
            if (S(addr, "username").isEmpty() || S(addr, "mobile").isEmpty() || S(addr, "address").isEmpty()) throw new Store.Fail(201, "请选择收货地址");
            JsonArray products = parse(r.need("product_info", "请选择商品")).getAsJsonArray();
            if (products.size() == 0) throw new Store.Fail(201, "请选择商品");
            JsonArray lines = new JsonArray();
            double goods = 0;
            for (JsonObject it : Store.objects(products)) {
                JsonObject p = productOf(r.s, I(it, "product_id")), sp = specOf(p, I(it, "spec_id"));
                int num = I(it, "num");
                if (num < 1) throw new Store.Fail(201, "商品数量有误");
                int want = num;
                for (JsonObject l : Store.objects(lines)) if (I(l, "spec_id") == I(sp, "id")) want += I(l, "num");
                if (want > I(sp, "stock")) throw new Store.Fail(201, S(p, "title") + "（" + S(sp, "title") + "）库存不足");
                goods += D(sp, "price") * num;
                lines.add(o("id", r.s.next(), "product_id", I(p, "id"), "spec_id", I(sp, "id"), "num", num, "price", D(sp, "price"),
                        "title", S(p, "title"), "icon", S(p, "icon"), "spec_title", S(sp, "title"), "spec_icon", S(sp, "icon"),
                        "is_comment", 0, "after_status", 0, "buyafter_id", 0));
            }
            JsonObject coupon = r.has("coupon_id") ? MemberApi.take(r, uid, r.num("coupon_id"), "1,3", goods) : null;
            double dk = coupon == null ? 0 : Math.min(goods, D(r.s.byId("coupons", I(coupon, "coupon_id")), "val"));
            double send = postage(r.s, I(addr, "province_id"));
            double pay = Store.round(goods - dk + send);
            JsonObject order = o("id", r.s.next(), "uid", uid, "order_number", r.s.orderNumber("SP"), "status", 1, "product_price", Store.round(goods),
                    "send_price", send, "coupon_price", dk, "pay_price", pay, "coupon_id", coupon == null ? 0 : I(coupon, "coupon_id"), "remark", r.str("remark"),
                    "order_user", S(addr, "username"), "order_mobile", S(addr, "mobile"),
                    "address", S(addr, "xx_address").isEmpty() ? S(addr, "pro_zone") + S(addr, "address") : S(addr, "xx_address"),
                    "paid", 0, "pay_time", "", "ship_time", "", "receive_time", "", "deadline", Store.seconds(Store.now()) + 1800, "close_reason", "",
                    "deleted", 0, "after_id", 0, "lines", lines, "create_time", Store.now());
            for (JsonObject l : Store.objects(lines)) {
                l.addProperty("order_id", I(order, "id"));
                l.addProperty("pay_price", goods > 0 ? Store.round(D(l, "price") * I(l, "num") * (goods - dk) / goods) : 0);
                JsonObject p = r.s.byId("products", I(l, "product_id"));
                JsonObject sp = specOf(p, I(l, "spec_id"));
                sp.addProperty("stock", I(sp, "stock") - I(l, "num"));
                p.addProperty("sales", I(p, "sales") + I(l, "num"));
            }
            Store.record(order, "订单已提交");
            r.s.t("orders").add(order);
            if (r.num("enter_type") == 2 && r.has("car_id")) r.s.t("cart").removeAll(cartRows(r, uid));
            if (pay <= 0) r.s.paid("orders", order);
            r.top.addProperty("countdown_time", countdown(order));
            r.msg = "下单成功";
            return o("order_id", I(order, "id"), "order_number", S(order, "order_number"), "pay_price", pay, "pay_status", I(order, "paid"));
        });
        m.put("Pay/Pay", pay("orders"));
        m.put("Pay/course_pay", pay("course_orders"));
        m.put("Pay/teacher_pay", pay("bookings"));
        m.put("Pay/vip_pay", pay("vip_orders"));

        m.put("Myorder/order_list", r -> {
            int type = r.num("type");
            return r.page(Store.newestFirst(orders(r.s, r.uid()).filter(o -> type == 0 || I(o, "status") == type)).stream()
                    .map(o -> order(r, o)).collect(Collectors.toList()));
        });
        m.put("Myorder/orderDetails", r -> order(r, orderOf(r)));
        m.put("Myorder/cancel_order", r -> {
            JsonObject order = orderOf(r);
            if (I(order, "status") != 1) throw new Store.Fail(201, "当前订单不能取消");
            close(r.s, order, "用户取消订单", true);
            r.msg = "订单已取消";
            return null;
        });
        m.put("Myorder/delorder", r -> {
            JsonObject order = orderOf(r);
            if (I(order, "status") < 4) throw new Store.Fail(201, "当前订单不能删除");
            order.addProperty("deleted", 1);
            r.msg = "删除成功";
            return null;
        });
        m.put("Myorder/sure_accept", r -> {
            JsonObject order = orderOf(r);
            if (I(order, "status") != 3) throw new Store.Fail(201, "当前订单不能确认收货");
            order.addProperty("status", 4);
            order.addProperty("receive_time", Store.now());
            Store.record(order, "已确认收货");
            r.msg = "确认收货成功";
            return null;
        });
        m.put("Myorder/logistics_details", r -> {
            JsonObject order = orderOf(r);
            if (S(order, "ship_time").isEmpty()) throw new Store.Fail(201, "订单尚未发货");
            JsonArray steps = new JsonArray();
            if (!S(order, "receive_time").isEmpty()) steps.add(o("time", S(order, "receive_time"), "context", "您的快件已签收，感谢使用顺丰速运"));
            steps.add(o("time", S(order, "ship_time"), "context", "快件已到达【" + S(order, "address").split(" ")[0] + "】转运中心，正在运输中"));
            steps.add(o("time", S(order, "ship_time"), "context", "商家已发货，顺丰速运 运单号：" + S(order, "kuaidi_hao")));
            return o("kuaidi_hao", S(order, "kuaidi_hao"), "kuaidi_company", "顺丰速运", "wuliu_info", steps);
        });
        m.put("Myorder/product_comment", r -> {
            int uid = r.uid();
            JsonObject order = orderOf(r);
            if (I(order, "status") != 4) throw new Store.Fail(201, "当前订单不能评价");
            JsonArray items = parse(r.need("comment_info", "请填写评价")).getAsJsonArray();
            if (items.size() == 0) throw new Store.Fail(201, "请填写评价");
            for (JsonObject it : Store.objects(items)) {
                JsonObject line = Store.objects(A(order, "lines")).stream().filter(l -> I(l, "product_id") == I(it, "return_id")).findFirst()
                        .orElseThrow(() -> new Store.Fail(201, "评价的商品不在该订单中"));
                JsonElement imgs = it.get("imgarr");
                String imgarr = imgs == null || imgs.isJsonNull() ? "" : imgs.isJsonArray() ? String.join(",", strings(imgs.getAsJsonArray())) : imgs.getAsString();
                r.s.t("comments").add(o("id", r.s.next(), "uid", uid, "type", 2, "return_id", I(line, "product_id"), "line_id", I(line, "id"),
                        "content", S(it, "content").isEmpty() ? "此用户没有填写评价" : S(it, "content"), "comment_type", Math.max(1, I(it, "comment_type")),
                        "imgarr", imgarr, "order_id", I(order, "id"), "create_time", Store.now()));
                line.addProperty("is_comment", 1);
            }
            order.addProperty("status", 5);
            Store.record(order, "已评价");
            r.msg = "评价成功";
            return null;
        });
        m.put("Myorder/check_comment", r -> {
            JsonObject order = orderOf(r);
            JsonArray a = new JsonArray();
            for (JsonObject c : r.s.t("comments")) {
                if (I(c, "order_id") != I(order, "id")) continue;
                JsonObject l = Store.objects(A(order, "lines")).stream().filter(x -> I(x, "id") == I(c, "line_id")).findFirst().orElse(new JsonObject());
                a.add(o("id", I(c, "id"), "product_id", I(c, "return_id"), "info_json", o("id", I(c, "return_id"), "icon", r.img(S(l, "icon")), "title", S(l, "title"),
                        "price", money(D(l, "price")), "num", I(l, "num")), "comment_info", o("content", S(c, "content"), "comment_type", I(c, "comment_type"),
                        "imgarr", r.imgs(S(c, "imgarr")))));
            }
            return a;
        });
        m.put("comment/delmy_comment", r -> {
            r.s.t("comments").remove(r.s.own("comments", r.id("comment_id", "评价不存在"), r.uid(), "评价不存在"));
            r.msg = "删除成功";
            return null;
        });
        m.put("Myorder/refund_list", r -> r.page(Store.newestFirst(r.s.mine("buyafters", r.uid())).stream().map(b -> {
            JsonObject order = r.s.row("orders", I(b, "order_id"));
            List<JsonObject> lines = lines(order, I(b, "order_listid"));
            return o("id", I(b, "id"), "order_number", S(order, "order_number"), "num", lines.stream().mapToInt(l -> I(l, "num")).sum(),
                    "info_json", o("icon", r.img(S(lines.get(0), "icon")), "title", S(lines.get(0), "title"), "price", money(D(b, "apply_price"))),
                    "after_status", o("status", I(b, "status"), "msg1", afterTitle(b), "msg2", afterTitle(b)));
        }).collect(Collectors.toList())));

        m.put("Buyafter/logistics_company", r -> Store.json(strings(r.s.list("couriers")).stream().map(t -> o("title", t)).collect(Collectors.toList())));
        m.put("Buyafter/apply_reason", r -> {
            JsonArray a = new JsonArray();
            List<String> reasons = strings(r.s.list("refund_reasons"));
            for (int i = 0; i < reasons.size(); i++) a.add(o("id", i + 1, "title", reasons.get(i)));
            return a;
        });
        m.put("Buyafter/buyafter_price", r -> {
            JsonObject order = orderOf(r);
            return o("price", refundable(r.s, order, r.num("order_listid")), "order_id", I(order, "id"), "order_listid", r.num("order_listid"));
        });
        m.put("Buyafter/add_apply", r -> {
            int uid = r.uid();
            JsonObject order = orderOf(r);
            int lineId = r.num("order_listid");
            if (I(order, "status") < 2 || I(order, "status") > 4) throw new Store.Fail(201, "当前订单不能申请售后");
            if (lineId > 0 && lines(order, lineId).isEmpty()) throw new Store.Fail(201, "商品不在该订单中");
            boolean busy = r.s.t("buyafters").stream().anyMatch(b -> I(b, "order_id") == I(order, "id") && I(b, "status") != -2 && I(b, "status") != 3
                    && (lineId == 0 || I(b, "order_listid") == 0 || I(b, "order_listid") == lineId));
            if (busy) throw new Store.Fail(201, "该商品已在售后处理中");
            double max = refundable(r.s, order, lineId);
            if (max <= 0) throw new Store.Fail(201, "没有可退的金额");
            double price = r.has("apply_price") ? Double.parseDouble(r.str("apply_price")) : max;
            if (price <= 0 || price > max) throw new Store.Fail(201, "退款金额不能超过" + money(max) + "元");
            int type = r.num("apply_type") == 2 ? 2 : 1;
            if (type == 2 && I(order, "status") == 2) throw new Store.Fail(201, "商品尚未发货，请选择仅退款");
            JsonObject b = o("id", r.s.next(), "uid", uid, "order_id", I(order, "id"), "order_listid", lineId, "order_number", r.s.orderNumber("SH"),
                    "product_id", lineId > 0 ? I(lines(order, lineId).get(0), "product_id") : I(A(order, "lines").get(0).getAsJsonObject(), "product_id"),
                    "apply_type", type, "reason_type", r.need("reason_type", "请选择退款原因"), "apply_price", Store.round(price), "content", r.str("content"),
                    "imgarr", r.str("imgarr"), "status", 0, "reason", "", "agree_time", "", "times", new JsonArray(), "create_time", Store.now());
            r.s.t("buyafters").add(b);
            after(r.s, b, 1, "您已提交" + (type == 1 ? "仅退款" : "退货退款") + "申请，等待商家处理");
            r.msg = "申请已提交";
            return I(b, "id");
        });
        m.put("Buyafter/refund_details", r -> {
            JsonObject b = r.s.own("buyafters", r.id("buyafter_id", "售后记录不存在"), r.uid(), "售后记录不存在");
            JsonObject order = r.s.row("orders", I(b, "order_id"));
            JsonObject details = o("id", I(b, "id"), "order_number", S(b, "order_number"), "product_id", I(b, "product_id"), "order_id", I(b, "order_id"),
                    "order_listid", I(b, "order_listid"), "apply_price", D(b, "apply_price"), "apply_type", I(b, "apply_type"), "reason_type", S(b, "reason_type"),
                    "content", S(b, "content"), "reason", S(b, "reason"), "after_status", o("status", I(b, "status"), "msg", afterTitle(b), "msg1", afterTitle(b), "msg2", afterTitle(b)),
                    "imgarr", r.imgs(S(b, "imgarr")), "create_time", S(b, "create_time"));
            if (!S(b, "kuaidi_hao").isEmpty()) details.addProperty("kuaidi_hao", S(b, "kuaidi_company") + " " + S(b, "kuaidi_hao"));
            long left = I(b, "status") == 2 && I(b, "apply_type") == 2 ? Math.max(0, Store.seconds(S(b, "agree_time")) + 7 * 86400 - Store.seconds(Store.now())) : 0;
            List<JsonObject> times = Store.newestFirst(Store.objects(A(b, "times")).stream());
            return o("details", details, "jhsy_time", left, "time_list", times, "order_status", I(order, "status"),
                    "kefu_mobile", r.s.seed.get("kefu_mobile").getAsString());
        });
        m.put("Buyafter/return_refund", r -> {
            JsonObject b = r.s.own("buyafters", r.id("buyafter_id", "售后记录不存在"), r.uid(), "售后记录不存在");
            if (r.has("buyafter_number") && !r.str("buyafter_number").equals(S(b, "order_number"))) throw new Store.Fail(201, "售后记录不存在");
            if (I(b, "status") != 1 && I(b, "status") != 2) throw new Store.Fail(201, "当前售后不能撤销");
            after(r.s, b, -2, "您已撤销售后申请");
            r.msg = "已撤销申请";
            return null;
        });
        m.put("Buyafter/add_kuaidi", r -> {
            JsonObject b = r.s.own("buyafters", r.id("buyafter_id", "售后记录不存在"), r.uid(), "售后记录不存在");
            if (I(b, "status") != 2 || I(b, "apply_type") != 2) throw new Store.Fail(201, "当前售后不需要寄回商品");
            b.addProperty("kuaidi_hao", r.need("kuaidi_hao", "请填写快递单号"));
            b.addProperty("kuaidi_company", r.need("kuaidi_company", "请选择快递公司"));
            after(r.s, b, 4, "您已寄回商品：" + S(b, "kuaidi_company") + " " + S(b, "kuaidi_hao"));
            r.msg = "提交成功";
            return null;
        });
    }

    // ---- helpers --------------------------------------------------------------------------------

    static Store.Api pay(String table) {
        return r -> {
            int uid = r.uid();
            String number = r.need("order_number", "订单不存在");
            JsonObject row = r.s.t(table).stream().filter(o -> S(o, "order_number").equals(number) && I(o, "uid") == uid).findFirst()
                    .orElseThrow(() -> new Store.Fail(201, "订单不存在"));
            if (table.equals("orders")) expire(r.s, row);
            if (I(row, "paid") == 1) throw new Store.Fail(201, "订单已支付");
            if (table.equals("orders") && I(row, "status") != 1) throw new Store.Fail(201, "订单已关闭");
            if (!r.str("pay_type").matches("[12]")) throw new Store.Fail(201, "请选择支付方式");
            return prepay(r.s.seed.getAsJsonObject("pay"), table, row, r.num("pay_type"));
        };
    }

    /**
     * Created on the first Alipay prepay and then reused for as long as the process runs; the key
     * is generated here, unlike Alipay, which signs an app-pay order string with the merchant's
     * application private key whose public key is registered with Alipay.
     */
    static KeyPair alipayKeys;

    /** The merchant's prepay for an order: WeChat's PayReq fields signed with the API key (2), or Alipay's order string signed RSA2 (1). */
    static Object prepay(JsonObject merchant, String table, JsonObject row, int payType) {
        String number = S(row, "order_number"), price = money(D(row, "pay_price"));
        if (payType == 2) {
            // The prepayid is made here from an MD5 over the table, order number, price and
            // creation time, cut to 28 hex characters after "wx", so repeated calls for the same
            // unpaid order give the same id; WeChat instead returns prepay_id from its
            // unified-order request.
            JsonObject wx = o("appid", S(merchant, "wx_appid"), "partnerid", S(merchant, "wx_mch_id"),
                    "prepayid", "wx" + md5(table + number + price + S(row, "create_time")).substring(0, 28), "package", "Sign=WXPay",
                    "noncestr", md5(number + System.nanoTime()), "timestamp", System.currentTimeMillis() / 1000);
            wx.addProperty("sign", md5(signed(wx) + "&key=" + S(merchant, "wx_key")).toUpperCase());
            return wx;
        }
        JsonObject ali = o("app_id", S(merchant, "alipay_appid"), "method", "alipay.trade.app.pay", "charset", "utf-8", "sign_type", "RSA2",
                "timestamp", Store.now(), "version", "1.0", "biz_content", o("out_trade_no", number, "total_amount", price,
                        "subject", "订单" + number, "product_code", "QUICK_MSECURITY_PAY").toString());
        try {
            // A new RSA key pair is generated when none is held yet, unlike Alipay, which expects
            // the merchant's own registered key; a signature made here therefore checks only
            // against this process's public key.
            if (alipayKeys == null) alipayKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(alipayKeys.getPrivate());
            rsa.update(signed(ali).getBytes(StandardCharsets.UTF_8));
            ali.addProperty("sign", Base64.getEncoder().encodeToString(rsa.sign()));
            StringBuilder order = new StringBuilder();
            for (String k : ali.keySet()) order.append(order.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(S(ali, k), "UTF-8"));
            return order.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields as the payment services sign them: sorted by name, key=value joined with &. */
    static String signed(JsonObject fields) {
        return fields.keySet().stream().sorted().map(k -> k + "=" + S(fields, k)).collect(Collectors.joining("&"));
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonElement parse(String json) {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new Store.Fail(201, "参数格式错误");
        }
    }

    static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    static JsonObject productOf(Store s, int id) {
        JsonObject p = s.byId("products", id);
        if (p == null) throw new Store.Fail(201, "商品不存在或已下架");
        return p;
    }

    static JsonObject specOf(JsonObject p, int specId) {
        JsonObject sp = Store.byId(A(p, "specs"), specId);
        if (sp == null) throw new Store.Fail(201, "请选择商品规格");
        return sp;
    }

    static int carNum(Store s, int uid) { return s.mine("cart", uid).mapToInt(c -> I(c, "num")).sum(); }

    static List<JsonObject> cartRows(Store.Req r, int uid) {
        List<String> ids = Arrays.asList(r.need("car_id", "请选择商品").split(","));
        List<JsonObject> rows = r.s.mine("cart", uid).filter(c -> ids.contains(String.valueOf(I(c, "id")))).collect(Collectors.toList());
        if (rows.isEmpty()) throw new Store.Fail(201, "购物车中没有这些商品");
        return rows;
    }

    static JsonObject cartItem(Store.Req r, JsonObject c) {
        JsonObject p = r.s.byId("products", I(c, "product_id"));
        JsonObject sp = Store.byId(A(p, "specs"), I(c, "spec_id"));
        int stock = I(sp, "stock");
        return o("car_id", I(c, "id"), "product_id", I(p, "id"), "spec_id", I(sp, "id"), "title", S(p, "title"), "spec_title", S(sp, "title"),
                "spec_icon", r.img(S(sp, "icon")), "price", D(sp, "price"), "num", I(c, "num"), "stock", stock,
                "kc_status", stock == 0 ? 1 : I(c, "num") > stock ? 2 : 0);
    }

    static JsonObject product(Store.Req r, JsonObject p, int uid) {
        int id = I(p, "id");
        List<JsonObject> specs = Store.objects(A(p, "specs"));
        double price = specs.stream().mapToDouble(x -> D(x, "price")).min().orElse(0);
        JsonObject o = o("id", id, "title", S(p, "title"), "price", money(price), "show_price", D(p, "show_price"), "icon", r.img(S(p, "icon")),
                "sales", I(p, "sales"), "stock", specs.stream().mapToLong(x -> I(x, "stock")).sum());
        JsonArray imgs = new JsonArray(), specList = new JsonArray();
        for (JsonElement e : A(p, "imgs")) imgs.add(o("imgurl", r.img(e.getAsString())));
        for (JsonObject x : specs) specList.add(o("id", I(x, "id"), "title", S(x, "title"), "price", D(x, "price"), "stock", I(x, "stock"), "icon", r.img(S(x, "icon"))));
        List<JsonObject> comments = Store.newestFirst(r.s.t("comments").stream().filter(c -> I(c, "type") == 2 && I(c, "return_id") == id));
        o.addProperty("car_num", carNum(r.s, uid));
        o.add("imgarr", imgs);
        o.addProperty("no_area", S(p, "no_area"));
        o.add("coupon_list", MemberApi.offered(r, uid, "1,3"));
        o.addProperty("content", r.html(S(p, "content")));
        o.addProperty("comment_num", comments.size());
        o.add("comment_list", Store.json(comments.stream().limit(3).map(c -> CourseApi.comment(r, c)).collect(Collectors.toList())));
        o.addProperty("is_collect", CourseApi.collected(r.s, uid, 3, id, 0) ? 1 : 0);
        o.addProperty("share_url", r.link("product/" + id));
        o.add("spec_list", specList);
        return o;
    }

    static double postage(Store s, int province) {
        JsonObject p = s.seed.getAsJsonObject("postage");
        return p.has(String.valueOf(province)) ? p.get(String.valueOf(province)).getAsDouble() : p.get("default").getAsDouble();
    }

    static Stream<JsonObject> orders(Store s, int uid) {
        return s.mine("orders", uid).filter(o -> I(o, "deleted") == 0).peek(o -> expire(s, o));
    }

    static JsonObject orderOf(Store.Req r) {
        int id = r.id("order_id", "订单不存在");
        return orders(r.s, r.uid()).filter(o -> I(o, "id") == id).findFirst().orElseThrow(() -> new Store.Fail(201, "订单不存在"));
    }

    static void expire(Store s, JsonObject order) {
        if (I(order, "status") == 1 && countdown(order) == 0) close(s, order, "超时未支付，订单已自动关闭", true);
    }

    static long countdown(JsonObject order) {
        return I(order, "status") != 1 ? 0 : Math.max(0, I(order, "deadline") - Store.seconds(Store.now()));
    }

    static void close(Store s, JsonObject order, String reason, boolean restock) {
        order.addProperty("status", 6);
        order.addProperty("close_reason", reason);
        Store.record(order, "订单已关闭：" + reason);
        if (!restock) return;
        for (JsonObject l : Store.objects(A(order, "lines"))) {
            JsonObject sp = Store.byId(A(s.byId("products", I(l, "product_id")), "specs"), I(l, "spec_id"));
            sp.addProperty("stock", I(sp, "stock") + I(l, "num"));
        }
        MemberApi.release(s, order);
    }

    static List<JsonObject> lines(JsonObject order, int lineId) {
        return Store.objects(A(order, "lines")).stream().filter(l -> lineId == 0 || I(l, "id") == lineId).collect(Collectors.toList());
    }

    static double refundable(Store s, JsonObject order, int lineId) {
        double taken = s.t("buyafters").stream().filter(b -> I(b, "order_id") == I(order, "id") && I(b, "status") != -2 && I(b, "status") != 3)
                .mapToDouble(b -> D(b, "apply_price")).sum();
        double left = Store.round(D(order, "pay_price") - taken);
        return lineId == 0 ? left : Math.min(left, D(lines(order, lineId).get(0), "pay_price"));
    }

    /** Moves an after-sale to a status, mirrors it on its order line(s) and notes it in its timeline. */
    static void after(Store s, JsonObject b, int status, String note) {
        b.addProperty("status", status);
        b.getAsJsonArray("times").add(o("content", note, "create_time", Store.now()));
        JsonObject order = s.row("orders", I(b, "order_id"));
        for (JsonObject l : lines(order, I(b, "order_listid"))) {
            l.addProperty("after_status", status == -2 ? 0 : status);
            l.addProperty("buyafter_id", I(b, "id"));
        }
        if (I(b, "order_listid") == 0) order.addProperty("after_id", status == -2 ? 0 : I(b, "id"));
        s.message(I(b, "uid"), 7, I(b, "id"), "售后进度", note);
    }

    static String afterTitle(JsonObject b) {
        switch (I(b, "status")) {
            case -2: return "已撤销";
            case 1: return "待商家处理";
            case 2: return I(b, "apply_type") == 1 ? "退款中" : "待寄回商品";
            case 3: return "商家已拒绝";
            case 4: return "商品已寄回";
            case 5: return "退款成功";
            default: return "退款中";
        }
    }

    static JsonObject order(Store.Req r, JsonObject order) {
        int status = I(order, "status");
        JsonObject info = o("status", status, "msg", ORDER_STATUS[status], "msg1", ORDER_STATUS[status],
                "msg2", status == 6 ? S(order, "close_reason") : status == 1 ? "请在30分钟内完成支付" : S(A(order, "records").get(A(order, "records").size() - 1).getAsJsonObject(), "content"));
        JsonObject after = r.s.row("buyafters", I(order, "after_id"));
        if (after != null)
            info = o("status", I(after, "status"), "msg", "售后：" + afterTitle(after), "msg1", afterTitle(after), "msg2", afterTitle(after));
        JsonArray sons = new JsonArray();
        for (JsonObject l : Store.objects(A(order, "lines"))) {
            JsonObject b = r.s.row("buyafters", I(l, "buyafter_id"));
            sons.add(o("id", I(l, "id"), "order_id", I(order, "id"), "product_id", I(l, "product_id"), "num", I(l, "num"), "pay_price", money(D(l, "pay_price")),
                    "is_comment", I(l, "is_comment"), "after_status", I(l, "after_status"), "buyafter_id", I(l, "buyafter_id"),
                    "buyafter_info", o("after_status", I(l, "after_status"), "msg2", b == null || I(l, "after_status") == 0 ? "" : afterTitle(b)),
                    "info_json", o("id", I(l, "product_id"), "title", S(l, "title"), "icon", r.img(S(l, "icon")), "spec_icon", r.img(S(l, "spec_icon")),
                            "spec_title", S(l, "spec_title"), "price", money(D(l, "price")))));
        }
        JsonObject o = o("id", I(order, "id"), "uid", I(order, "uid"), "order_number", S(order, "order_number"), "create_time", S(order, "create_time"),
                "pay_time", S(order, "pay_time"), "pay_price", money(D(order, "pay_price")), "product_price", money(D(order, "product_price")),
                "coupon_price", money(D(order, "coupon_price")), "send_price", money(D(order, "send_price")), "countdown_time", countdown(order),
                "after_status", after == null ? 0 : I(after, "status"), "status_info", info, "son_list", sons);
        o.addProperty("remark", S(order, "remark"));
        o.addProperty("kefu_mobile", r.s.seed.get("kefu_mobile").getAsString());
        o.addProperty("order_user", S(order, "order_user"));
        o.addProperty("order_mobile", S(order, "order_mobile"));
        o.addProperty("address", S(order, "address"));
        o.add("order_recode", Store.json(Store.newestFirst(Store.objects(A(order, "records")).stream())));
        o.add("imgarr", new JsonArray());
        return o;
    }
}
