/*
 * Chooses a parser for a redirect address and turns an error response into a typed exception.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

public class OAuthResponseParserUtils {

	public static OAuthResponseParser newParser(Uri uri) {
		return !TextUtils.isEmpty(uri.getFragment()) ? new OAuthUriFragmentParser(uri) : new OAuthUriQueryParser(uri);
	}

	/**
	 * Returns normally when there is no "error" key. A response whose parser reports an error code
	 * becomes VersaServerException, and one without a code becomes VersaProtocolException. If the
	 * error fields can't be read, the result is a protocol exception carrying only the status code
	 * and the invalid-data reason.
	 */
	public static void verify(OAuthResponseParser payload, int statusCode) throws VersaProtocolException, VersaServerException {
		if (payload.isError()) {
			try {
				if (payload.hasErrorCode()) {
					throw new VersaServerException(statusCode, payload.getErrorCode(), payload.getError(),
							payload.optErrorDescription(null));
				} else {
					throw new VersaProtocolException(statusCode, payload.getError(), payload.optErrorDescription(null),
							CommonReasonCode.CODE_PR_INVALID_DATA);
				}
			} catch (OAuthResponseParserException e) {
				throw new VersaProtocolException(statusCode, CommonReasonCode.CODE_PR_INVALID_DATA);
			}
		}
	}
}
