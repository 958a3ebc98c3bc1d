package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * String helpers of the packet code.
 */
class CompanionUtilStrings {

	/**
	 * Cuts the text to at most maxBytes bytes in the given charset, never inside a character.
	 *
	 * @throws java.nio.charset.UnsupportedCharsetException if the charset is unknown
	 * @throws CharacterCodingException if the text can't be encoded
	 */
	static String truncate(String text, int maxBytes, String charsetName) throws CharacterCodingException {
		CharsetEncoder encoder = Charset.forName(charsetName).newEncoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		CharBuffer in = CharBuffer.wrap(text);
		ByteBuffer out = ByteBuffer.allocate(maxBytes);
		// The encoder stops with an overflow at the last whole character that still fits.
		java.nio.charset.CoderResult result = encoder.encode(in, out, true);
		if (result.isError()) {
			result.throwException();
		}
		return text.substring(0, in.position());
	}
}
