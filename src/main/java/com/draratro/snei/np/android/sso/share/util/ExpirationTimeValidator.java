package com.draratro.snei.np.android.sso.share.util;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Validates that the expiration time is valid.
 */
public class ExpirationTimeValidator {

    private static final String TAG = ExpirationTimeValidator.class.getSimpleName();

    private final String userAgent;
    private final String url;
    private final Date expirationDate;
    /**
     * Server time fetched once. Later checks add elapsed local time, so only one request is made
     * per instance.
     */
    private Long cachedServerTime = null;
    private long localTimeAtFetch = 0;

    /**
     * Creates an expiration time validator
     * 
     * @param context the context
     * @param expirationDate the expiration date in the format <code>yyyy/MM/dd-HH:mm:ss z</code>
     * @param url the url used to retrieve the server time
     */
    public ExpirationTimeValidator(Context context, String expirationDate, String url) {
        try {
            this.userAgent = context.getPackageName() + ".USER_AGENT";
            this.url = url;

            // The expiration date is parsed in US locale, with GMT as the default zone when the
            // text gives none. A parse failure turns into an unchecked exception from the
            // constructor.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            this.expirationDate = simpleDateFormat.parse(expirationDate);
        } catch (ParseException e) {
            NpLog.e(TAG, "Invalid expirationDate format: " + expirationDate);
            throw new RuntimeException(e);
        }
    }

    /**
     * Connects to the server and retrieves the time.
     * 
     * @return the server time in milliseconds
     * @throws IOException exception when IO error occurs
     */
    public long retrieveServerTime() throws IOException {
        AndroidHttpClient client = null;

        try {

            HttpHead headRequest = new HttpHead(this.url);
            client = AndroidHttpClient.newInstance(this.userAgent);
            HttpParams param = client.getParams();

            // Sets timeout=30 seconds
            param.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            param.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);

            // Uses HEAD only for the response Date header. The status code is logged but ignored,
            // so even error responses carrying a Date are accepted.
            return client.execute(headRequest, new ResponseHandler<Long>() {
                @Override
                public Long handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    NpLog.trace(TAG, "responseCode=%d", response.getStatusLine().getStatusCode());
                    Header[] dateHeaders = response.getHeaders("Date");
                    if (dateHeaders != null && 0 < dateHeaders.length) {
                        Header dateHeader = dateHeaders[0];
                        NpLog.trace(TAG, "Date header found.=%s", dateHeader);
                        // parseDate gives epoch milliseconds. Unparseable text makes it throw
                        // rather than return a value.
                        return AndroidHttpClient.parseDate(dateHeader.getValue());
                    }

                    throw new ClientProtocolException("No Date header found.");
                }
            });
        } finally {
            if (client != null) {
                // Runs on success and on failure, so a client is never leaked per call.
                client.getConnectionManager().shutdown();
                client.close();
            }
        }
    }

    /**
     * Checks the expiration date is either expired or not.
     * 
     * @return <code>true</code> if the expiration date is valid. <code>false</code>
     *         otherwise.
     * @throws IOException when the server time cannot be retrieved
     */
    public boolean validate() throws IOException {
        if (this.cachedServerTime == null) {
            this.cachedServerTime = retrieveServerTime();
            // Local time is taken after the request, so the server time is off by up to the
            // request latency.
            this.localTimeAtFetch = System.currentTimeMillis();
            NpLog.trace(TAG, "Server date=%s", new Date(this.cachedServerTime));
            NpLog.trace(TAG, "Local date=%s", new Date(this.localTimeAtFetch));
        }

        // Server time plus elapsed local time. If the local clock jumps after the fetch, this
        // estimate shifts with it.
        Date currentDate = new Date(this.cachedServerTime + (System.currentTimeMillis() - this.localTimeAtFetch));

        boolean valid = true;
        // A current time exactly equal to the expiration date counts as expired.
        if (!currentDate.before(this.expirationDate)) {
            valid = false;
            NpLog.e(TAG, String.format("Expired: exp=\"%s\" cur=\"%s\"", this.expirationDate, currentDate));
        }

        return valid;
    }
}
