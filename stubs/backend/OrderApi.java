// Stand-in for the member's order methods (orders, comments) of http://m.api.hotels.example/members.asmx/<method>.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The orders live in Store.data() "orders" (seed-orders.json; PayApi adds new ones). Each order keeps
 * the card (Restcard, "" for a non-member), the guest, the hotel and room, the stay, the price,
 * Status/ProcStatus and whether it was commented.
 */
public class OrderApi {
    /** ProcStatus values that make a Status 1 order confirmed (UserOrdersActivity shows them so). */
    private static final List<Integer> CONFIRMED = Arrays.asList(1, 2, 4, 5, 6, 36);

    /** The reply text, or null when the method is not one of this area's. */
    static String handle(Request r) throws Exception {
        String method = r.path.substring("/members.asmx/".length());
        switch (method) {
            case "getOrderInfo":
                return orders(r);
            case "addComment":
                return addComment(r.param("orderid"), r.param("grade"), r.param("content"));
            default:
                return null;
        }
    }

    static JSONArray all() throws JSONException {
        return Store.data().getJSONArray("orders");
    }

    /** The order with this number, or null. */
    public static JSONObject order(String orderId) throws JSONException {
        JSONArray orders = all();
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("Orderid").equals(orderId)) return orders.getJSONObject(i);
        }
        return null;
    }

    /**
     * The card's orders, newest first, filtered as orders_screen_item maps status: 0 all, 4 confirmed,
     * 5 to confirm, 2 awaiting payment, -1 cancelled; one page of pagesize rows.
     */
    static String orders(Request r) throws JSONException {
        String status = r.param("status").trim();
        List<JSONObject> mine = new ArrayList<JSONObject>();
        JSONArray orders = all();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.getString("Restcard").equals(r.param("restcard")) && matches(o, status)) mine.add(o);
        }
        mine.sort((a, b) -> Long.compare(Long.parseLong(b.optString("Orderid")), Long.parseLong(a.optString("Orderid"))));
        JSONArray out = new JSONArray();
        for (JSONObject o : HotelApi.page(r, mine)) {
            JSONObject row = new JSONObject(o.toString());
            row.remove("Restcard");
            row.remove("Commented");
            out.put(row.put("Result", true));
        }
        return out.toString();
    }

    private static boolean matches(JSONObject o, String status) throws JSONException {
        int s = o.getInt("Status");
        boolean confirmed = s == 1 && CONFIRMED.contains(o.getInt("ProcStatus"));
        switch (status) {
            case "4":
                return confirmed;
            case "5":
                return s == 1 && !confirmed;
            case "2":
                return s == 0 || s == 2;
            case "-1":
                return s != 0 && s != 1 && s != 2;
            default:
                return true;
        }
    }

    /** Stores the comment first in the hotel's comments; an unknown or already commented order gives false. */
    static String addComment(String orderId, String grade, String content) throws JSONException {
        JSONObject o = order(orderId);
        if (o == null || o.optBoolean("Commented")) return result(false);
        JSONObject hotel = Store.hotel(o.getString("HotelId"));
        JSONArray comments = new JSONArray().put(new JSONObject().put("CommentName", o.getString("Contactor"))
                .put("CommentDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .put("CommentTitle", o.getString("RoomName")).put("CommentContent", content)
                .put("IsTj", grade.equals("0") ? "不推荐" : "推荐"));
        JSONArray old = hotel.getJSONArray("comments");
        for (int i = 0; i < old.length(); i++) comments.put(old.get(i));
        hotel.put("comments", comments);
        o.put("Commented", true);
        return result(true);
    }

    private static String result(boolean ok) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Result", ok)).toString();
    }
}
