// Stand-in for the update service, its package and web pages: http://m.api.hotels.example/update.asmx/<method>,
// the version's ApkUrl and /web/<page>.html.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * getVersion answers the seed's "version" object; its ApkUrl serves a package (a zip that holds only
 * the version number: no real app is built here); /web/<page>.html is a plain page from "pages".
 */
public class UpdateApi {

    /** The reply text or package bytes, or null for 404. */
    static Object handle(Request r) throws Exception {
        JSONObject version = Store.data().optJSONObject("version");
        if (r.path.equals("/update.asmx/getVersion")) {
            return version == null ? null : version.toString();
        }
        if (version != null && version.getString("ApkUrl").equals("http://" + r.host + r.path)) {
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(version.getString("Version").getBytes(StandardCharsets.UTF_8));
            }
            return apk.toByteArray();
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
