package com.wt.gx.server;

import static com.wt.gx.server.Store.D;
import static com.wt.gx.server.Store.I;
import static com.wt.gx.server.Store.S;

import com.google.gson.JsonObject;

/** What the payment service, the SMS gateway and the merchant do to the running stand-in's store, for the tests alone. */
public final class TestHooks {
    private TestHooks() {}

    /** Marks an unpaid order (shop, course, teacher booking or VIP) as paid, as a payment service would; false when no unpaid order has that number. */
    public static boolean markPaid(String orderNumber) {
        Store s = BackendServer.running.store;
        synchronized (s) {
            for (String table : new String[]{"orders", "course_orders", "bookings", "vip_orders"}) {
                for (JsonObject row : s.t(table)) {
                    if (!S(row, "order_number").equals(orderNumber)) continue;
                    if (I(row, "paid") == 1 || ("orders".equals(table) && I(row, "status") != 1)) return false;
                    s.paid(table, row);
                    return true;
                }
            }
            return false;
        }
    }

    /** The verification code last sent to a mobile (the stand-in logs it instead of an SMS). */
    public static String codeFor(String mobile) {
        Store s = BackendServer.running.store;
        synchronized (s) { return s.codes.get(mobile); }
    }

    /** Ships a paid shop order, as the merchant would. */
    public static boolean shipOrder(String orderNumber) {
        Store s = BackendServer.running.store;
        synchronized (s) {
            JsonObject order = s.t("orders").stream().filter(o -> S(o, "order_number").equals(orderNumber) && I(o, "status") == 2).findFirst().orElse(null);
            if (order == null) return false;
            order.addProperty("status", 3);
            order.addProperty("ship_time", Store.now());
            order.addProperty("kuaidi_hao", "SF" + (1000000000L + I(order, "id")));
            Store.record(order, "商家已发货");
            s.message(I(order, "uid"), 3, I(order, "id"), "订单已发货", "您的订单" + orderNumber + "已发货");
            return true;
        }
    }

    /** Decides a course, booking or VIP refund (Teacher/apply_refund), as the merchant would. */
    public static boolean reviewRefund(int refundId, boolean approve) {
        Store s = BackendServer.running.store;
        synchronized (s) {
            JsonObject f = s.row("refunds", refundId);
            if (f == null || I(f, "check_status") != 1) return false;
            JsonObject row = s.row(MemberApi.REFUND_TABLES[I(f, "type")], I(f, "order_id"));
            f.addProperty("check_status", approve ? 2 : 3);
            row.addProperty("refund_status", approve ? 2 : 3);
            if (approve) {
                f.addProperty("refund_price", D(f, "apply_price"));
                f.addProperty("agree_time", Store.now());
                s.flow(I(f, "uid"), 1, "退款" + S(f, "order_number"), D(f, "apply_price"));
                if (I(f, "type") == 3) s.userById(I(f, "uid")).addProperty("valid_time", Store.now());
            } else {
                f.addProperty("check_reason", "不符合退款条件，如有疑问请联系客服");
                f.addProperty("refuse_time", Store.now());
            }
            return true;
        }
    }

    /** Moves a shop after-sale on, as the merchant would: approves or rejects it, or completes it after the goods came back. */
    public static boolean reviewAfterSale(int buyafterId, boolean approve) {
        Store s = BackendServer.running.store;
        synchronized (s) {
            JsonObject b = s.row("buyafters", buyafterId);
            if (b == null) return false;
            int st = I(b, "status");
            if (st == 1 && !approve || st == 4 && !approve) {
                b.addProperty("reason", "商家审核未通过，如有疑问请联系客服");
                ShopApi.after(s, b, 3, "商家拒绝了您的申请");
            } else if (st == 1) {
                b.addProperty("agree_time", Store.now());
                ShopApi.after(s, b, 2, I(b, "apply_type") == 1 ? "商家已同意退款" : "商家已同意，请在7天内寄回商品");
            } else if (st == 2 && I(b, "apply_type") == 1 || st == 4 || st == 6) {
                ShopApi.after(s, b, 5, "退款成功，" + Store.money(D(b, "apply_price")) + "元已退回您的账户");
                s.flow(I(b, "uid"), 1, "售后退款" + S(b, "order_number"), D(b, "apply_price"));
                if (I(b, "order_listid") == 0) ShopApi.close(s, s.row("orders", I(b, "order_id")), "退款成功", false);
            } else {
                return false;
            }
            return true;
        }
    }

    /** Sets a product spec's price, as the merchant would; returns the price it had. */
    public static double specPrice(int specId, double price) {
        Store s = BackendServer.running.store;
        synchronized (s) {
            for (JsonObject p : Store.objects(s.list("products"))) {
                JsonObject spec = Store.byId(Store.A(p, "specs"), specId);
                if (spec == null) continue;
                double old = D(spec, "price");
                spec.addProperty("price", price);
                return old;
            }
            throw new IllegalArgumentException("no spec " + specId);
        }
    }

    /** Sets the postage to a province, as the merchant would; returns the postage it had. */
    public static double postage(int provinceId, double price) {
        Store s = BackendServer.running.store;
        synchronized (s) {
            JsonObject postage = s.seed.getAsJsonObject("postage");
            double old = ShopApi.postage(s, provinceId);
            postage.addProperty(String.valueOf(provinceId), price);
            return old;
        }
    }
}
