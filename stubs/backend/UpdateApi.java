// Stand-in for the update service and web pages: http://m.api.hotels.example/update.asmx/<method> and /web/<page>.html.
package backend;

public class UpdateApi {

    /** The reply text, or null for 404. Not served yet. */
    static String handle(Request r) throws Exception {
        return null;
    }
}
