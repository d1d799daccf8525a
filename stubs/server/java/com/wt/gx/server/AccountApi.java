// Stand-in for the app's server: Account/* (codes, sign-in, WeChat binding, password, start page,
// agreement texts). Codes go to the stand-in's log instead of an SMS.
package com.wt.gx.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static com.wt.gx.server.Store.I;
import static com.wt.gx.server.Store.S;
import static com.wt.gx.server.Store.o;

class AccountApi {
    static final Random RANDOM = new Random();
    static final String[] OPENIDS = {"", "wx_openid", "qq_openid", "wb_openid"};

    static void register(Map<String, Store.Api> m) {
        m.put("Account/yzm", r -> {
            String mobile = mobile(r, "mobile");
            int type = r.num("type");
            JsonObject u = r.s.userBy("mobile", mobile);
            if (type == 3 && u == null) throw new Store.Fail(201, "该手机号未注册");
            if (type == 4 && u != null) throw new Store.Fail(201, "该手机号已被使用");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            r.s.codes.put(mobile, code);
            System.out.println("[stand-in] verification code for " + mobile + ": " + code);
            r.msg = "验证码已发送";
            return null;
        });
        m.put("Account/yzm_login", r -> {
            String mobile = mobile(r, "mobile");
            r.s.checkCode(mobile, r.str("yzm"));
            JsonObject u = r.s.userBy("mobile", mobile);
            if (u == null) {
                u = r.s.newUser(mobile);
                JsonObject inviter = r.s.userBy("codeid", r.str("visit_code"));
                if (r.has("visit_code") && inviter == null) throw new Store.Fail(201, "邀请码不存在");
                if (inviter != null) u.addProperty("inviter", I(inviter, "uid"));
                r.s.t("users").add(u);
            }
            r.msg = "登录成功";
            return login(r, u);
        });
        m.put("Account/login", r -> {
            JsonObject u = r.s.userBy("mobile", mobile(r, "mobile"));
            String password = r.need("password", "请输入密码");
            if (u == null) throw new Store.Fail(201, "该手机号未注册，请使用验证码登录");
            if (!password.equals(S(u, "password"))) throw new Store.Fail(201, "账号或密码错误");
            r.msg = "登录成功";
            return login(r, u);
        });
        m.put("Account/three_login", r -> {
            String key = openidKey(r.num("three_type"));
            JsonObject u = r.s.userBy(key, r.need(key, "缺少第三方账号信息"));
            if (u == null) {
                JsonObject blank = MemberApi.userInfo(r, o("username", r.str("username")));
                blank.addProperty("is_bang", 0);
                blank.addProperty("token", "");
                return blank;
            }
            r.msg = "登录成功";
            return login(r, u);
        });
        m.put("Account/bang_mobile", r -> {
            String mobile = mobile(r, "mobile");
            r.s.checkCode(mobile, r.str("yzm"));
            JsonObject u = r.s.userBy("mobile", mobile);
            if (u == null) {
                u = r.s.newUser(mobile);
                if (r.has("nickname")) u.addProperty("username", r.str("nickname"));
                r.s.t("users").add(u);
            }
            if (r.num("three_type") > 0) {
                String key = openidKey(r.num("three_type"));
                String openid = r.need(key, "缺少第三方账号信息");
                JsonObject other = r.s.userBy(key, openid);
                if (other != null && other != u) throw new Store.Fail(201, "该账号已绑定其他手机号");
                u.addProperty(key, openid);
            }
            r.msg = "绑定成功";
            return login(r, u);
        });
        m.put("Account/verify_yzm", r -> {
            String mobile = mobile(r, "mobile");
            r.s.checkCode(mobile, r.str("yzm"));
            r.s.verified.put(mobile, r.str("yzm"));
            r.msg = "验证成功";
            return null;
        });
        m.put("Account/forgetPass", r -> {
            String mobile = mobile(r, "mobile");
            String password = r.need("password", "请输入新密码");
            if (!password.equals(r.str("re_password"))) throw new Store.Fail(201, "两次输入的密码不一致");
            if (password.length() < 6) throw new Store.Fail(201, "密码至少6位");
            JsonObject u = r.s.userBy("mobile", mobile);
            if (u == null) throw new Store.Fail(201, "该手机号未注册");
            if (!r.str("yzm").equals(r.s.verified.remove(mobile))) throw new Store.Fail(201, "请先验证手机号");
            u.addProperty("password", password);
            r.msg = "密码设置成功";
            return null;
        });
        m.put("Account/start_page", r -> o("imgurl", r.img(r.s.seed.get("start_image").getAsString()), "is_recommend", r.num("is_recommend")));
        m.put("Account/auth_info", r -> {
            JsonObject a = r.s.seed.getAsJsonObject("agreements").getAsJsonObject(r.str("type"));
            if (a == null) throw new Store.Fail(201, "协议类型错误");
            return o("title", S(a, "title"), "content", S(a, "content"));
        });
    }

    static String mobile(Store.Req r, String key) {
        String mobile = r.need(key, "请输入手机号");
        if (!mobile.matches("1\\d{10}")) throw new Store.Fail(201, "手机号格式错误");
        return mobile;
    }

    static String openidKey(int type) {
        if (type < 1 || type > 3) throw new Store.Fail(201, "第三方类型错误");
        return OPENIDS[type];
    }

    static JsonObject login(Store.Req r, JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        r.s.tokens.put(token, u);
        r.s.vipCheck(u);
        JsonObject info = MemberApi.userInfo(r, u);
        info.addProperty("token", token);
        return info;
    }
}
