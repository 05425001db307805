// Stand-in for the hotel search service: http://m.api.hotels.example/hotels.asmx/<method>.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Every reply is computed from the request and the Store. */
public class HotelApi {
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    static String handle(Request r) throws JSONException {
        String method = r.path.substring("/hotels.asmx/".length());
        switch (method) {
            case "getHotelsJson":
                return XML + listReply(page(r, cityHotels(r)));
            case "getAroundHotelsJson":
                return XML + listReply(page(r, aroundHotels(r)));
            case "getHotelsCount":
                return countReply(cityHotels(r).size());
            case "getAroundHotelsCount":
                return countReply(aroundHotels(r).size());
            case "getCityAreas": {
                JSONObject city = Store.city(r.param("cityId"));
                return city == null ? "[]" : city.getJSONArray("areas").toString();
            }
            case "getHotelRooms":
                return rooms(r.param("hotelid"));
            case "getHotelImages": {
                JSONObject hotel = Store.hotel(r.param("hotelid"));
                return hotel == null ? "[]" : hotel.getJSONArray("images").toString();
            }
            case "getHotelComments": {
                JSONObject hotel = Store.hotel(r.param("hotelid"));
                if (hotel == null) return "[]";
                JSONArray all = hotel.getJSONArray("comments");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
                return new JSONArray(page(r, list)).toString();
            }
            default:
                return null;
        }
    }

    /** Hotels of a city search: provinceId and cityId when given, plus the common filters. */
    static List<JSONObject> cityHotels(Request r) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray hotels = Store.hotels();
        for (int i = 0; i < hotels.length(); i++) {
            JSONObject h = hotels.getJSONObject(i);
            if (!r.param("provinceId").isEmpty() && !r.param("provinceId").equals(h.getString("provinceId"))) continue;
            if (!r.param("cityId").isEmpty() && !r.param("cityId").equals(h.getString("cityId"))) continue;
            if (matches(r, h)) out.add(h);
        }
        return out;
    }

    /**
     * Hotels with coordinates within raidus metres of (lat = longitude, lon = latitude, as the app
     * sends them), nearest first, plus the common filters.
     */
    static List<JSONObject> aroundHotels(Request r) throws JSONException {
        final double lng, lat;
        try {
            lng = Double.parseDouble(r.param("lat"));
            lat = Double.parseDouble(r.param("lon"));
        } catch (NumberFormatException e) {
            return new ArrayList<JSONObject>();
        }
        double radius = r.intParam("raidus", 2000);
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray hotels = Store.hotels();
        for (int i = 0; i < hotels.length(); i++) {
            JSONObject h = hotels.getJSONObject(i);
            double[] c = coord(h);
            if (c != null && matches(r, h) && distance(lng, lat, c[0], c[1]) <= radius) out.add(h);
        }
        out.sort(Comparator.comparingDouble(h -> distance(lng, lat, coord(h)[0], coord(h)[1])));
        return out;
    }

    /** Coord "longitude,latitude" as numbers, or null when it is "". */
    static double[] coord(JSONObject h) {
        String coord = h.optString("Coord");
        if (coord.isEmpty()) return null;
        String[] c = coord.split(",");
        return new double[] {Double.parseDouble(c[0]), Double.parseDouble(c[1])};
    }

    /** areaId (unless "" or "0"), hotelclass and keys (in Hotelname or Address). */
    static boolean matches(Request r, JSONObject h) throws JSONException {
        String area = r.param("areaId");
        if (!area.isEmpty() && !area.equals("0") && !area.equals(h.getString("areaId"))) return false;
        String cls = r.param("hotelclass");
        if (!cls.isEmpty() && !cls.equals(h.getString("hotelclass"))) return false;
        String keys = r.param("keys");
        return keys.isEmpty() || h.getString("Hotelname").contains(keys) || h.getString("Address").contains(keys);
    }

    /** Great-circle distance in metres between two longitude/latitude points. */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Page pageindex (1-based) of pagesize rows; 1 and 20 when missing or invalid. */
    static List<JSONObject> page(Request r, List<JSONObject> all) {
        int size = r.intParam("pagesize", 20);
        int from = (int) Math.min(all.size(), (long) (r.intParam("pageindex", 1) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** Hotel objects as the list shows them, without rooms, images and comments. */
    static String listReply(List<JSONObject> hotels) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject h : hotels) {
            JSONObject copy = new JSONObject();
            Iterator<String> keys = h.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!k.equals("rooms") && !k.equals("images") && !k.equals("comments")) copy.put(k, h.get(k));
            }
            out.put(copy);
        }
        return out.toString();
    }

    static String countReply(int n) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Count", n)).toString();
    }

    /** The hotel's rooms; the first also carries HotelAddress, HotelDesc, JiaoTong and LogPic. */
    static String rooms(String hotelId) throws JSONException {
        JSONObject hotel = Store.hotel(hotelId);
        if (hotel == null) return "[]";
        JSONArray rooms = new JSONArray(hotel.getJSONArray("rooms").toString());
        if (rooms.length() > 0) {
            JSONObject first = rooms.getJSONObject(0);
            first.put("HotelAddress", hotel.getString("Address"));
            first.put("HotelDesc", hotel.getString("HotelDesc"));
            first.put("JiaoTong", hotel.getString("JiaoTong"));
            first.put("LogPic", hotel.getString("Hotellogo"));
        }
        return rooms.toString();
    }
}
