// Stand-in for the SMS gateway behind the member service: the text messages the server "sent", kept for tests to read.
package backend;

import java.util.ArrayList;
import java.util.List;

public class SmsOutbox {
    private static final List<String[]> sent = new ArrayList<String[]>();

    /** Records a message to mobile. */
    public static synchronized void send(String mobile, String text) {
        sent.add(new String[] {mobile, text});
    }

    /** The text of the latest message to mobile, or null when none was sent. */
    public static synchronized String last(String mobile) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i)[0].equals(mobile)) return sent.get(i)[1];
        }
        return null;
    }

    /** How many messages went to mobile. */
    public static synchronized int count(String mobile) {
        int n = 0;
        for (String[] m : sent) {
            if (m[0].equals(mobile)) n++;
        }
        return n;
    }
}
