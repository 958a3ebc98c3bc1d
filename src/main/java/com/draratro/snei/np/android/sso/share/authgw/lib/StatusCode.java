/*
 * Maps HTTP status numbers to short messages, built the same way as ReasonCode: a static map
 * filled from all constants, with getReasonCode falling back to STATUS_CODE_UNKNOWN (-1) when a
 * number has no constant. There is no entry for 200, which is fine in practice since
 * HttpResponseException is built only for non-200 replies. For example, 404 resolves to
 * STATUS_CODE_404, while 418 or 508, which are not listed, resolve to STATUS_CODE_UNKNOWN.
 */
package com.draratro.snei.np.android.sso.share.authgw.lib;

import java.util.HashMap;
import java.util.Map;

public enum StatusCode {
	STATUS_CODE_100(100, "Continue"), STATUS_CODE_101(101, "Switching Protocols"), STATUS_CODE_102(
			102, "Processing"), STATUS_CODE_201(201, "Created"), STATUS_CODE_202(
			202, "Accepted"), STATUS_CODE_203(203,
			"Non-Authoritative Information"), STATUS_CODE_204(204, "No Content"), STATUS_CODE_205(
			205, "Reset Content"), STATUS_CODE_206(206, "Partial Content"), STATUS_CODE_207(
			207, "Multi Status"), STATUS_CODE_300(300, "Multiple Choices"), STATUS_CODE_301(
			301, "Moved Permanently"), STATUS_CODE_302(302, "Moved Temporary"), STATUS_CODE_303(
			303, "See Other"), STATUS_CODE_304(304, "Not Modified"), STATUS_CODE_305(
			305, "Use Proxy"), STATUS_CODE_307(307, "Temporary Redirect"), STATUS_CODE_400(
			400, "Bad Request"), STATUS_CODE_401(401, "Unauthorized"), STATUS_CODE_402(
			402, "Payment Required"), STATUS_CODE_403(403, "Forbidden"), STATUS_CODE_404(
			404, "Not Found"), STATUS_CODE_405(405, "Method Not Allowed"), STATUS_CODE_406(
			406, "Not Acceptable"), STATUS_CODE_407(407,
			"Proxy Authentication Required"), STATUS_CODE_408(408,
			"Request Timeout"), STATUS_CODE_409(409, "Conflict"), STATUS_CODE_410(
			410, "Gone"), STATUS_CODE_411(411, "Length Required"), STATUS_CODE_412(
			412, "Precondition Failed"), STATUS_CODE_413(413,
			"Request Too Long"), STATUS_CODE_414(414, "Request URI Too Long"), STATUS_CODE_415(
			415, "Unsupported media type"), STATUS_CODE_416(416,
			"Requested Range Not Satisfiable"), STATUS_CODE_417(417,
			"Expection Failed"), STATUS_CODE_419(419,
			"Insufficient Space On Resource"), STATUS_CODE_420(420,
			"Method Failure"), STATUS_CODE_422(422, "Unprocessable Entity"), STATUS_CODE_423(
			423, "Locked"), STATUS_CODE_424(424, "Failed Dependency"), STATUS_CODE_500(
			500, "internal server error"), STATUS_CODE_501(501,
			"Not Implemented"), STATUS_CODE_502(502, "Bad Gateway"), STATUS_CODE_503(
			503, "service unavailable"), STATUS_CODE_504(504,
			"Gateway Timeout"), STATUS_CODE_505(505, "Http Version Not Supported"), STATUS_CODE_507(
			507, "Insufficient Storage"), STATUS_CODE_UNKNOWN(-1, "Unkwon error");

	private static Map<Integer, StatusCode> codeMap = new HashMap<Integer, StatusCode>();
	static {
		// The enum constants exist before this block runs, so every constant is registered here.
		// The numbers are distinct, so no entry replaces another.
		for (StatusCode enums : StatusCode.values()) {
			codeMap.put(enums.getCode(), enums);
		}
	}

	private int code = 0;

	private String message = null;

	private StatusCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Always returns a constant, never null.
	 */
	public static StatusCode getReasonCode(int errorCode) {
		StatusCode _result = codeMap.get(errorCode);
		return (_result != null) ? _result : StatusCode.STATUS_CODE_UNKNOWN;
	}

	public String getMessage() {
		return this.message;
	}
}
