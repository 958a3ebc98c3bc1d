package com.draratro.snei.np.android.sso.share.data;

/**
 * This is the account builtin constants.
 * <br/>
 * It contains the information of NP account, account change action, protocol parameter key, etc.
 */
public class AccountConstants {

    /** Account type for the NP account. */
    public static final String ACCOUNT_TYPE = "com.draratro.snei.np.android.account";
    /**
     * Auth token types are the account type plus a suffix, so changing ACCOUNT_TYPE renames all
     * four; for example this one becomes "com.draratro.snei.np.android.account.NP_TICKET". Each value
     * must stay the same on both sides of any exchange that uses it.
     */
    public static final String AUTHTOKEN_TYPE_NP_TICKET = ACCOUNT_TYPE + ".NP_TICKET";
    /**
     * Built the same way as the NP ticket type, giving
     * "com.draratro.snei.np.android.account.AUTH_CODE".
     */
    public static final String AUTHTOKEN_TYPE_AUTH_CODE = ACCOUNT_TYPE + ".AUTH_CODE";
    /**
     * Built the same way, giving "com.draratro.snei.np.android.account.ACCESS_TOKEN".
     */
    public static final String AUTHTOKEN_TYPE_ACCESS_TOKEN = ACCOUNT_TYPE + ".ACCESS_TOKEN";
    /**
     * Built the same way, giving "com.draratro.snei.np.android.account.ACCOUNT_DIGEST". It is a
     * different string from KEY_ACCOUNT_DIGEST, which is a bundle key, not a token type.
     */
    public static final String AUTHTOKEN_TYPE_ACCOUNT_DIGEST = ACCOUNT_TYPE + ".ACCOUNT_DIGEST";

    /** The account add broadcast action. */
    public static final String ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_ADDED";

    /** The account remove broadcast action. */
    public static final String ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_REMOVED";

    /** The account change broadcast action. */
    public static final String ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_CHANGED";

    /**
     * The account broadcast permission.
     * <br/>
     * This permission is for add/remove/change account broadcast;
     */
    public static final String ACCOUNT_BROADCAST_PERMISSION = "com.draratro.snei.np.android.account.permission.ACCOUNT_BROADCAST";

    /** snei account apk package name. */
    public static final String NPAM_APK_PACKAGE_NAME = ACCOUNT_TYPE;

    /** Uri template for a package's google play page. */
    public static final String GOOGLE_PLAY_URI_FORMAT = "market://details?id=%s";

    //################################################################################

    /** key of the account digest */
    public static final String KEY_ACCOUNT_DIGEST = "pl1";

    /** key of the NPEnv */
    public static final String KEY_NPENV = "Pdw";

    /** key of the expires */
    public static final String KEY_EXPIRES = "SRQ";

    /** key of the serviceEntity */
    public static final String KEY_SERVICE_ENTITY = "QVd";

    /** key of the serviceId */
    public static final String KEY_SERVICE_ID = "wag";

    /** key of the NP ticket version */
    public static final String KEY_NP_TICKET_VERSION = "F9m";

    /** key of the NP ticket languages */
    public static final String KEY_NP_TICKET_LANGUAGES = "hUz";

    /** key of the suppressToastMsg */
    public static final String KEY_SUPPRESS_TOAST_MSG = "G6E";

    /** key of the requestId */
    public static final String KEY_REQUEST_ID = "IaX";

    /** key of the requestOption */
    public static final String KEY_REQUEST_OPTION = "J7c";

    /** key of the callerPackageName */
    public static final String KEY_CALLER_PACKAGE_NAME = "1tq";

    /** key of the serialized request */
    public static final String KEY_SERIALIZED_REQUEST = "jZj";

    /** key of the check update immediately flag */
    public static final String KEY_CHECK_UPDATE_IMMEDIATELY = "DIj";

    /** key of the force add account flag */
    public static final String KEY_FORCE_ADD_ACCOUNT = "zqq";

    /** key of the skip mandatory check flag */
    public static final String KEY_SKIP_MANDATORY_CHECK = "m5p";

