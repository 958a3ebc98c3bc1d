package com.draratro.snei.np.android.sso.client.internal.util;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamInternalException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.io.IOException;

/**
 * Turns the failure of an operation into what its future gives the caller: an error bundle with
 * the reason code ("9qz") and, for a Versa failure, the server's error. A cancel, an I/O or
 * authenticator failure and a runtime exception are thrown on as they are.
 */
public class ExceptionBundleExtractor {

    public static Bundle extract(Exception e) throws Exception {
        final Bundle res = new Bundle();
        if (e instanceof NpamException) {
            res.putInt("9qz", ((NpamException) e).getReasonCode());
            if (e instanceof VersaException) {
                final VersaException versa = (VersaException) e;
                if (versa.getError() != null) {
                    res.putString("RhP", versa.getError());
                    res.putString("pob", versa.getErrorDescription());
                }
                if (versa instanceof VersaServerException) {
                    res.putInt("Lqz", ((VersaServerException) versa).getErrorCode());
                }
                if (versa.getHttpStatus() != 0) {
                    res.putInt("ndb", versa.getHttpStatus());
                }
            }
        } else if (e instanceof NpamInternalException) {
            res.putInt("9qz", ((NpamInternalException) e).getReasonCode());
        } else if (e instanceof OperationCanceledException || e instanceof IOException
                || e instanceof AuthenticatorException || e instanceof RuntimeException) {
            throw e;
        } else {
            res.putInt("9qz", CommonReasonCode.INTERNAL_UNKNOWN);
        }
        return res;
    }

    public static Bundle toBundle(Exception e) throws Exception {
        return extract(e);
    }

    /**
     * An SSO service result is already in the public form.
     */
    public static Bundle extract(Bundle result) {
        return result;
    }
}
