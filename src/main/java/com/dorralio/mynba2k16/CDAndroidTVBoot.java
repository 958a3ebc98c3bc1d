/*
 * Runs the NoFModBoot activity unchanged, but reports itself as a TV app through isTVApp and logs
 * its creation.
 */
package com.dorralio.mynba2k16;

import android.os.Bundle;
import android.util.Log;

public class CDAndroidTVBoot extends NoFModBoot {
	
	private static final String TAG = "CDAndroidTVBoot";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
	}
	
	@Override
	public boolean isTVApp() {
		return true;
	}
	
}