    /** key of the authorize options, uriVars */
    public static final String KEY_AUTHORIZE_QUERY_EXTRAS = "3OC";

    /** key of the getToken options, uriVars */
    public static final String KEY_TOKEN_QUERY_EXTRAS = "k0m";

    /** key of the client id */
    public static final String KEY_CLIENT_ID = "lFo";

    /** key of the client secret */
    public static final String KEY_CLIENT_SECRET = "uRs";

    /** key of the redirect uri */
    public static final String KEY_REDIRECT_URI = "nzD";

    /** key of the scope */
    public static final String KEY_SCOPE = "RLN";

    /** key of the GRC page ID */
    public static final String KEY_GRC_PAGE_ID = "aiI";

    /** key of the GRC query params */
    public static final String KEY_GRC_QUERIES = "QLm";

    /** key of the DUID */
    public static final String KEY_DUID = "DRm";

    /** key of the VERSA error */
    public static final String KEY_VERSA_ERROR = "RhP";

    /** key of the VERSA error code */
    public static final String KEY_VERSA_ERROR_CODE = "Lqz";

    /** key of the VERSA error description */
    public static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";

    /** key of the VERSA error HTTP status code */
    public static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";

    /** key of the token type */
    public static final String KEY_TOKEN_TYPE = "dfg";

    /** key of the request URI */
    public static final String KEY_REQUEST_URI = "3jt";

    /** key of the refresh token */
    public static final String KEY_REFRESH_TOKEN = "adh";

    /** key of the reason code */
    public static final String KEY_REASON_CODE = "9qz";

    /** key of the id token */
    public static final String KEY_ID_TOKEN = "V4e";

    /** key of the sso service response */
    public static final String KEY_SSO_SERVICE_RESPONSE = "TnA";

    /** key of the sso service api id */
    public static final String KEY_SSO_SERVICE_API_ID = "kxl";

    /** key of the sso service request id */
    public static final String KEY_SSO_SERVICE_REQUEST_ID = "M8j";

    /** key of the sso service authorization code */
    public static final String KEY_SSO_SERVICE_AUTH_CODE = "3Rc";

    //################################################################################

    /** snei account apk builtin request id for GRC. */
    public static final int REQ_ID_GRC = 10;

    //################################################################################

    /** The package name of the SSO service. */
    public static final String SSO_SERVICE_PACKAGE_NAME = "com.scee.psxandroid";

    /**
     * Intent action for reaching the SSO service. It uses the
     * "com.draratro.snei.np.android.sso.service" namespace even though SSO_SERVICE_PACKAGE_NAME is a
     * different package, so the action, package and class must be kept consistent with each other
     * by hand.
     */
    public static final String SSO_SERVICE_ACTION_NAME = "com.draratro.snei.np.android.sso.service.ACTION_SERVICE";

    /**
     * Fully qualified class name of the SSO service component. It is paired with
     * SSO_SERVICE_PACKAGE_NAME when the component is named explicitly, so renaming either one
     * breaks that pairing.
     */
    public static final String SSO_SERVICE_CLASS_NAME = "com.draratro.snei.np.android.sso.service.SsoService";

    /** The SSO service account added broadcast action. */
    public static final String SSO_SERVICE_ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED";

    /**
     * Removal counterpart of SSO_SERVICE_ACCOUNT_ADDED_ACTION. It sits in the SSO service
     * namespace, separate from ACCOUNT_REMOVED_ACTION, so a receiver must list both actions to
     * hear both sources.
     */
    public static final String SSO_SERVICE_ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED";

    /**
     * Change counterpart of SSO_SERVICE_ACCOUNT_ADDED_ACTION. Like the other SSO service
     * broadcasts, it is paired with SSO_SERVICE_ACCOUNT_BROADCAST_PERMISSION rather than
     * ACCOUNT_BROADCAST_PERMISSION.
     */
    public static final String SSO_SERVICE_ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED";

    /** The SSO service account broadcast permission. */
    public static final String SSO_SERVICE_ACCOUNT_BROADCAST_PERMISSION = "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST";

}
