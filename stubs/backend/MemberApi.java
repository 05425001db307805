// Stand-in for the member service: http://m.api.hotels.example/members.asmx/<method>.
package backend;

public class MemberApi {

    /** The reply text, or null for 404. Not served yet. */
    static String handle(Request r) throws Exception {
        return null;
    }
}
