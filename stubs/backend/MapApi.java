// Stand-in for the map services: http://api.map.example/ (geocoder, poi, route).
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computed from the seed: "mapPlaces" (name, city, address, lat, lon), "mapPois" (name, category,
 * phone, lat, lon), "mapBusLines" (title, city, stops of name, lat, lon) in seed-map.json, and the
 * hotels of seed.json. Positions are in degrees, distances in metres.
 */
public class MapApi {
    /** The geocoder names nothing farther than this from the point. */
    static final double GEOCODER_RANGE = 20000;
    /** The longest walk to or from a bus stop in a transit plan. */
    static final double STOP_RANGE = 1500;

    static String handle(Request r) throws Exception {
        switch (r.path) {
            case "/geocoder":
                return geocoder(num(r, "lat"), num(r, "lon"));
            case "/poi":
                return poi(r.param("query"), num(r, "lat"), num(r, "lon"), r.intParam("radius", 1000));
            case "/route":
                return route(r.param("mode"), r.param("city"), r.param("start"), r.param("end"));
            default:
                return null;
        }
    }

    static double num(Request r, String name) {
        try {
            return Double.parseDouble(r.param(name));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** The nearest place or hotel within range: its city with "市" and its address; "" and "" if none. */
    static String geocoder(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestDistance = GEOCODER_RANGE;
        for (JSONObject p : places("")) {
            double d = distance(lat, lon, p);
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return new JSONObject().put("city", best == null ? "" : best.getString("city") + "市")
                .put("address", best == null ? "" : best.getString("address")).toString();
    }

    /** POIs of the category within radius of the point, nearest first. */
    static String poi(String query, final double lat, final double lon, int radius) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray pois = Store.data().getJSONArray("mapPois");
        for (int i = 0; i < pois.length(); i++) {
            JSONObject p = pois.getJSONObject(i);
            if (p.getString("category").equals(query) && distance(lat, lon, p) <= radius) found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p)));
        JSONArray out = new JSONArray();
        for (JSONObject p : found) {
            out.put(new JSONObject().put("name", p.getString("name")).put("phone", p.getString("phone"))
                    .put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon")));
        }
        return out.toString();
    }

    static String route(String mode, String city, String startName, String endName) throws JSONException {
        JSONObject start = find(city, startName);
        JSONObject end = find(city, endName);
        if (start == null || end == null) return new JSONObject().put("error", 4).toString();
        JSONObject out = new JSONObject().put("error", 0).put("start", node(start)).put("end", node(end));
        if (mode.equals("walking")) {
            return out.put("distance", (int) Math.round(distance(start, end))).put("steps", walk(start, end)).toString();
        }
        if (mode.equals("transit")) {
            return out.put("plans", transit(city, start, end)).toString();
        }
        return null;
    }

    /** Places, POIs and hotels with coordinates, as {name, city, address, lat, lon}; city "" means every city. */
    static List<JSONObject> places(String city) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray places = Store.data().getJSONArray("mapPlaces");
        for (int i = 0; i < places.length(); i++) out.add(places.getJSONObject(i));
        JSONArray pois = Store.data().getJSONArray("mapPois");
        for (int i = 0; i < pois.length(); i++) out.add(pois.getJSONObject(i));
        JSONArray hotels = Store.hotels();
        for (int i = 0; i < hotels.length(); i++) {
            JSONObject h = hotels.getJSONObject(i);
            double[] c = HotelApi.coord(h);
            if (c == null) continue;
            out.add(new JSONObject().put("name", h.getString("Hotelname"))
                    .put("city", Store.city(h.getString("cityId")).getString("CityName"))
                    .put("address", h.getString("Address")).put("lat", c[1]).put("lon", c[0]));
        }
        List<JSONObject> inCity = new ArrayList<JSONObject>();
        for (JSONObject p : out) {
            if (city.isEmpty() || p.optString("city").equals(city)) inCity.add(p);
        }
        return inCity;
    }

    /** The place of this name in the city ("北京" or "北京市"), or null. */
    static JSONObject find(String city, String name) throws JSONException {
        if (city.endsWith("市")) city = city.substring(0, city.length() - 1);
        for (JSONObject p : places(city)) {
            if (p.getString("name").equals(name)) return p;
        }
        return null;
    }

    static JSONObject node(JSONObject p) throws JSONException {
        return new JSONObject().put("name", p.getString("name")).put("lat", p.getDouble("lat"))
                .put("lon", p.getDouble("lon"));
    }

