/*
 * Subclasses the imported BrowserActivity without changing its behaviour; onCreate only defers to
 * the parent.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

public class CompanionUtilBrowserActivity extends BrowserActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
