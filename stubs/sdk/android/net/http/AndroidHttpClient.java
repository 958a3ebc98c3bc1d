/*
 * Stand-in for android.net.http.AndroidHttpClient of the Android SDK (org.apache.http.legacy),
 * which android-all 15 does not have. Only the members the code calls: it hands on to
 * httpclient 4.5's DefaultHttpClient.
 */
package android.net.http;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
    }

    /**
     * A client that sends the given User-Agent.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    /**
     * Milliseconds since the epoch of an HTTP date header value.
     */
    public static long parseDate(String dateString) {
        Date date = DateUtils.parseDate(dateString);
        if (date == null) {
            throw new IllegalArgumentException("Unparseable date: " + dateString);
        }
        return date.getTime();
    }
}