    /** Two legs: north or south first, then east or west. */
    static JSONArray walk(JSONObject a, JSONObject b) throws JSONException {
        JSONObject corner = new JSONObject().put("lat", b.getDouble("lat")).put("lon", a.getDouble("lon"));
        JSONArray steps = new JSONArray().put("从" + a.getString("name") + "出发");
        long ns = Math.round(distance(a, corner));
        long ew = Math.round(distance(corner, b));
        if (ns > 0) steps.put("向" + (b.getDouble("lat") > a.getDouble("lat") ? "北" : "南") + "步行" + ns + "米");
        if (ew > 0) steps.put("向" + (b.getDouble("lon") > a.getDouble("lon") ? "东" : "西") + "步行" + ew + "米");
        return steps.put("到达" + b.getString("name"));
    }

    /**
     * Plans with one line (a stop near the start and another near the end) and with one change
     * at a stop of the same name on two lines, shortest first. A line's stops count is the
     * number of stops it is ridden.
     */
    static JSONArray transit(String city, JSONObject start, JSONObject end) throws JSONException {
        if (city.endsWith("市")) city = city.substring(0, city.length() - 1);
        List<JSONObject> lines = new ArrayList<JSONObject>();
        JSONArray all = Store.data().getJSONArray("mapBusLines");
        for (int i = 0; i < all.length(); i++) {
            JSONObject l = all.getJSONObject(i);
            if (city.isEmpty() || l.getString("city").equals(city)) lines.add(l);
        }
        List<JSONObject> plans = new ArrayList<JSONObject>();
        for (JSONObject a : lines) {
            JSONArray sa = a.getJSONArray("stops");
            int from = nearestStop(sa, start);
            if (from < 0) continue;
            int to = nearestStop(sa, end);
            if (to >= 0 && to != from) {
                double d = distance(start, sa.getJSONObject(from)) + ride(sa, from, to)
                        + distance(sa.getJSONObject(to), end);
                plans.add(plan(d, leg(a, from, to)));
            }
            for (JSONObject b : lines) {
                if (b == a) continue;
                JSONArray sb = b.getJSONArray("stops");
                int last = nearestStop(sb, end);
                if (last < 0) continue;
                for (int i = 0; i < sa.length(); i++) {
                    int j = stopIndex(sb, sa.getJSONObject(i).getString("name"));
                    if (j < 0 || i == from || j == last) continue;
                    double d = distance(start, sa.getJSONObject(from)) + ride(sa, from, i) + ride(sb, j, last)
                            + distance(sb.getJSONObject(last), end);
                    plans.add(plan(d, leg(a, from, i), leg(b, j, last)));
                }
            }
        }
        plans.sort(Comparator.comparingInt(p -> p.optInt("distance")));
        return new JSONArray(plans);
    }

    static JSONObject plan(double distance, JSONObject... legs) throws JSONException {
        JSONArray lines = new JSONArray();
        for (JSONObject l : legs) lines.put(l);
        return new JSONObject().put("distance", (int) Math.round(distance)).put("lines", lines);
    }

    static JSONObject leg(JSONObject line, int from, int to) throws JSONException {
        return new JSONObject().put("title", line.getString("title")).put("stops", Math.abs(to - from));
    }

    /** The stop nearest to p within STOP_RANGE, or -1. */
    static int nearestStop(JSONArray stops, JSONObject p) throws JSONException {
        int best = -1;
        double bestDistance = STOP_RANGE;
        for (int i = 0; i < stops.length(); i++) {
            double d = distance(stops.getJSONObject(i), p);
            if (d <= bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    static int stopIndex(JSONArray stops, String name) throws JSONException {
        for (int i = 0; i < stops.length(); i++) {
            if (stops.getJSONObject(i).getString("name").equals(name)) return i;
        }
        return -1;
    }

    /** Along the stops from one index to another, either way. */
    static double ride(JSONArray stops, int from, int to) throws JSONException {
        double d = 0;
        for (int i = Math.min(from, to); i < Math.max(from, to); i++) {
            d += distance(stops.getJSONObject(i), stops.getJSONObject(i + 1));
        }
        return d;
    }

    static double distance(double lat, double lon, JSONObject p) {
        return HotelApi.distance(lon, lat, p.optDouble("lon"), p.optDouble("lat"));
    }

    static double distance(JSONObject a, JSONObject b) {
        return distance(a.optDouble("lat"), a.optDouble("lon"), b);
    }
}
