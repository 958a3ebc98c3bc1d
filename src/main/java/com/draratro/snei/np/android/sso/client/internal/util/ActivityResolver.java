package com.draratro.snei.np.android.sso.client.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds, among the activities the app declares in its manifest, the one that is (or extends) a
 * library activity.
 */
public class ActivityResolver {

    private final Context context;

    public ActivityResolver(Context context) {
        this.context = context;
    }

    /**
     * Maps each library activity to the app's activity for it, or to null when there is none.
     */
    public Map<Class<? extends Activity>, Class<? extends Activity>> resolveDependencies(
            List<Class<? extends Activity>> targets) {
        Map<Class<? extends Activity>, Class<? extends Activity>> result =
                new LinkedHashMap<Class<? extends Activity>, Class<? extends Activity>>();
        for (Class<? extends Activity> target : targets) {
            result.put(target, resolve(target));
        }
        return result;
    }

    public Class<? extends Activity> resolve(Class<? extends Activity> target) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.activities == null) {
            return null;
        }
        for (ActivityInfo activity : info.activities) {
            try {
                Class<?> declared = Class.forName(activity.name, false, context.getClassLoader());
                if (target.isAssignableFrom(declared)) {
                    return declared.asSubclass(Activity.class);
                }
            } catch (ClassNotFoundException e) {
                // declared in the manifest but not in the app: can't be the one
            }
        }
        return null;
    }
}
