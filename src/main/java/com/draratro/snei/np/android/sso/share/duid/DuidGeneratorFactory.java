/*
 * Reads the device id from a private preferences file and creates it on the first request. Every
 * later call, from any generator instance, returns the same stored value.
 */
package com.draratro.snei.np.android.sso.share.duid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Makes the device id (DUID) sent to the servers: 16 random bytes in hex, made once and kept in
 * the app's storage, so it stays the same on the device.
 */
public class DuidGeneratorFactory {

    public static DuidGenerator newInstance(Context context) {
        return new DuidGenerator(context);
    }

    public static class DuidGenerator {
        private static final String PREFERENCES = "com.draratro.snei.np.android.sso.duid";
        private static final String KEY_DUID = "duid";

        private final Context context;

        DuidGenerator(Context context) {
            this.context = context;
        }

        public String generateDuidString() {
            // Locks on the class, not the instance, so two generators in the process cannot both
            // find no id and store different ones.
            synchronized (DuidGenerator.class) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                String duid = prefs.getString(KEY_DUID, null);
                if (duid == null) {
                    byte[] bytes = new byte[16];
                    new SecureRandom().nextBytes(bytes);
                    StringBuilder sb = new StringBuilder();
                    for (byte b : bytes) {
                        // Two lower-case hex digits per byte give a 32-character id.
                        sb.append(String.format(Locale.US, "%02x", b & 0xFF));
                    }
                    duid = sb.toString();
                    // commit writes synchronously, so the id is stored before it is returned.
                    prefs.edit().putString(KEY_DUID, duid).commit();
                }
                return duid;
            }
        }
    }
}
