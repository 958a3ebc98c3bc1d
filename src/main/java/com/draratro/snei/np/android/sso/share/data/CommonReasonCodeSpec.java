package com.draratro.snei.np.android.sso.share.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What a reason code asks of the client: whether the user must sign in again interactively, in
 * which case the error carries an intent for the sign-in page.
 */
public class CommonReasonCodeSpec {

    private static final Set<Integer> INTERACTIVE = new HashSet<Integer>(Arrays.asList(
            CommonReasonCode.ACC_NOT_REGISTERED,
            CommonReasonCode.VERSA_INVALID_TOKEN,
            CommonReasonCode.VERSA_INVALID_REFRESH_TOKEN,
            CommonReasonCode.VERSA_TOKEN_NOT_FOUND,
            CommonReasonCode.VERSA_TOKEN_EXPIRED,
            CommonReasonCode.VERSA_TOKEN_INVALID,
            CommonReasonCode.VERSA_USER_IS_NOT_AUTHENTICATED,
            CommonReasonCode.VERSA_PASSWORD_EXPIRED,
            CommonReasonCode.VERSA_EMAIL_VERIFICATION_PRESENTED,
            CommonReasonCode.VERSA_WRONG_TOSUA_PRESENTED,
            CommonReasonCode.VERSA_TOSUA_REACCEPTANCE_PRESENTED,
            CommonReasonCode.VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB,
            CommonReasonCode.VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB2,
            CommonReasonCode.VERSA_MISSING_MANDATORY_ACCOUNT_ATTRIBS));

    private final boolean returnIntentInAuthenticator;

    private CommonReasonCodeSpec(boolean returnIntentInAuthenticator) {
        this.returnIntentInAuthenticator = returnIntentInAuthenticator;
    }

    /**
     * Never null: an unknown code gets a spec that asks for nothing.
     */
    public static CommonReasonCodeSpec lookupReasonCodeSpec(int reasonCode) {
        return new CommonReasonCodeSpec(INTERACTIVE.contains(reasonCode));
    }

    public boolean isReturnIntentInAuthenticator() {
        return returnIntentInAuthenticator;
    }
}
