package com.draratro.snei.np.android.sso.share.oauth.versa;

/**
 * The account an access token belongs to: its name and its digest (the account id hashed on the
 * client).
 */
public class VersaCheckTokenData {
    public String name = null;
    public String digest = null;
}
