/*
 * Declares WebViewActivity as the single activity that in-app WebView SSO depends on, and exposes
 * a lookup that maps a target activity to its resolved counterpart.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.WebViewActivity;
import com.draratro.snei.np.android.sso.client.internal.delegate.ActivityDependencies;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

import java.util.ArrayList;
import java.util.List;

final class WebViewDelegateBase extends ActivityDependencies {

    /**
     * Static and filled once at class load, so every instance shares one single-entry list.
     */
    private static final List<Class<? extends Activity>> activities;
    static {
        activities = new ArrayList<Class<? extends Activity>>();
        activities.add(WebViewActivity.class);
    }

    public WebViewDelegateBase(ActivityResolver activityResolver) {
        super(activityResolver, activities);
    }

    /**
     * Delegates to the inherited getDependentActivity, so what the result is, and how unknown
     * targets are handled, depends on that method and the resolver.
     */
    public Class<? extends Activity> getActivity(Class<? extends Activity> target) {
        return getDependentActivity(target);
    }

}
