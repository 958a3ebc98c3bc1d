package com.draratro.snei.np.android.sso.share.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for dumping and converting a {@link Bundle}.
 */
public final class BundleUtils {

    /**
     * Dumps the contents of the {@link Bundle} with comma delimiter.
     * 
     * @param bundle the bundle to dump
     * @return the string which contains the dump contents
     */
    public static String dump(Bundle bundle) {
        return dump(bundle, ", ");
    }

    /**
     * Dumps the contents of the {@link Bundle} with the delimiter.
     * 
     * @param bundle the bundle to dump
     * @param delim the delimiter
     * @return the string which contains the dump contents
     */
    public static String dump(Bundle bundle, String delim) {
        StringBuilder sb = new StringBuilder();
        // A null bundle throws NullPointerException here, unlike bundle2Map. Keys come out in
        // Bundle iteration order, which is not guaranteed stable.
        for (String key : bundle.keySet()) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            // [key]=[value]
            sb.append(key).append("=").append(bundle.get(key));
        }
        return sb.toString();
    }

    /**
     * Returns the given Bundle as a Map with all its values as String.
     * 
     * @param bundle input bundle
     * @return the bundle content as a map
     */
    public static Map<String, String> bundle2Map(Bundle bundle) {
        // Returns an empty, never null, map for null input.
        Map<String, String> map = new HashMap<String, String>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object val = bundle.get(key);
                // Null values are dropped, so a key mapped to null is absent from the result.
                if (val != null) {
                    map.put(key, String.valueOf(val));
                }
            }
        }
        return map;
    }
}
