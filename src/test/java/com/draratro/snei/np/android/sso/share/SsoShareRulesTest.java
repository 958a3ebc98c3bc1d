/*
 * Checks three shared rules in isolation. OAuthResponseParserUtils.verify rejects a redirect whose
 * error_code is empty or not a number with VersaProtocolException. JWTObject.parse decodes the
 * header and payload segments with the URL-safe Base64 alphabet. An SsoServiceResponse written
 * without a callback is read back through CREATOR using exactly the bytes it wrote.
 */
package com.draratro.snei.np.android.sso.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.draratro.snei.np.android.sso.share.oauth.common.JWTObject;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthUriQueryParser;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared rules the sign-on rests on: a redirect's error, a token's segments, a response in a parcel. */
@RunWith(RobolectricTestRunner.class)
public class SsoShareRulesTest {

    @Test
    public void aRedirectErrorWithAnEmptyOrNonNumericCodeIsAProtocolError() throws Exception {
        // Both bad codes go through the same redirect with error=server_error, with 302 passed as
        // the HTTP status.
        for (String code : new String[] {"", "abc"}) {
            try {
                OAuthResponseParserUtils.verify(new OAuthUriQueryParser("app://redirect?error=server_error&error_code=" + code), 302);
                fail("verified");
            } catch (VersaProtocolException expected) {
            }
        }
    }

    @Test
    public void aTokensSegmentsAreReadAsUrlSafeBase64() {
        // The payload {"sub":"a?b>c"} encodes with a '-'.
        JWTObject token = JWTObject.parse("eyJhbGciOiJub25lIn0.eyJzdWIiOiJhP2I-YyJ9.sig");
        // The signature segment is never checked; only the decoded header and payload are read.
        assertEquals("none", token.getHeader().optString("alg"));
        assertEquals("a?b>c", token.getPayload().optString("sub"));
    }

    @Test
    public void aResponseWithNoCallbackKeepsTheParcelInStep() {
        // A string written right after the response comes back intact only if createFromParcel
        // reads exactly what writeToParcel wrote for a null callback.
        Parcel parcel = Parcel.obtain();
        new SsoServiceResponse((ISsoServiceResponse) null).writeToParcel(parcel, 0);
        parcel.writeString("next");
        // Rewinds to the start before reading; recycle afterwards returns the parcel to the pool.
        parcel.setDataPosition(0);
        SsoServiceResponse.CREATOR.createFromParcel(parcel);
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }
}
