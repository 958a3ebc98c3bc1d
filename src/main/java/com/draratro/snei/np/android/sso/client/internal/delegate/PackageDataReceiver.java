/*
 * Filters package broadcasts down to a single package and passes only those on to onPackageEvent.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PackageDataReceiver extends BroadcastReceiver {
    private final String packageData;

    public PackageDataReceiver(String packageName) {
        // Built to match Intent.getDataString for a package URI: for example, package name a.b
        // gives "package:a.b", and broadcasts about any other package are ignored.
        this.packageData = "package:" + packageName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.packageData.equals(intent.getDataString())) {
            onPackageEvent(context, intent);
        }
    }

    public abstract void onPackageEvent(Context context, Intent intent);
}
