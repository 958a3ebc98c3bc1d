package com.draratro.snei.np.android.sso.client.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.draratro.snei.np.android.sso.client.SsoType;

/**
 * The sign-on cache in the app's storage, one per SSO type: for each NP environment the digest of
 * the account signed in last, and the refresh tokens per account digest, client id, scope and
 * service entity.
 */
public class CacheCleaner {

    private static final String PREFERENCES = "com.draratro.snei.np.android.sso.cache.";

    private final SharedPreferences prefs;

    public CacheCleaner(Context context, SsoType ssoType) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES + ssoType.name(),
                Context.MODE_PRIVATE);
    }

    /**
     * Empties the cache of every SSO type.
     */
    public static boolean clearCache(Context context) {
        boolean cleared = true;
        for (SsoType ssoType : SsoType.values()) {
            cleared &= new CacheCleaner(context, ssoType).prefs.edit().clear().commit();
        }
        return cleared;
    }

    /**
     * Drops the account and the refresh tokens of one environment.
     */
    public void clearCache(String env) {
        final String digestKey = digestKey(env);
        final String tokenPrefix = "token/" + encode(env) + "/";
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.equals(digestKey) || key.startsWith(tokenPrefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    public String getAccountDigest(String env) {
        return prefs.getString(digestKey(env), null);
    }

    public String getRefreshToken(String env, String digest, String clientId, String scope, String serviceEntity) {
        return prefs.getString(tokenKey(env, digest, clientId, scope, serviceEntity), null);
    }

    /**
     * Stores the refresh token and makes the digest the environment's current account.
     */
    public void putRefreshToken(String env, String digest, String clientId, String scope, String serviceEntity,
            String refreshToken) {
        final String tokenKey = tokenKey(env, digest, clientId, scope, serviceEntity);
        SharedPreferences.Editor editor = prefs.edit().putString(digestKey(env), digest);
        if (refreshToken != null) {
            editor.putString(tokenKey, refreshToken);
        } else {
            editor.remove(tokenKey);
        }
        editor.commit();
    }

    private static String digestKey(String env) {
        return "digest/" + encode(env);
    }

    private static String tokenKey(String env, String digest, String clientId, String scope, String serviceEntity) {
        return "token/" + encode(env) + "/" + encode(digest) + "/" + encode(clientId) + "/" + encode(scope) + "/"
                + encode(serviceEntity);
    }

    private static String encode(String part) {
        return (part == null) ? "" : Uri.encode(part);
    }
}
