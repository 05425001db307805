// Stand-in for the member service: http://m.api.hotels.example/members.asmx/<method>.
package backend;

import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, registration, new password by SMS and profile changes on Store.members(). Every reply is
 * a JSON array holding one object, as UserMemberNet's callers parse it.
 */
public class MemberApi {
    private static final Random random = new Random();

    /** The reply text, or null for 404. The money and order methods are answered by their own areas. */
    static String handle(Request r) throws Exception {
        String reply = MoneyApi.handle(r);
        if (reply == null) reply = OrderApi.handle(r);
        if (reply != null) return reply;
        String method = r.path.substring("/members.asmx/".length());
        switch (method) {
            case "userlogin":
                return userlogin(r.param("mobile"), r.param("pwd"));
            case "addUser":
                return addUser(r.param("mobile"), r.param("pwd"));
            case "getPwd":
                return getPwd(r.param("mobile"));
            case "modUser":
                return modUser(r);
            default:
                return null;
        }
    }

    /** The member with this Mobile, or null. */
    public static JSONObject memberByMobile(String mobile) throws JSONException {
        JSONArray members = Store.members();
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("Mobile").equals(mobile)) return members.getJSONObject(i);
        }
        return null;
    }

    /** The member with this Restcard, or null. */
    public static JSONObject memberByCard(String restcard) throws JSONException {
        JSONArray members = Store.members();
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("Restcard").equals(restcard)) return members.getJSONObject(i);
        }
        return null;
    }

    /** Success gives the member's data, its figures as whole-number texts and "null" for no e-mail. */
    static String userlogin(String mobile, String pwd) throws JSONException {
        JSONObject m = memberByMobile(mobile);
        if (m == null || !m.getString("Pwd").equals(pwd)) return reply(new JSONObject().put("Result", false));
        String email = m.optString("Email");
        return reply(new JSONObject().put("Result", true).put("Restcard", m.getString("Restcard"))
                .put("Mobile", mobile).put("Pwd", m.getString("Pwd")).put("Male", m.optString("Male", "M"))
                .put("Email", email.isEmpty() ? "null" : email).put("Funds", String.valueOf(m.optInt("Funds")))
                .put("Bonus", String.valueOf(m.optInt("Bonus"))).put("RedPacket", String.valueOf(m.optInt("RedPacket"))));
    }

    /** ErrorCode "0022": the phone is already registered. A new member gets the next card number. */
    static String addUser(String mobile, String pwd) throws JSONException {
        if (memberByMobile(mobile) != null) return result(false, "0022");
        JSONArray members = Store.members();
        long card = 8800000;
        for (int i = 0; i < members.length(); i++) {
            card = Math.max(card, Long.parseLong(members.getJSONObject(i).getString("Restcard")));
        }
        members.put(new JSONObject().put("Restcard", String.valueOf(card + 1)).put("Mobile", mobile).put("Pwd", pwd)
                .put("Male", "M").put("Email", "").put("Funds", 0).put("Bonus", 0).put("RedPacket", 0));
        return result(true, "");
    }

    /** ErrorCode "0011": malformed phone, "0022": unknown phone. Success sends a new password by SMS. */
    static String getPwd(String mobile) throws JSONException {
        if (!mobile.matches("1\\d{10}")) return result(false, "0011");
        JSONObject m = memberByMobile(mobile);
        if (m == null) return result(false, "0022");
        String pwd = String.valueOf(100000 + random.nextInt(900000));
        m.put("Pwd", pwd);
        SmsOutbox.send(mobile, "您的新密码是" + pwd + "，请登录后及时修改。");
        return result(true, "");
    }

    /** Changes gender, e-mail and password of the member with this card and phone. */
    static String modUser(Request r) throws JSONException {
        JSONObject m = memberByCard(r.param("restcard"));
        if (m == null || !m.getString("Mobile").equals(r.param("mobile"))) {
            return reply(new JSONObject().put("Result", false).put("ErrorMsg", "会员不存在"));
        }
        m.put("Male", r.param("gender")).put("Email", r.param("email")).put("Pwd", r.param("pwd"));
        return reply(new JSONObject().put("Result", true));
    }

    private static String result(boolean ok, String errorCode) throws JSONException {
        return reply(new JSONObject().put("Result", ok).put("ErrorCode", errorCode));
    }

    private static String reply(JSONObject o) {
        return new JSONArray().put(o).toString();
    }
}
