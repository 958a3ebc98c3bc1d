/*
 * Maps the numeric reason codes the gateway puts in its status header to readable messages. Codes
 * 0x00 to 0x80 come from the parsed header, while -1 and -2 are local: GatewayRequest uses -1 when
 * no reason can be read and -2 when the header is missing. getReasonCode looks a code up in a
 * static map built from all constants and falls back to REASON_CODE_UNKNOWN, so a value such as
 * 0x25, which has no constant, gives the "Unkwon error" message.
 */
package com.draratro.snei.np.android.sso.share.authgw.lib;

import java.util.HashMap;
import java.util.Map;

public enum ReasonCode {
	REASON_CODE_00(0x00, "Service has been ended."), REASON_CODE_01(0x01,
			"Service is unavailable temporarily."), REASON_CODE_02(0x02,
			"Service is busy."), REASON_CODE_03(0x03,
			"Service is unavailable due to maintenance."), REASON_CODE_10(
			0x10, "Invalid data length."), REASON_CODE_11(0x11,
			"Invalid user-agent"), REASON_CODE_12(0x12, "Unsupported version."), REASON_CODE_13(
			0x13, "Invalid content-type."), REASON_CODE_20(0x20,
			"Invalid Service ID."), REASON_CODE_21(0x21,
			"Invalid user’s credentials."), REASON_CODE_22(0x22,
			"Invalid entitlement ID."), REASON_CODE_23(0x23,
			"Invalid consumed count."), REASON_CODE_24(0x24,
			"Invalid console id."), REASON_CODE_26(0x26, "Invalid session ID."), REASON_CODE_27(
			0x27, "Console id suspended."), REASON_CODE_28(0x28,
			"Invalid service entity"), REASON_CODE_30(0x30,
			"The account is closed."), REASON_CODE_31(0x31,
			"The account is suspended."), REASON_CODE_32(0x32,
			"The account needs re-approval of EULA (DEPRECATED)."), REASON_CODE_35(
			0x35, "Unified ID account needs import."), REASON_CODE_40(0x40,
			"The account needs reacceptance of EULA."), REASON_CODE_41(0x41,
			"The account needs upgrade."), REASON_CODE_4f(0x4f,
			"The account needs reacceptance of EULA, but it's a sub-account."), REASON_CODE_51(
			0x51, "The console has not been activated yet."), REASON_CODE_52(
			0x52, "The primary console cannot be changed."), REASON_CODE_53(
			0x53, "The console cannot get the content because "
					+ "the content has been already bound to other console."), REASON_CODE_60(
			0x60, "Passowd expired"), REASON_CODE_80(0x80,
			"Unknown server error"), REASON_CODE_UNKNOWN(-1, "Unkwon error"), REASON_CODE_ILLEGALHEADER(
			-2, "Illegal header");

	private static Map<Integer, ReasonCode> codeMap = new HashMap<Integer, ReasonCode>();

	static {
		// Filled in a static block because the enum constants are built before codeMap exists, so
		// the constructor cannot register them; each code is distinct, so no entry overwrites
		// another.
		for (ReasonCode enums : ReasonCode.values()) {
			codeMap.put(enums.getCode(), enums);
		}
	}

	private int code = 0;

	private String message = null;

	private ReasonCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return this.code;
	}

	public static ReasonCode getReasonCode(int errorCode) {
		ReasonCode _result = codeMap.get(errorCode);
		return (_result != null) ? _result : ReasonCode.REASON_CODE_UNKNOWN;
	}

	public String getMessage() {
		return this.message;
	}
}
