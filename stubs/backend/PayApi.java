// Stand-in for the payment service: https://app.example//WeixinPay (action in header WeixinPay-Action).
package backend;

public class PayApi {

    /** The reply text, or null for 404. Not served yet. */
    static String handle(Request r) throws Exception {
        return null;
    }
}
