/*
 * Maps numeric sign-in and game-boot result codes to localized messages looked up by resource
 * name. Code 0 yields an empty string, several codes share one message, and unrecognized codes get
 * a generic message followed by a converted hexadecimal code.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

public class CompanionUtilLogUtilErrorString {
	/**
	 * Inserted into the device-limit message through String.format in the sign-in case 26.
	 */
	private static final int DEVICE_REGISTER_MAX = 16;

	/**
	 * Returns the error message for a sign-in result.
	 * 
	 * @param context
	 * @param result
	 * @return error string, empty on success.
	 */
	public static String getStringForLogin(Context context, int result) {

		String errorString = "";

		switch (result) {
		// Code 0 keeps the empty string, which is the success value.
		case 0:
			break;
		case 2:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_need_this_app"));
			break;
		case 3:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_need_system_update"));
			break;
		case 6:
		// These three codes share one message.
		case 14:
		case 30:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_login"));
			break;
		case 7:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_login_error_maximum_user_logon"));
			break;
		case 26:
			errorString = String.format(context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_register_device_over")), Integer.toString(DEVICE_REGISTER_MAX));
			break;
		case 21:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4"));
			break;
		case 8:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
			break;
		case 17:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
			break;
		case 2050:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
			break;
		case 2051:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
			break;
		default:
			// Generic message followed by the converted error code
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_occurred"));
			errorString += "\n";
			// CompanionUtilResult.convertErrorCode output is shown as upper-case hex;
			// Locale.ENGLISH keeps the letters A–F the same on every device locale. For example, a
			// converted value of 255 gives "(C-FF)".
			errorString += "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(result)).toUpperCase(Locale.ENGLISH) +")";
			break;
		}

		return errorString;
	}

	/**
	 * Returns the error message for a game boot result.
	 * 
	 * @param context
	 * @param result
	 * @return error string, empty on success.
	 */
	public static String getStringForGameBoot(Context context, int result) {

		String errorString = "";

		switch (result) {
		case 0:
		// Both 0 and 10 leave the empty string, so either counts as no error.
		case 10:
			break;
		case 12:
		case 14:
		case 16:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_could_not_start"));
			break;
		case 8:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
			break;
		case 17:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
			break;
		case 18:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_other_user_using"));
			break;
		case 2050:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
			break;
		case 2051:
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
			break;
		default:
			// Generic message followed by the converted error code
			errorString = context.getResources().getString(R_string(context, "com_ralverio_companionutil_msg_error_occurred"));
			errorString += "\n";
			errorString += "(C-"+ Integer.toHexString(CompanionUtilResult.convertErrorCode(result)).toUpperCase(Locale.ENGLISH) +")";
			break;
		}

		return errorString;
	}
	
	/**
	 * Looks up a string resource id by name.
	 */
	private static int R_string(Context context, String targetStringName) {
		// Resolves the id at run time by type "string" and this name through
		// CompanionUtilResource; the id is then passed to getString.
		return CompanionUtilResource.getResourceId(context, "string", targetStringName);
	}
	
}
