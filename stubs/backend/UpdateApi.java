// Stand-in for the update service and web pages: http://m.api.hotels.example/update.asmx/<method> and /web/<page>.html.
package backend;

import org.json.JSONObject;

/** getVersion answers the seed's "version" object; /web/<page>.html is a plain page from "pages". */
public class UpdateApi {

    /** The reply text, or null for 404. */
    static String handle(Request r) throws Exception {
        if (r.path.equals("/update.asmx/getVersion")) {
            JSONObject version = Store.data().optJSONObject("version");
            return version == null ? null : version.toString();
        }
        if (r.path.startsWith("/web/") && r.path.endsWith(".html")) {
            String name = r.path.substring("/web/".length(), r.path.length() - ".html".length());
            JSONObject page = Store.data().getJSONObject("pages").optJSONObject(name);
            if (page == null) return null;
            return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
                    + "</title></head>\n<body><h1>" + page.getString("title") + "</h1><p>" + page.getString("text")
                    + "</p></body></html>\n";
        }
        return null;
    }
}
