package com.ralverio.companionutil;

/**
 * Error codes returned to the application.
 */
class CompanionUtilResult {
	private static final int FAMILY_MASK = 0xFFFF0000;
	private static final int FAMILY = 0x80F80000;
	/** A console's login or boot result n is returned as CONSOLE_RESULT_BASE + n. */
	private static final int CONSOLE_RESULT_BASE = 0x80F80C00;

	/**
	 * The detail error code of a console's result; a code already of the library's 0x80F8xxxx
	 * family is kept.
	 */
	static int convertErrorCode(int result) {
		if ((result & FAMILY_MASK) == FAMILY) {
			return result;
		}
		return CONSOLE_RESULT_BASE + result;
	}
}
