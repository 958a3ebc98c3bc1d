/*
 * Supplies ActivityDependencies with the fixed pair of activities that browser-based SSO relies
 * on, resolved through the given ActivityResolver.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.BrowserRedirectReceiverActivity;
import com.draratro.snei.np.android.sso.client.internal.delegate.ActivityDependencies;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

import java.util.ArrayList;
import java.util.List;

final class BrowserActivityDelegate extends ActivityDependencies {

    private static final List<Class<? extends Activity>> activities;
    static {
        // A static list shared by every instance. It is filled once at class load and lists
        // BrowserActivity before BrowserRedirectReceiverActivity.
        activities = new ArrayList<Class<? extends Activity>>();
        activities.add(BrowserActivity.class);
        activities.add(BrowserRedirectReceiverActivity.class);
    }

    public BrowserActivityDelegate(ActivityResolver activityResolver) {
        super(activityResolver, activities);
    }

}
