/*
 * Subclasses the imported BrowserRedirectReceiverActivity and adds nothing; onCreate only calls
 * the parent implementation.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.BrowserRedirectReceiverActivity;

public class CompanionUtilBrowserRedirectReceiverActivity extends BrowserRedirectReceiverActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
