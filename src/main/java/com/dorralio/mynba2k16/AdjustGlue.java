/*
 * Wraps the Adjust SDK for one activity. onCreate picks the sandbox or production environment,
 * builds the configuration and starts the SDK. onResume and onPause forward the activity's
 * lifecycle. event tracks a named event and attaches revenue only when a currency is given.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

public class AdjustGlue {

	private static final String TAG = "AdjustGlue";
	
	private static final boolean DEBUG = false;
	
	@SuppressWarnings("unused")
	private Activity mActivity;
	
	public void onCreate(Activity inActivity, Bundle savedInstanceState, String appToken, boolean isSandbox) {
		mActivity = inActivity;
		
		String environment = isSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION; 
		
		AdjustConfig config = new AdjustConfig(inActivity, appToken, environment);
		
		Adjust.onCreate(config);
	}

	public void onResume() {
		Adjust.onResume();
	}
	
	public void onPause() {
		Adjust.onPause();
	}

	public void event(String eventName, double amount, String currency) {
		
		AdjustEvent event = new AdjustEvent(eventName);
		
		// A null or empty currency sends the event without revenue, so amount is ignored; for
		// example, event("x", 2.5, "") tracks no revenue.
		if ((null == currency) || (currency.length() <= 0)){
			Adjust.trackEvent(event);
		} else {
			event.setRevenue(amount, currency);
			Adjust.trackEvent(event);
		}
	}
}
