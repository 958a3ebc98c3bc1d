package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/** For tests: a user signed in as the sign-in screen leaves one, a token and an account in the stores. */
public final class SignedInUser {
    public static void store(String accountId, String onlineId) {
        CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
        token.accessToken = "token-" + accountId;
        CompanionUtilStoreToken.getInstance().setToken(token);
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.mAccountId = accountId;
        account.mOnlineId = onlineId;
        CompanionUtilStoreAccount.getInstance().setAccount(account);
    }
}
