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

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    /** Kept only; walking and transit searches do not depend on it. */
    public int setDrivingPolicy(int policy) {
        drivingPolicy = policy;
        return 0;
    }

    public int poiSearchNearBy(String key, GeoPoint center, int radius) {
        final String url = SERVICE + "/poi?query=" + encode(key)
                + "&lat=" + center.getLatitudeE6() / 1e6 + "&lon=" + center.getLongitudeE6() / 1e6
                + "&radius=" + radius;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
                int error = 0;
                try {
                    String body = get(url).trim();
                    if (body.startsWith("{")) {
                        error = new JSONObject(body).getInt("error");
                    } else {
                        JSONArray array = new JSONArray(body);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            MKPoiInfo poi = new MKPoiInfo();
                            poi.name = o.getString("name");
                            poi.phoneNum = o.optString("phone");
                            poi.pt = point(o);
                            pois.add(poi);
                        }
                        if (pois.isEmpty()) {
                            error = ERROR_RESULT_NOT_FOUND;
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "poi search failed: " + e);
                    error = ERROR_NETWORK;
                }
                final MKPoiResult result = error == 0 ? new MKPoiResult(pois) : null;
                final int err = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The second argument is the result type, which the app does not read.
                        listener.onGetPoiResult(result, 0, err);
                    }
                });
            }
        }).start();
        return 0;
    }

    public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
        final String url = routeUrl("walking", startCity, start, end);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MKWalkingRouteResult result = null;
                int error;
                try {
                    JSONObject o = new JSONObject(get(url));
                    error = o.getInt("error");
                    if (error == 0) {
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
                        result = new MKWalkingRouteResult(from, plans);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "walking search failed: " + e);
                    error = ERROR_NETWORK;
                }
                final MKWalkingRouteResult r = result;
                final int err = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetWalkingRouteResult(r, err);
                    }
                });
            }
        }).start();
        return 0;
    }

    public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
        final String url = routeUrl("transit", city, start, end);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MKTransitRouteResult result = null;
                int error;
                try {
                    JSONObject o = new JSONObject(get(url));
                    error = o.getInt("error");
                    if (error == 0) {
                        MKPlanNode from = node(o.getJSONObject("start"));
                        MKPlanNode to = node(o.getJSONObject("end"));
                        List<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();
                        JSONArray array = o.getJSONArray("plans");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject p = array.getJSONObject(i);
                            List<MKLine> lines = new ArrayList<MKLine>();
                            JSONArray l = p.getJSONArray("lines");
                            for (int j = 0; j < l.length(); j++) {
                                lines.add(new MKLine(l.getJSONObject(j).getString("title"),
                                        l.getJSONObject(j).getInt("stops")));
                            }
                            plans.add(new MKTransitRoutePlan(p.getInt("distance"), lines, from.pt, to.pt));
                        }
                        if (plans.isEmpty()) {
                            error = ERROR_RESULT_NOT_FOUND;
                        } else {
                            result = new MKTransitRouteResult(from, plans);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "transit search failed: " + e);
                    error = ERROR_NETWORK;
                }
                final MKTransitRouteResult r = result;
                final int err = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetTransitRouteResult(r, err);
                    }
                });
            }
        }).start();
        return 0;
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
