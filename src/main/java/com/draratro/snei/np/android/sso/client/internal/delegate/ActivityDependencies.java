/*
 * Holds a map from each required Activity class to the Activity the resolver found for it, with
 * null where none was found, and answers whether every entry was found. The constructor logs each
 * mapping as OK or NG.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;
import java.util.Map;

public abstract class ActivityDependencies {
    private static final String tag = ActivityDependencies.class.getSimpleName();

    /**
     * Keys are the classes handed to the resolver, and a null value marks one it could not
     * resolve.
     */
    private final Map<Class<? extends Activity>, Class<? extends Activity>> dependencies;

    public ActivityDependencies(ActivityResolver resolver, List<Class<? extends Activity>> dependencies) {
        this.dependencies = resolver.resolveDependencies(dependencies);
        logDependencies();
    }

    /**
     * Returns null both for an unresolved target and for a class that is not a key in the map.
     */
    public Class<? extends Activity> getDependentActivity(Class<? extends Activity> target) {
        return this.dependencies.get(target);
    }

    public boolean hasAllDependencies() {
        // containsValue(null) detects any unresolved entry, and an empty map counts as complete.
        if (this.dependencies.containsValue(null)) {
            // not all dependent activities are found...
            NpLog.debug(tag, "Dependent activity is not found.", new Object[0]);
            return false;
        } else {
            return true;
        }
    }

    private void logDependencies() {
        for (final Map.Entry<Class<? extends Activity>, Class<? extends Activity>> entry : dependencies.entrySet()) {
            final Class<? extends Activity> src = entry.getKey();
            final Class<? extends Activity> dest = entry.getValue();
            if (dest == null) {
                NpLog.debug(tag, "[NG] %s --> (not found)", new Object[]{src.getSimpleName()});
            } else {
                NpLog.debug(tag, "[OK] %s --> %s", new Object[]{src.getSimpleName(), dest.getSimpleName()});
            }
        }
    }
}
