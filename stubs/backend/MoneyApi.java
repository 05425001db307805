// Stand-in for the member's money methods (coupons, funds, withdrawals, bonus, red packets, SMS codes) of http://m.api.hotels.example/members.asmx/<method>.
package backend;

public class MoneyApi {

    /** The reply text, or null when the method is not one of this area's. Not served yet. */
    static String handle(Request r) throws Exception {
        return null;
    }
}
