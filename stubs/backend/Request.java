// Stand-in for the app's backend: one parsed HTTP request as the stub server saw it.
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Request {
    public String method;
    /** Request target without the query string, as sent (e.g. "//WeixinPay"). */
    public String path;
    /** Host header without the port, lower case. */
    public String host;
    /** Query parameters, URL-decoded as UTF-8. */
    public final Map<String, String> query = new LinkedHashMap<String, String>();
    /** Headers; names are looked up case-insensitively. */
    public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /** Body text (UTF-8), "" for a GET. */
    public String body = "";

    /** A query parameter, or "" when absent. */
    public String param(String name) {
        String v = query.get(name);
        return v == null ? "" : v;
    }

    /** A query parameter as a positive int, or def when missing or invalid. */
    public int intParam(String name, int def) {
        try {
            int v = Integer.parseInt(param(name).trim());
            return v > 0 ? v : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String header(String name) {
        return headers.get(name);
    }

    static void parseQuery(String qs, Map<String, String> into) {
        for (String pair : qs.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
