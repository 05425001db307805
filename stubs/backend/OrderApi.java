// Stand-in for the member's order methods (orders, comments) of http://m.api.hotels.example/members.asmx/<method>.
package backend;

public class OrderApi {

    /** The reply text, or null when the method is not one of this area's. Not served yet. */
    static String handle(Request r) throws Exception {
        return null;
    }
}
