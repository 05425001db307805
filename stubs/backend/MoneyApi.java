// Stand-in for the member's money methods (coupons, funds, withdrawals, bonus, red packets, SMS codes) of http://m.api.hotels.example/members.asmx/<method>.
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The figures Funds and Bonus live on the member in Store.members(); the records (newest first),
 * coupon codes and bank list in seed-money.json under "money". NoCash is the part of a member's
 * funds that cannot be withdrawn.
 */
public class MoneyApi {
    private static final Random random = new Random();

    /** The reply text, or null when the method is not one of this area's. */
    static String handle(Request r) throws Exception {
        String method = r.path.substring("/members.asmx/".length());
        String card = r.param("restcard");
        switch (method) {
            case "userCouponBonud":
                return coupon(card, r.param("coupon"));
            case "usersBankDetail":
                return records(card, "funds").toString();
            case "userFundsDetail":
                return records(card, "withdrawals").toString();
            case "usersBonusCz":
                return bonusTransfer(card);
            case "usersBonusDetail": {
                JSONArray all = records(card, "bonus");
                int size = r.intParam("pagesize", 20);
                JSONArray page = new JSONArray();
                for (int i = (r.intParam("pageindex", 1) - 1) * size; i < all.length() && page.length() < size; i++) {
                    page.put(all.get(i));
                }
                return page.toString();
            }
            case "getUserRedList":
                return records(card, "red").toString();
            case "getUserPrize":
                return prize(card);
            case "getMobileCode":
                return mobileCode(r.param("mobile"));
            case "usersBankJJTxT":
                return withdraw(card, r);
            default:
                return null;
        }
    }

    /** A valid unused code credits its Amount to the member's funds and is used up. */
    static String coupon(String card, String code) throws JSONException {
        JSONObject m = MemberApi.memberByCard(card);
        if (m == null) return fail("会员不存在");
        JSONArray coupons = money().getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (!c.getString("Coupon").equals(code)) continue;
            if (c.getBoolean("Used")) return fail("该优惠券已被使用");
            c.put("Used", true);
            addFunds(m, "优惠券激活", c.getString("Coupon"), c.getInt("Amount"));
            return ok("");
        }
        return fail("优惠券号码不存在");
    }

    /** Moves the whole bonus into funds when it is 50 or more, recorded on both sides. */
    static String bonusTransfer(String card) throws JSONException {
        JSONObject m = MemberApi.memberByCard(card);
        if (m == null) return fail("会员不存在");
        int bonus = m.optInt("Bonus");
        if (bonus < 50) return fail("奖金满50元才可以转入账户");
        m.put("Bonus", 0);
        prepend(m, "bonus", new JSONObject().put("Result", true).put("Type", "转入账户").put("Idate", now("yyyy-MM-dd HH:mm"))
                .put("FSAmount", String.valueOf(-bonus)).put("YXAmount", "0"));
        addFunds(m, "奖金转入", "JZ" + now("yyyyMMddHHmm"), bonus);
        return ok("");
    }

    /** "[balance][banks]": two arrays joined as UserTixianActivity.showResult splits them. */
    static String prize(String card) throws JSONException {
        JSONObject m = MemberApi.memberByCard(card);
        if (m == null) return fail("会员不存在") + "[]";
        JSONObject first = new JSONObject().put("Result", true).put("Bamount", String.valueOf(m.optInt("Funds")))
                .put("YXAmount", String.valueOf(withdrawable(m)));
        return new JSONArray().put(first).toString() + money().getJSONArray("banks").toString();
    }

    /**
     * A fresh six-digit code for a member's phone, sent by SMS, kept for the withdrawal to check and
     * also returned in BackCode (the app compares it with what the user types before sending).
     */
    static String mobileCode(String mobile) throws JSONException {
        JSONObject m = MemberApi.memberByMobile(mobile);
        if (m == null) return fail("手机号码未注册");
        String code = String.valueOf(100000 + random.nextInt(900000));
        card(m).put("SmsCode", code);
        SmsOutbox.send(mobile, "您的提现验证码是" + code + "，请勿告诉他人。");
        return new JSONArray().put(new JSONObject().put("Result", true).put("ErrorMsg", "发送成功").put("BackCode", code))
                .toString();
    }

    /**
     * With the latest SMS code sent to the member's phone, which it uses up, a whole amount up to the
     * withdrawable one becomes a pending withdrawal and leaves the funds.
     */
    static String withdraw(String card, Request r) throws JSONException {
        JSONObject m = MemberApi.memberByCard(card);
        if (m == null) return fail("会员不存在");
        if (!r.param("code").equals(card(m).optString("SmsCode", null))) return fail("短信验证码不正确");
        int amount;
        try {
            amount = Integer.parseInt(r.param("txamount"));
        } catch (NumberFormatException e) {
            return fail("提现金额须为整数元");
        }
        if (amount <= 0) return fail("提现金额须为整数元");
        if (amount > withdrawable(m)) return fail("提现金额不能大于可提现金额");
        String date = now("yyyy-MM-dd HH:mm");
        prepend(m, "withdrawals", new JSONObject().put("Result", true).put("TxType", "提现").put("TxAmount", String.valueOf(amount))
                .put("TxDate", date).put("ProcStatus", "待处理").put("Bank", r.param("pbank")).put("Branch", r.param("pkhh"))
                .put("Account", r.param("pzh")).put("Name", r.param("pname")).put("Remark", r.param("paydesc")));
        addFunds(m, "提现", "TX" + now("yyyyMMddHHmm"), -amount);
        card(m).remove("SmsCode");
        return ok("提现申请已提交，请等待处理");
    }

    static int withdrawable(JSONObject m) throws JSONException {
        return Math.max(0, m.optInt("Funds") - card(m).optInt("NoCash"));
    }

    private static void addFunds(JSONObject m, String summary, String orderId, int amount) throws JSONException {
        int funds = m.optInt("Funds") + amount;
        m.put("Funds", funds);
        prepend(m, "funds", new JSONObject().put("Result", true).put("Summary", summary).put("OrderId", orderId)
                .put("Idate", now("yyyy-MM-dd HH:mm")).put("FSAmount", String.valueOf(amount)).put("YXAmount", String.valueOf(funds)));
    }

    private static JSONObject money() throws JSONException {
        return Store.data().getJSONObject("money");
    }

    /** The member's records and NoCash; a member without any gets an empty entry. */
    private static JSONObject card(JSONObject m) throws JSONException {
        JSONObject cards = money().getJSONObject("cards");
        String card = m.getString("Restcard");
        if (!cards.has(card)) cards.put(card, new JSONObject());
        return cards.getJSONObject(card);
    }

    /** One list of the member's records, newest first; [] for an unknown card. */
    private static JSONArray records(String restcard, String kind) throws JSONException {
        JSONObject m = MemberApi.memberByCard(restcard);
        if (m == null) return new JSONArray();
        JSONArray list = card(m).optJSONArray(kind);
        return list == null ? new JSONArray() : list;
    }

    private static void prepend(JSONObject m, String kind, JSONObject record) throws JSONException {
        JSONArray old = records(m.getString("Restcard"), kind);
        JSONArray list = new JSONArray().put(record);
        for (int i = 0; i < old.length(); i++) list.put(old.get(i));
        card(m).put(kind, list);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String ok(String msg) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Result", true).put("ErrorMsg", msg)).toString();
    }

    private static String fail(String msg) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Result", false).put("ErrorMsg", msg)).toString();
    }
}
