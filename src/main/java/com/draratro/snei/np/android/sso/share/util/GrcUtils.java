package com.draratro.snei.np.android.sso.share.util;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoClientManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds account web page URIs from a numeric page code, an optional query string and an
 * environment sub-domain.
 */
public class GrcUtils {

    /**
     * %s takes the environment prefix, either empty or "name.".
     */
    private static String URL_CREATE_ACCOUNT = "https://account.%sportal.example/water/create-account-nobilling.action";
    private static String URL_EDIT_BILLING = "https://account.%sportal.example/water/edit-billing.action";
    private static String URL_FORGOT_PASSWORD = "https://account.%sportal.example/water/forgot-password.action";
    private static String URL_ACCOUNT_MANAGEMENT = "https://account.%sportal.example/water/account-management.action";
    private static String URL_REDEEM_GIFT_CARD = "https://account.%sportal.example/water/redeem-gift-card.action";
    private static String URL_TERMS_OF_SERVICE = "https://account.%sportal.example/water/terms-of-service.action";
    private static String URL_PRIVACY_POLICY = "https://account.%sportal.example/water/privacy-policy.action";
    private static String URL_HEALTH_WARNINGS = "https://account.%sportal.example/water/health-warnings.action";

    @SuppressLint("UseSparseArrays")
    private final static Map<Integer, String> PAGE_URLS = new HashMap<Integer, String>();
    static {
        // Page codes 1 to 8. Any other code makes getGrcUri return null.
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_CREATEACCOUNT, URL_CREATE_ACCOUNT);
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_EDITBILLING, URL_EDIT_BILLING);
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_FORGOTPASSWORD, URL_FORGOT_PASSWORD);
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_ACCOUNTMANAGEMENT, URL_ACCOUNT_MANAGEMENT);
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_REDEEMVOUCHER, URL_REDEEM_GIFT_CARD);
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_TERMSOFSERVICE, URL_TERMS_OF_SERVICE);
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_PRIVACYPOLICY, URL_PRIVACY_POLICY);
        PAGE_URLS.put(SsoClientManager.GRC_PAGE_ID_HEALTHWARNINGS, URL_HEALTH_WARNINGS);
    }

    /**
     * Check the availability to show GRC.
     * 
     * @param pageCode target page
     * @return <code>true</code> if a url is registered for the page
     */
    public static boolean isPageAvailable(int pageCode) {
        return PAGE_URLS.containsKey(pageCode);
    }

    /**
     * Return the GRC Uri base on pageCode and the environment.
     * <ul>
     * <li>When the pageCode is not supported, return null</li>
     * <li>When the environment is neither "np" nor empty, add environment as sub-domain name</li>
     * <li>otherwise, use the default host</li>
     * </ul>
     * 
     * @param pageCode target page
     * @param query will attach to the end of url
     * @param environment the environment, inserted into the host as a sub-domain
     * @return GRC full path
     */
    public static Uri getGrcUri(int pageCode, String query, String environment) {
        if (PAGE_URLS.get(pageCode) == null) {
            return null;
        }

        return buildUri(PAGE_URLS.get(pageCode), query, environment);
    }

    /**
     * Build Uri.
     * 
     * @param baseUrl base url
     * @param query query
     * @param environment environment
     * @return target Uri
     */
    private static Uri buildUri(String baseUrl, String query, String environment) {
        if (TextUtils.isEmpty(query)) {
            query = "";
        }

        // Both "np" and empty map to the default host, and any other value becomes a sub-domain:
        // "dev" gives "account.dev.portal...".
        if (TextUtils.isEmpty(environment) || environment.equals("np")) {
            environment = "";
        } else {
            environment += ".";
        }
        // The query is appended after formatting, so a '%' in it stays as it is.
        return Uri.parse(String.format(baseUrl, environment) + query);
    }

    /**
     * Build the Query base on bundle
     * <ul>
     * <li>When bundle is empty, return empty string</li>
     * <li>otherwise, format as "?p1=v1&amp;p2=v2..."</li>
     * </ul>
     * 
     * @param query bundle 
     * @return query string
     */
    public static String buildQuery(Bundle query) {
        String queryString = "";
        if (query != null) {
            Set<String> keys = query.keySet();
            if (keys.size() > 0) {
                int i = 0;
                StringBuilder sb = new StringBuilder();
                sb.append("?");
                for (String key : keys) {
                    if (i > 0) {
                        sb.append("&");
                    }
                    // Keys and values are URL-encoded; a value that is not a String is sent as its
                    // text.
                    String value = String.valueOf(query.get(key));
                    sb.append(Uri.encode(key));
                    sb.append("=");
                    sb.append(Uri.encode(value));
                    i++;
                }
                queryString = sb.toString();
            }
        }
        return queryString;
    }
}
