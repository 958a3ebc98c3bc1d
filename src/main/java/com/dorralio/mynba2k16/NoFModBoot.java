/*
 * Loads the native library "mynba2k16" when the class is first initialized and records the outcome
 * in the inherited mLibrariesLoaded flag; a missing library is logged instead of thrown.
 */
package com.dorralio.mynba2k16;

import android.util.Log;

public class NoFModBoot extends LifeCycleEvents
{
	private static final String TAG = NoFModBoot.class.getSimpleName();
	private static final boolean DEBUG = false;
	static
	{
		try
		{
			System.loadLibrary("mynba2k16");
			mLibrariesLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
			mLibrariesLoaded = false;
		}
	}

}
