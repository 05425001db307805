// Stand-in for the app's backend servers (m.api.hotels.example, app.example, api.map.example):
// a raw-socket HTTP server on 127.0.0.1:80 and an HTTPS one on 127.0.0.1:443.
package backend;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A raw socket keeps request targets such as "//WeixinPay" as they are (com.sun.net.httpserver
 * answers 404 to them). One request per connection, each on its own thread; handlers run under
 * the Store lock. Requests are routed by Host and path to one class per area.
 */
public class BackendServer {
    private static boolean started;

    /** Starts both listeners once; later calls do nothing. The TLS one needs -Dstub.keystore. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Store.data();
        try {
            listen(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")));
            String p12 = System.getProperty("stub.keystore");
            if (p12 == null) {
                System.err.println("backend: no stub.keystore, HTTPS not started");
                return;
            }
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(p12)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            listen(ctx.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1")));
        } catch (BindException e) {
            // Another class loader in this JVM (a second Robolectric sandbox) already serves.
            System.err.println("backend: " + e.getMessage() + ", port already served");
        } catch (Exception e) {
            throw new RuntimeException("backend: cannot start", e);
        }
    }

    private static void listen(final ServerSocket server) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        Thread c = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "backend-conn");
                        c.setDaemon(true);
                        c.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "backend-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        try {
            // ISO-8859-1 maps bytes to chars one to one, so Content-Length counts chars here.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            String[] parts = line.split(" ");
            Request r = new Request();
            r.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) Request.parseQuery(target.substring(q + 1), r.query);
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            String host = r.header("Host");
            if (host != null) {
                int c = host.indexOf(':');
                r.host = (c < 0 ? host : host.substring(0, c)).toLowerCase();
            }
            // Only a body announced by Content-Length is read, so a chunked request body is never
            // read here, whereas an HTTP/1.1 server has to accept chunked request bodies.
            String len = r.header("Content-Length");
            if (len != null) {
                char[] body = new char[Integer.parseInt(len.trim())];
                int n = 0;
                while (n < body.length) {
                    int k = in.read(body, n, body.length - n);
                    if (k < 0) break;
                    n += k;
                }
                r.body = new String(new String(body, 0, n).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }

            int status = 200;
            String type;
            byte[] out;
            try {
                Object result;
                synchronized (Store.class) {
                    result = route(r);
                }
                if (result == null) {
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    out = ("not found: " + r.host + r.path).getBytes(StandardCharsets.UTF_8);
                } else if (result instanceof byte[]) {
                    type = r.path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
                    out = (byte[]) result;
                } else {
                    type = r.path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
                    out = ((String) result).getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                type = "text/plain; charset=utf-8";
                out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Internal Server Error";
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** A String or byte[] (PNG or package) reply, or null for 404. */
    static Object route(Request r) throws Exception {
        String p = r.path;
        if ("m.api.hotels.example".equals(r.host)) {
            if (p.startsWith("/hotels.asmx/")) return HotelApi.handle(r);
            if (p.startsWith("/members.asmx/")) return MemberApi.handle(r);
            if (p.startsWith("/update.asmx/") || p.startsWith("/web/")) return UpdateApi.handle(r);
            if (p.startsWith("/images/")) return SiteApi.handle(r);
        } else if ("app.example".equals(r.host)) {
            return PayApi.handle(r);
        } else if ("api.map.example".equals(r.host)) {
            return MapApi.handle(r);
        }
        return null;
    }
}
