/*
 * ListActivity counterpart of CompanionUtilBaseActivity: each onCreate initializes
 * CompanionUtilCustomImageViewManager with the application context, and the R_ helpers look up
 * resource ids by type and name through CompanionUtilResource with this activity as context.
 */
package com.ralverio.companionutil;

import android.app.ListActivity;
import android.os.Bundle;

public abstract class CompanionUtilBaseListActivity extends ListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation after a configuration change.
        CompanionUtilCustomImageViewManager.INSTANCE.initialize(getApplicationContext());
    }

    public int R_anim(String targetName) {
        return CompanionUtilResource.getResourceId(this, "anim", targetName);
    }

    public int R_attr(String targetName) {
        return CompanionUtilResource.getResourceId(this, "attr", targetName);
    }

    public int R_drawable(String targetName) {
        return CompanionUtilResource.getResourceId(this, "drawable", targetName);
    }

    public int R_id(String targetName) {
        return CompanionUtilResource.getResourceId(this, "id", targetName);
    }

    public int R_layout(String targetName) {
        return CompanionUtilResource.getResourceId(this, "layout", targetName);
    }

    public int R_string(String targetName) {
        return CompanionUtilResource.getResourceId(this, "string", targetName);
    }
}
