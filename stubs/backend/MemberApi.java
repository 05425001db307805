// Stand-in for the member service: http://m.api.hotels.example/members.asmx/<method>.
package backend;

public class MemberApi {

    /** The reply text, or null for 404. The money and order methods are answered by their own areas. */
    static String handle(Request r) throws Exception {
        String reply = MoneyApi.handle(r);
        if (reply == null) reply = OrderApi.handle(r);
        return reply;
    }
}
