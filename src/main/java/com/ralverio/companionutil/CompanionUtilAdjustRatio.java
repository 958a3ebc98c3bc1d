package com.ralverio.companionutil;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The scale of the library's screens: the display's shorter side against the BASE_WIDTH_DP the
 * layouts are drawn for.
 */
class CompanionUtilAdjustRatio {
	private static final float BASE_WIDTH_DP = 360f;

	private static CompanionUtilAdjustRatio sInstance;

	private final float mRatio;

	private CompanionUtilAdjustRatio(float ratio) {
		mRatio = ratio;
	}

	static synchronized void initialize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		sInstance = new CompanionUtilAdjustRatio(shortSide / (BASE_WIDTH_DP * metrics.density));
	}

	/**
	 * @return the ratio, or null before initialize
	 */
	static synchronized CompanionUtilAdjustRatio getInstance() {
		return sInstance;
	}

	float getRatio() {
		return mRatio;
	}
}
