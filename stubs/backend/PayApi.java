// Stand-in for the payment service: https://app.example//WeixinPay (action in header WeixinPay-Action).
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getPrePay takes the booking from the request headers WeixinPayNet sends, checks it and creates the
 * order awaiting payment (Status 0) in OrderApi's orders. Contactor and Roominfo (the room name) come
 * URL-encoded, Lastarrtime as a value of check_in_time_item_id. Reply: {"Result":true,"Orderid":".."} or
 * {"Result":false,"ErrorMsg":".."}. No payment is made.
 */
public class PayApi {

    /** The reply text, or null for 404. */
    static String handle(Request r) throws Exception {
        if (!r.path.equals("//WeixinPay") || !"getPrePay".equals(r.header("WeixinPay-Action"))) return null;
        return prePay(r);
    }

    static String prePay(Request r) throws JSONException {
        JSONObject hotel = Store.hotel(value(r, "HotelId"));
        if (hotel == null) return refuse("酒店不存在");
        JSONObject room = null;
        JSONArray rooms = hotel.getJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) {
            if (rooms.getJSONObject(i).getString("RoomName").equals(Request.decode(value(r, "Roominfo")))) {
                room = rooms.getJSONObject(i);
            }
        }
        if (room == null || room.getInt("RoomState") <= 0 || room.getString("DalPrice").startsWith("0")) {
            return refuse("该房型不可预订");
        }
        long nights;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            df.setLenient(false);
            Date in = df.parse(value(r, "CheckInTime"));
            Date out = df.parse(value(r, "DepartureTime"));
            nights = Math.round((out.getTime() - in.getTime()) / 86400000.0);
        } catch (ParseException e) {
            nights = 0;
        }
        if (nights < 1) return refuse("入住日期有误");
        if (!value(r, "TotalFee").equals(String.valueOf(Integer.parseInt(room.getString("DalPrice")) * nights))) {
            return refuse("房费不符");
        }
        String restcard = value(r, "Restcard");
        if (!restcard.isEmpty() && MemberApi.memberByCard(restcard) == null) return refuse("会员不存在");

        JSONArray orders = OrderApi.all();
        long last = 0;
        for (int i = 0; i < orders.length(); i++) {
            last = Math.max(last, Long.parseLong(orders.getJSONObject(i).getString("Orderid")));
        }
        String orderId = String.valueOf(last + 1);
        orders.put(new JSONObject().put("Orderid", orderId).put("Restcard", restcard)
                .put("Mobile", value(r, "Mobile")).put("Contactor", Request.decode(value(r, "Contactor")))
                .put("Gender", value(r, "Gender")).put("HotelId", hotel.getString("HotelId"))
                .put("HotelName", hotel.getString("Hotelname")).put("HotelAddress", hotel.getString("Address"))
                .put("RoomName", room.getString("RoomName")).put("CheckInTime", value(r, "CheckInTime"))
                .put("DepartureTime", value(r, "DepartureTime")).put("Lastarrtime", value(r, "Lastarrtime"))
                .put("Ddprice", value(r, "TotalFee"))
                .put("Commsion", String.valueOf(Integer.parseInt(room.getString("CommentFreeFee")) * nights))
                .put("Status", 0).put("ProcStatus", 0).put("Commented", false));
        return new JSONObject().put("Result", true).put("Orderid", orderId).toString();
    }

    /** A header's value, "" when it is missing. */
    private static String value(Request r, String header) {
        String v = r.header(header);
        return v == null ? "" : v;
    }

    private static String refuse(String why) throws JSONException {
        return new JSONObject().put("Result", false).put("ErrorMsg", why).toString();
    }
}
