// Stand-in for the Baidu Map SDK (com.baidu.mapapi.MKSearch): POI and route searches, answered by the
// backend stand-in's map service (http://api.map.example/poi and /route). Each search runs on a worker
// thread; the listener is called on the main thread.
package com.baidu.mapapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MKSearch {
    private static final String TAG = "MKSearch";
    private static final String SERVICE = "http://api.map.example";
    /** Error codes: the service could not be reached or answered nonsense; nothing was found. */
    private static final int ERROR_NETWORK = 2;
    private static final int ERROR_RESULT_NOT_FOUND = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MKSearchListener listener;
    private int drivingPolicy;
    private int transitPolicy;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    /** Kept only; walking and transit searches do not depend on it. */
    public int setDrivingPolicy(int policy) {
        drivingPolicy = policy;
        return 0;
    }

    /** Kept only; the transit plans do not depend on it. */
    public int setTransitPolicy(int policy) {
        transitPolicy = policy;
        return 0;
    }

    public int poiSearchNearBy(String key, GeoPoint center, int radius) {
        String url = SERVICE + "/poi?query=" + encode(key)
                + "&lat=" + center.getLatitudeE6() / 1e6 + "&lon=" + center.getLongitudeE6() / 1e6
                + "&radius=" + radius;
        // The listener's second argument is the result type, which the app does not read.
        search(url, body -> {
            JSONArray array = new JSONArray(body);
            ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                MKPoiInfo poi = new MKPoiInfo();
                poi.name = o.getString("name");
                poi.phoneNum = o.optString("phone");
                poi.pt = point(o);
                pois.add(poi);
            }
            return pois.isEmpty() ? null : new MKPoiResult(pois);
        }, (result, error) -> listener.onGetPoiResult(result, 0, error));
        return 0;
    }

    public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
        search(routeUrl("walking", startCity, start, end), body -> {
            JSONObject o = new JSONObject(body);
            MKPlanNode from = node(o.getJSONObject("start"));
            MKPlanNode to = node(o.getJSONObject("end"));
            List<MKStep> steps = new ArrayList<MKStep>();
            JSONArray array = o.getJSONArray("steps");
            for (int i = 0; i < array.length(); i++) {
                steps.add(new MKStep(array.getString(i)));
            }
            List<MKRoute> routes = new ArrayList<MKRoute>();
            routes.add(new MKRoute(o.getInt("distance"), steps, from.pt, to.pt));
            List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();
            plans.add(new MKRoutePlan(routes));
            return new MKWalkingRouteResult(from, plans);
        }, (result, error) -> listener.onGetWalkingRouteResult(result, error));
        return 0;
    }

    public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
        search(routeUrl("transit", city, start, end), body -> {
            JSONObject o = new JSONObject(body);
            MKPlanNode from = node(o.getJSONObject("start"));
            MKPlanNode to = node(o.getJSONObject("end"));
            List<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();
            JSONArray array = o.getJSONArray("plans");
            for (int i = 0; i < array.length(); i++) {
                JSONObject p = array.getJSONObject(i);
                List<MKLine> lines = new ArrayList<MKLine>();
                JSONArray l = p.getJSONArray("lines");
                for (int j = 0; j < l.length(); j++) {
                    lines.add(new MKLine(l.getJSONObject(j).getString("title"), l.getJSONObject(j).getInt("stops")));
                }
                plans.add(new MKTransitRoutePlan(p.getInt("distance"), lines, from.pt, to.pt));
            }
            return plans.isEmpty() ? null : new MKTransitRouteResult(from, plans);
        }, (result, error) -> listener.onGetTransitRouteResult(result, error));
        return 0;
    }

    private interface Parser<R> {
        /** The result of a reply without an error; null when nothing was found. */
        R parse(String body) throws Exception;
    }

    private interface Delivery<R> {
        void deliver(R result, int error);
    }

    /**
     * Asks the service on a worker thread and hands the result to the listener on the main thread:
     * a reply {"error":n} gives error n, nothing found gives ERROR_RESULT_NOT_FOUND, a failed request or
     * an unreadable reply ERROR_NETWORK, each with a null result.
     */
    private <R> void search(final String url, final Parser<R> parser, final Delivery<R> delivery) {
        new Thread(() -> {
            R result = null;
            int error;
            try {
                String body = get(url).trim();
                error = body.startsWith("{") ? new JSONObject(body).optInt("error") : 0;
                if (error == 0) {
                    result = parser.parse(body);
                    if (result == null) error = ERROR_RESULT_NOT_FOUND;
                }
            } catch (Exception e) {
                Log.d(TAG, "search failed: " + url + " " + e);
                error = ERROR_NETWORK;
            }
            final R r = result;
            final int err = error;
            mainHandler.post(() -> delivery.deliver(r, err));
        }).start();
    }

    private static String routeUrl(String mode, String city, MKPlanNode start, MKPlanNode end) {
        return SERVICE + "/route?mode=" + mode + "&city=" + encode(city)
                + "&start=" + encode(start.name) + "&end=" + encode(end.name);
    }

    private static MKPlanNode node(JSONObject o) throws Exception {
        MKPlanNode node = new MKPlanNode();
        node.name = o.getString("name");
        node.pt = point(o);
        return node;
    }

    /** "lat" and "lon" in degrees. */
    private static GeoPoint point(JSONObject o) throws Exception {
        return new GeoPoint((int) (o.getDouble("lat") * 1E6), (int) (o.getDouble("lon") * 1E6));
    }

    /** A null name is sent as empty. */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
