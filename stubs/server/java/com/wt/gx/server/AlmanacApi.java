// Stand-in for the app's server: the almanac answers of Appindex/* (zodiac almanac, constellations,
// eight-character chart with its history, dream dictionary), computed with cn.6tail:lunar.
package com.wt.gx.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nlf.calendar.EightChar;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.eightchar.DaYun;
import com.nlf.calendar.util.LunarUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import static com.wt.gx.server.Store.S;
import static com.wt.gx.server.Store.o;

class AlmanacApi {
    static final String[] ASTRO = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};
    static final String[] ASTRO_DATE = {"3.21-4.19", "4.20-5.20", "5.21-6.21", "6.22-7.22", "7.23-8.22", "8.23-9.22", "9.23-10.23", "10.24-11.22", "11.23-12.21", "12.22-1.19", "1.20-2.18", "2.19-3.20"};
    static final String[] COLORS = {"红色", "橙色", "金色", "绿色", "青色", "蓝色", "紫色", "白色", "银色", "黑色"};
    static final String[] TIPS = {"适合整理计划，按部就班推进手头的事。", "人际往来顺利，不妨主动沟通。", "财务上宜稳健，避免冲动消费。",
            "注意劳逸结合，早些休息。", "学习新事物效率高，可以多读书。", "感情上多些耐心与体贴。"};
    static final String[] SAN_HE = {"申子辰", "寅午戌", "巳酉丑", "亥卯未"};
    static final String TAOHUA = "酉卯午子", YIMA = "寅申亥巳", JIANGXING = "子午酉卯", HUAGAI = "辰戌丑未", WENCHANG = "巳午申酉申酉亥子寅卯";
    static final String[] GUIREN = {"丑未", "子申", "亥酉", "亥酉", "丑未", "子申", "丑未", "寅午", "卯巳", "卯巳"};

    static void register(Map<String, Store.Api> m) {
        m.put("Appindex/zodiac", r -> {
            int[] d = date(r.need("date", "请选择日期"), "yyyy-MM-dd");
            JsonArray a = new JsonArray();
            a.add(zodiac(Solar.fromYmd(d[0], d[1], d[2])));
            return a;
        });
        m.put("Appindex/astro_list", r -> {
            JsonArray a = new JsonArray();
            for (int i = 0; i < 12; i++) a.add(o("astroid", i + 1, "astroname", ASTRO[i], "date", ASTRO_DATE[i], "pic", r.img("astro-" + (i + 1) + ".png")));
            return a;
        });
        m.put("Appindex/get_horoscope", r -> {
            JsonObject u = r.guest();
            int id;
            if (r.num("type") == 2) {
                id = r.id("astroid", "请选择星座");
                if (id > 12) throw new Store.Fail(201, "星座不存在");
            } else {
                id = signOf(u == null || S(u, "birthday").isEmpty() ? Solar.fromCalendar(java.util.Calendar.getInstance()) : solar(S(u, "birthday")));
            }
            return horoscope(r, id);
        });
        m.put("Appindex/eight_tray", r -> {
            int uid = r.uid();
            String name = r.need("name", "请输入姓名");
            int sex = r.num("sex");
            if (!r.str("sex").matches("[01]")) throw new Store.Fail(201, "请选择性别");
            r.need("city", "请选择出生地点");
            int[] t = date(r.need("birthday", "请选择出生时间"), "yyyy-MM-dd HH:mm");
            boolean lunarDate = r.num("islunar") == 1;
            Lunar lunar;
            try {
                lunar = lunarDate ? Lunar.fromYmdHms(t[0], r.num("islunarmonth") == 1 ? -t[1] : t[1], t[2], t[3], t[4], 0)
                        : Solar.fromYmdHms(t[0], t[1], t[2], t[3], t[4], 0).getLunar();
            } catch (IllegalArgumentException e) {
                throw new Store.Fail(201, "出生日期不存在");
            }
            JsonObject result = eightTray(lunar, sex);
            r.s.t("trays").add(o("id", r.s.next(), "uid", uid, "name", name, "sex", sex, "year", t[0], "month", t[1], "day", t[2],
                    "hour", t[3], "minute", t[4], "islunar", lunarDate ? 1 : 0, "city", r.str("city"), "istaiyang", r.num("istaiyang"),
                    "result", result, "create_time", Store.now()));
            return result;
        });
        m.put("Appindex/history_tray", r -> {
            String key = r.str("keywords");
            return r.page(Store.newestFirst(r.s.mine("trays", r.uid()).filter(t -> S(t, "name").contains(key))));
        });
        m.put("Appindex/history_tray_del", r -> {
            r.s.t("trays").remove(r.s.own("trays", r.id("h_id", "记录不存在"), r.uid(), "记录不存在"));
            r.msg = "删除成功";
            return null;
        });
        m.put("Appindex/zhou_dream", r -> {
            String key = r.str("keywords");
            List<JsonObject> hits = Store.objects(r.s.list("dreams")).stream()
                    .filter(d -> S(d, "name").contains(key) || S(d, "content").contains(key)).collect(Collectors.toList());
            JsonArray list = new JsonArray();
            hits.stream().skip((r.page() - 1) * 10L).limit(10).forEach(d -> list.add(o("name", S(d, "name"), "content", S(d, "content"))));
            return o("total", hits.size(), "list", list);
        });
    }

    static int[] date(String text, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(f.parse(text));
        } catch (ParseException e) {
            throw new Store.Fail(201, "日期格式错误");
        }
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    static Solar solar(String ymd) {
        int[] d = date(ymd.length() > 10 ? ymd.substring(0, 10) : ymd, "yyyy-MM-dd");
        return Solar.fromYmd(d[0], d[1], d[2]);
    }

    static int signOf(Solar s) { return Arrays.asList(ASTRO).indexOf(s.getXingZuo() + "座") + 1; }

    static JsonObject zodiac(Solar s) {
        Lunar l = s.getLunar();
        return o("yangli", s.toYmd(), "week", "星期" + s.getWeekInChinese(),
                "tiangandizhiyear", l.getYearInGanZhi(), "tiangandizhimonth", l.getMonthInGanZhi(), "tiangandizhiday", l.getDayInGanZhi(),
                "shengxiao", l.getYearShengXiao(), "lubarmonth", l.getMonthInChinese() + "月", "lunarday", l.getDayInChinese(),
                "lmonthname", l.getSeason(), "jieqi", l.getJieQi(), "lunar_festival", String.join(" ", l.getFestivals()),
                "festival", String.join(" ", s.getFestivals()),
                "fitness", String.join(".", l.getDayYi()), "taboo", String.join(".", l.getDayJi()),
                "chongsha", "冲" + l.getDayChongShengXiao() + "(" + l.getDayChongGan() + l.getDayChong() + ")煞" + l.getDaySha(),
                "suisha", "岁煞" + l.getDaySha(),
                "shenwei", "喜神：" + l.getDayPositionXiDesc() + " 福神：" + l.getDayPositionFuDesc() + " 财神：" + l.getDayPositionCaiDesc()
                        + " 阳贵：" + l.getDayPositionYangGuiDesc() + " 阴贵：" + l.getDayPositionYinGuiDesc(),
                "jianshen", l.getZhiXing(), "taishen", l.getDayPositionTai().trim().replaceAll("\\s+", ","),
                "pengzu", l.getPengZuGan() + " " + l.getPengZuZhi(),
                "xingsu", l.getGong() + "方" + l.getXiu() + l.getZheng() + l.getAnimal() + "-" + l.getXiuLuck());
    }

    /** A sign's fortune: today's scores (0-5) derived from the sign and today's date, the year's texts from the sign and year. */
    static JsonObject horoscope(Store.Req r, int id) {
        Solar today = Solar.fromCalendar(java.util.Calendar.getInstance());
        String name = ASTRO[id - 1];
        Random day = new Random(id * 1000003L + today.getYear() * 10000L + today.getMonth() * 100L + today.getDay());
        double[] sc = new double[5];
        // These scores are made up, not read from any horoscope source. (3 + nextInt(8)) / 2 gives
        // 1.5 to 5.0 in half steps, and the result is the same all day for one sign because the
        // seed is the sign and the date. For example, nextInt returning 5 gives 4.0, which level
        // calls 不错.
        for (int i = 0; i < 5; i++) sc[i] = (3 + day.nextInt(8)) / 2.0;
        JsonObject todayObj = o("summary", sc[0], "love", sc[1], "career", sc[2], "money", sc[3], "health", sc[4],
                "color", COLORS[day.nextInt(COLORS.length)], "number", 1 + day.nextInt(9), "star", ASTRO[(id - 1 + (day.nextBoolean() ? 4 : 8)) % 12],
                "presummary", name + "今日整体运势" + level(sc[0]) + "，爱情" + level(sc[1]) + "，事业" + level(sc[2]) + "，财运" + level(sc[3]) + "。" + TIPS[day.nextInt(TIPS.length)]);
        Random year = new Random(id * 7919L + today.getYear());
        String y = today.getYear() + "年";
        JsonObject yearObj = o("summary", y + name + "整体运势" + level((3 + year.nextInt(8)) / 2.0) + "。" + TIPS[year.nextInt(TIPS.length)],
                "love", y + "感情运" + level((3 + year.nextInt(8)) / 2.0) + "，" + TIPS[5],
                "career", y + "事业运" + level((3 + year.nextInt(8)) / 2.0) + "，" + TIPS[0],
                "money", y + "财运" + level((3 + year.nextInt(8)) / 2.0) + "，" + TIPS[2]);
        return o("astroid", id, "astroname", name, "date", ASTRO_DATE[id - 1], "pic", r.img("astro-" + id + ".png"),
                "pic2", r.img("astro-" + id + "-small.png"), "today", todayObj, "year", yearObj);
    }

    static String level(double score) { return score >= 4.5 ? "极佳" : score >= 3.5 ? "不错" : score >= 2.5 ? "平稳" : "欠佳"; }

    /** The eight-character chart as EightTrayResultAct reads it (see notes/api.md 3.5). */
    static JsonObject eightTray(Lunar lunar, int sex) {
        EightChar ec = lunar.getEightChar();
        String[] pillars = {ec.getYear(), ec.getMonth(), ec.getDay(), ec.getTime()};
        List<List<String>> hide = Arrays.asList(ec.getYearHideGan(), ec.getMonthHideGan(), ec.getDayHideGan(), ec.getTimeHideGan());
        List<List<String>> gods = Arrays.asList(ec.getYearShiShenZhi(), ec.getMonthShiShenZhi(), ec.getDayShiShenZhi(), ec.getTimeShiShenZhi());
        JsonArray grid = new JsonArray();
        for (int k = 0; k < 3; k++) {
            List<String> row = new ArrayList<>();
            for (int j = 0; j < 4; j++) row.add(k < hide.get(j).size() ? hide.get(j).get(k) + gods.get(j).get(k) : "");
            grid.add(Store.json(row));
        }
        JsonArray qiankunzao = new JsonArray();
        qiankunzao.add(Store.json(Arrays.asList(ec.getYearShiShenGan(), ec.getMonthShiShenGan(), ec.getDayShiShenGan(), ec.getTimeShiShenGan())));
        qiankunzao.add(Store.json(Arrays.asList(pillars)));
        qiankunzao.add(grid);
        String dayGan = ec.getDayGan();
        JsonArray shensha = new JsonArray();
        for (String pillar : pillars) {
            String zhi = pillar.substring(1);
            Set<String> stars = new LinkedHashSet<>();
            if (GUIREN["甲乙丙丁戊己庚辛壬癸".indexOf(dayGan)].contains(zhi)) stars.add("天乙贵人");
            if (WENCHANG.charAt("甲乙丙丁戊己庚辛壬癸".indexOf(dayGan)) == zhi.charAt(0)) stars.add("文昌贵人");
            for (String base : new String[]{ec.getYearZhi(), ec.getDayZhi()}) {
                int g = 0;
                while (!SAN_HE[g].contains(base)) g++;
                if (TAOHUA.charAt(g) == zhi.charAt(0)) stars.add("桃花");
                if (YIMA.charAt(g) == zhi.charAt(0)) stars.add("驿马");
                if (JIANGXING.charAt(g) == zhi.charAt(0)) stars.add("将星");
                if (HUAGAI.charAt(g) == zhi.charAt(0)) stars.add("华盖");
            }
            shensha.add(Store.json(stars));
        }
        DaYun[] yun = ec.getYun(sex == 1 ? 1 : 0).getDaYun(10);
        List<Object> sui = new ArrayList<>(), year = new ArrayList<>(), shishen = new ArrayList<>(), ganzhi = new ArrayList<>(), nayin = new ArrayList<>();
        for (int i = 1; i < yun.length; i++) {
            String gz = yun[i].getGanZhi();
            sui.add(yun[i].getStartAge() + "岁");
            year.add(yun[i].getStartYear());
            shishen.add(LunarUtil.SHI_SHEN_GAN.get(dayGan + gz.substring(0, 1)));
            ganzhi.add(gz);
            nayin.add(LunarUtil.NAYIN.get(gz));
        }
        return o("qiankunzao", qiankunzao,
                "nayin", Arrays.asList(ec.getYearNaYin(), ec.getMonthNaYin(), ec.getDayNaYin(), ec.getTimeNaYin()),
                "xunkong", Arrays.asList(ec.getYearXunKong(), ec.getMonthXunKong(), ec.getDayXunKong(), ec.getTimeXunKong()),
                "shensha", shensha, "taiyuan", ec.getTaiYuan(), "minggong", ec.getMingGong(),
                "lunar", lunar.toString(), "solar", lunar.getSolar().toYmdHms(), "sex", sex == 1 ? "乾造" : "坤造",
                "dayun", o("sui", sui, "year", year, "shishen", shishen, "ganzhi", ganzhi, "nayin", nayin));
    }
}
