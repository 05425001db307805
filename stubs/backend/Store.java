// Stand-in for the app's backend: the server's in-memory data, loaded from seed.json and seed-*.json.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the seed as org.json objects that handlers read and change in place. Request handlers run
 * while holding the Store.class lock (BackendServer), so state changes need no further locking.
 */
public class Store {
    private static JSONObject data;

    public static String seedPath() {
        return System.getProperty("user.dir") + "/stubs/backend/seed.json";
    }

    /**
     * Throws away every change and reloads the seed: seed.json, then the top-level keys of each
     * area's seed-*.json beside it.
     */
    public static synchronized void reset() {
        try {
            data = read(Paths.get(seedPath()));
            try (DirectoryStream<Path> areas = Files.newDirectoryStream(Paths.get(seedPath()).getParent(), "seed-*.json")) {
                for (Path p : areas) {
                    JSONObject area = read(p);
                    for (Iterator<String> keys = area.keys(); keys.hasNext(); ) {
                        String k = keys.next();
                        data.put(k, area.get(k));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot load " + seedPath(), e);
        }
    }

    private static JSONObject read(Path p) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    /** The whole seed object: "cities", "hotels", "members" and whatever other areas add. */
    public static synchronized JSONObject data() {
        if (data == null) reset();
        return data;
    }

    public static synchronized JSONArray cities() {
        return data().optJSONArray("cities");
    }

    public static synchronized JSONArray hotels() {
        return data().optJSONArray("hotels");
    }

    public static synchronized JSONArray members() {
        return data().optJSONArray("members");
    }

    /** The hotel with this HotelId, or null. */
    public static synchronized JSONObject hotel(String hotelId) {
        JSONArray hotels = hotels();
        for (int i = 0; i < hotels.length(); i++) {
            JSONObject h = hotels.optJSONObject(i);
            if (h.optString("HotelId").equals(hotelId)) return h;
        }
        return null;
    }

    /** The city with this cityId, or null. */
    public static synchronized JSONObject city(String cityId) {
        JSONArray cities = cities();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.optJSONObject(i);
            if (c.optString("cityId").equals(cityId)) return c;
        }
        return null;
    }
}
