/*
 * Base activity that initializes the shared CompanionUtilCustomImageViewManager with the
 * application context on each creation. Its R_ helpers resolve resource ids by type and name
 * through CompanionUtilResource, using this activity as the context.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.os.Bundle;

public abstract class CompanionUtilBaseActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so a subclass that calls super first has the manager
        // initialized before it inflates its layout.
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
