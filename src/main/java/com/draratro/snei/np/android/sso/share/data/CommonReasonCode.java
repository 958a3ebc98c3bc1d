/*
 * Reason codes are 32-bit ints with a category in the upper 16 bits and a detail value in the
 * lower 16 bits. Each family has a *_MASK constant holding only the category half, and full codes
 * listed beside it. makeReasonCode joins a category and a detail with a bitwise OR, and
 * getCategory keeps only the upper half again. The CODE_* constants carry just a detail half,
 * meant to be combined with a mask through makeReasonCode.
 */
package com.draratro.snei.np.android.sso.share.data;

/**
 * Holds no state: only static constants and two pure static helpers, so it is never instantiated
 * for its values.
 */
public class CommonReasonCode {

    //################################################
    // Reason Code
    //################################################

    public static final int CATEGORY_MASK                         = 0xFFFF0000;
    /**
     * CATEGORY_MASK keeps the upper 16 bits, and every *_MASK in this class has its lower 16 bits
     * zero, so it passes through getCategory unchanged. The GENERAL codes use details 1 to 4 but
     * are declared out of numeric order, so look them up by value, not by position.
     */
    public static final int GENERAL_MASK                          = 0x80F00000;
    /**
     * OK is zero, so getCategory(OK) is 0 and matches no category mask here. Every other constant
     * has the top bit set, which makes it a negative int in Java; compare codes with == or by
     * category rather than with < or >.
     */
    public static final int OK                                    = 0x00000000;
    public static final int GENERAL_ACTIVITY_NOT_SPECIFIED          = 0x80F00004;
    public static final int GENERAL_APK_EXPIRED                     = 0x80F00002;
    public static final int GENERAL_JAR_EXPIRED                     = 0x80F00003;
    public static final int GENERAL_RETRIEVE_SERVER_TIME_FAILED     = 0x80F00001;

    /**
     * INTERNAL_MASK is 0x8F000000, so its category half is 0x8F00.
     */
    public static final int INTERNAL_MASK                         = 0x8F000000;
    public static final int INTERNAL_UNKNOWN                      = 0x8F0000FF;
    /**
     * CODE_INTERNAL_UNKNOWN is only a detail half: makeReasonCode(INTERNAL_MASK,
     * CODE_INTERNAL_UNKNOWN) gives 0x8F000000 | 0x000000FF = 0x8F0000FF, which is
     * INTERNAL_UNKNOWN.
     */
    public static final int CODE_INTERNAL_UNKNOWN                   = 0x000000ff;

    /**
     * Storage failures use category 0x800C with details 1 to 3.
     */
    public static final int STORAGE_MASK                          = 0x800C0000;
    public static final int STORAGE_ACCOUNT_SAVE_FAILED             = 0x800C0002;
    public static final int STORAGE_ACCOUNT_LOAD_FAILED             = 0x800C0003;
    public static final int STORAGE_PREF_COMMIT_FAILED              = 0x800C0001;

    public static final int SEC_MASK                              = 0x800E0000;
    /**
     * Detail 0xFF marks the unknown case here, as it does for INTERNAL, VERSA_NW, WL_NW and
     * AGW_NW.
     */
    public static final int SEC_UNKNOWN                           = 0x800E00FF;
    public static final int SEC_NO_SUCH_ALGORITHM                   = 0x800E0001;

    public static final int USER_MASK                             = 0x800F0000;
    public static final int USER_CANCELED                           = 0x800F0001;

    /**
     * Each VERSA_NW code is paired with a CODE_NW_* detail of the same low half. For example,
     * makeReasonCode(VERSA_NW_MASK, CODE_NW_T_CONNECT) = 0x80010000 | 0x00000004 = 0x80010004,
     * which equals VERSA_NW_T_CONNECT.
     */
    public static final int VERSA_NW_MASK                         = 0x80010000;
    public static final int VERSA_NW_UNKNOWN                      = 0x800100FF;
    public static final int CODE_NW_UNKNOWN                         = 0x000000ff;
    /**
     * Detail values fall into groups: the _T_ names use 0x01 to 0x05, the _P_ name uses 0x10, and
     * the _S_ names use 0x20 to 0x24. New entries should keep to their group's range so the values
     * stay unique within the category.
     */
    public static final int VERSA_NW_T_CONNECTION_TIMEOUT           = 0x80010002;
    public static final int CODE_NW_T_CONNECTION_TIMEOUT            = 0x00000002;
    public static final int VERSA_NW_T_CONNECTION_POOL_TIMEOUT      = 0x80010003;
    public static final int CODE_NW_T_CONNECTION_POOL_TIMEOUT       = 0x00000003;
    public static final int VERSA_NW_T_CONNECT                      = 0x80010004;
    public static final int CODE_NW_T_CONNECT                       = 0x00000004;
    public static final int VERSA_NW_T_NO_ROUTE_TO_HOST             = 0x80010005;
    public static final int CODE_NW_T_NO_ROUTE_TO_HOST              = 0x00000005;
    public static final int VERSA_NW_P_AUTHENTICATION               = 0x80010010;
    public static final int CODE_NW_P_AUTHENTICATION                = 0x00000010;
    public static final int VERSA_NW_S_SSL                          = 0x80010020;
    public static final int CODE_NW_S_SSL                           = 0x00000020;
    public static final int VERSA_NW_S_SSL_HANDSHAKE                = 0x80010021;
    public static final int CODE_NW_S_SSL_HANDSHAKE                 = 0x00000021;
    public static final int VERSA_NW_S_SSL_KEY                      = 0x80010022;
    public static final int CODE_NW_S_SSL_KEY                       = 0x00000022;
    public static final int VERSA_NW_S_SSL_PEER_UNVERIFIED          = 0x80010023;
    public static final int CODE_NW_S_SSL_PEER_UNVERIFIED           = 0x00000023;
    public static final int VERSA_NW_S_SSL_PROTOCOL                 = 0x80010024;
    public static final int CODE_NW_S_SSL_PROTOCOL                  = 0x00000024;
    /**
     * No HTTP response takes detail 1, the lowest in the _T_ group, although it is declared last.
     */
    public static final int VERSA_NW_T_NO_HTTP_RESPONSE             = 0x80010001;
    public static final int CODE_NW_T_NO_HTTP_RESPONSE              = 0x00000001;

    /**
     * Protocol-level VERSA failures use category 0x8002 with details 1 to 3, each paired with a
     * CODE_PR_* detail. For example, makeReasonCode(VERSA_PR_MASK, CODE_PR_INVALID_DATA) =
     * 0x80020002.
     */
    public static final int VERSA_PR_MASK                         = 0x80020000;
    public static final int VERSA_PR_INVALID_RESPONSE               = 0x80020001;
    public static final int CODE_PR_INVALID_RESPONSE                = 0x00000001;
    public static final int VERSA_PR_INVALID_DATA                   = 0x80020002;
    public static final int CODE_PR_INVALID_DATA                    = 0x00000002;
    public static final int VERSA_PR_INVALID_REDIRECT_RESPONSE      = 0x80020003;
    public static final int CODE_PR_INVALID_REDIRECT_RESPONSE       = 0x00000003;

    /**
     * WL_SV has only one code, 0x80090001.
     */
    public static final int WL_SV_MASK                            = 0x80090000;
    public static final int WL_SV_PERMISSION_DENIED                 = 0x80090001;
    /**
     * WL_NW uses the same detail numbers as VERSA_NW but has no CODE_ constants of its own. The
     * CODE_NW_* values therefore also build these codes: makeReasonCode(WL_NW_MASK,
     * CODE_NW_T_CONNECT) = 0x80070004 = WL_NW_T_CONNECT.
     */
    public static final int WL_NW_MASK                            = 0x80070000;
    public static final int WL_NW_UNKNOWN                         = 0x800700FF;
    public static final int WL_NW_T_CONNECTION_TIMEOUT              = 0x80070002;
    public static final int WL_NW_T_CONNECTION_POOL_TIMEOUT         = 0x80070003;
    public static final int WL_NW_T_CONNECT                         = 0x80070004;
    public static final int WL_NW_T_NO_ROUTE_TO_HOST                = 0x80070005;
    public static final int WL_NW_P_AUTHENTICATION                  = 0x80070010;
    public static final int WL_NW_S_SSL                             = 0x80070020;
    public static final int WL_NW_S_SSL_HANDSHAKE                   = 0x80070021;
    public static final int WL_NW_S_SSL_KEY                         = 0x80070022;
    public static final int WL_NW_S_SSL_PEER_UNVERIFIED             = 0x80070023;
    public static final int WL_NW_S_SSL_PROTOCOL                    = 0x80070024;
    public static final int WL_NW_T_NO_HTTP_RESPONSE                = 0x80070001;
    /**
     * WL_PR repeats details 1 and 2 of VERSA_PR under category 0x8008, so CODE_PR_INVALID_RESPONSE
     * and CODE_PR_INVALID_DATA fit here too.
     */
    public static final int WL_PR_MASK                            = 0x80080000;
    public static final int WL_PR_INVALID_RESPONSE                  = 0x80080001;
    public static final int WL_PR_INVALID_DATA                      = 0x80080002;

    /**
     * SSO_SERVICE_RM uses category 0x8012 with details 1 to 4; getCategory of any of them returns
     * 0x80120000.
     */
    public static final int SSO_SERVICE_RM_MASK                   = 0x80120000;
    public static final int SSO_SERVICE_RM_INVALID_REQUEST          = 0x80120001;
    public static final int SSO_SERVICE_RM_INVALID_ARGUMENT         = 0x80120002;
    public static final int SSO_SERVICE_RM_MALICIOUS_DATA           = 0x80120003;
    public static final int SSO_SERVICE_RM_UNKNOWN                  = 0x80120004;

    /**
     * SSO_SERVICE_PR uses category 0x8011, and its details run 1 to 7 in one sequence across both
     * the _C_ and the _S_ names. A new name from either group needs the next free detail, not a
     * restart at 1.
     */
    public static final int SSO_SERVICE_PR_MASK                   = 0x80110000;
    public static final int SSO_SERVICE_PR_C_BIND_FAILED            = 0x80110001;
    public static final int SSO_SERVICE_PR_C_UNKNOWN_TASK           = 0x80110002;
    public static final int SSO_SERVICE_PR_C_INVOKE_FAILED          = 0x80110003;
    public static final int SSO_SERVICE_PR_C_INVALID_RESPONSE       = 0x80110004;
    public static final int SSO_SERVICE_PR_C_ACTIVITY_NOT_FOUND     = 0x80110005;
    public static final int SSO_SERVICE_PR_S_INVALID_DATA           = 0x80110006;
    public static final int SSO_SERVICE_PR_S_UNKNOWN                = 0x80110007;

    /**
     * ACC uses category 0x8010 with details 1 and 2.
     */
    public static final int ACC_MASK                              = 0x80100000;
    public static final int ACC_NOT_REGISTERED                      = 0x80100001;
    public static final int ACC_DIFFERENT                           = 0x80100002;

    //#######################################################

    public static final int VERSION_MASK                            = 0x800A0000;
    /**
     * VERSION details form two runs: 0x01 to 0x07, and separately 0x80 and 0x81. The
     * update-required and terminated codes sit in the upper run.
     */
    public static final int VERSION_UPDATE_REQUIRED                 = 0x800A0080;
    public static final int VERSION_INETRNAL                        = 0x800A0001;
    public static final int VERSION_INVALID_PARAMETER               = 0x800A0002;
    public static final int VERSION_CANNOT_CONNECT_URL              = 0x800A0003;
    public static final int VERSION_CANNOT_READ_XML                 = 0x800A0004;
    public static final int VERSION_INVALID_XML                     = 0x800A0005;
    public static final int VERSION_TIMEOUT                         = 0x800A0006;
    public static final int VERSION_HTTP_RESPONSE_NOT_OK            = 0x800A0007;
    public static final int VERSION_TERMINATED                      = 0x800A0081;

    public static final int BROWSER_MASK                            = 0x800B0000;
    /**
     * BROWSER has a single code, 0x800B0001.
     */
    public static final int BROWSER_NOT_FOUND                       = 0x800B0001;

    public static final int WB_MASK                                 = 0x800D0000;
    /**
     * The WB details are written in hex. They run 0x01 to 0x09 and then continue at 0x10 to 0x15,
     * which is decimal 16 to 21. The SSL entries take a separate run from 0x81 to 0x87.
     */
    public static final int WB_AUTHENTICATION                       = 0x800D0001;
    public static final int WB_BAD_URL                              = 0x800D0002;
    public static final int WB_CONNECT                              = 0x800D0003;
    public static final int WB_FAILED_SSL_HANDSHAKE                 = 0x800D0004;
    public static final int WB_FILE                                 = 0x800D0005;
    public static final int WB_FILE_NOT_FOUND                       = 0x800D0006;
    public static final int WB_HOST_LOOKUP                          = 0x800D0007;
    public static final int WB_IO                                   = 0x800D0008;
    public static final int WB_PROXY_AUTHENTICATION                 = 0x800D0009;
    public static final int WB_REDIRECT_LOOP                        = 0x800D0010;
    public static final int WB_TIMEOUT                              = 0x800D0011;
    public static final int WB_TOO_MANY_REQUESTS                    = 0x800D0012;
    public static final int WB_UNKNOWN                              = 0x800D0013;
    public static final int WB_UNSUPPORTED_AUTH_SCHEME              = 0x800D0014;
    public static final int WB_UNSUPPORTED_SCHEME                   = 0x800D0015;
    public static final int WB_SSL_DATE_INVALID                     = 0x800D0081;
    public static final int WB_SSL_EXPIRED                          = 0x800D0082;
    public static final int WB_SSL_IDMISMATCH                       = 0x800D0083;
    public static final int WB_SSL_INVALID                          = 0x800D0084;
    public static final int WB_SSL_MAX_ERROR                        = 0x800D0085;
    public static final int WB_SSL_NOTYETVALID                      = 0x800D0086;
    public static final int WB_SSL_UNTRUSTED                        = 0x800D0087;

    /**
     * Under this category, VERSA_SV_MASK and VERSA_SERVICE_END are both 0x80030000, so a detail of
     * zero is itself a reason code and not only a mask.
     */
    public static final int VERSA_SV_MASK                           = 0x80030000;
    public static final int VERSA_BAD_REQUEST                       = 0x80030001;
    /**
     * VERSA_SV details go well above 0xFF, for example 0x104A. They stay below 0x10000, though, so
     * getCategory(VERSA_ACCESS_DENIED) = 0x8003104A & 0xFFFF0000 = 0x80030000, the same category
     * as the one-byte details.
     */
    public static final int VERSA_ACCESS_DENIED                     = 0x8003104A;
    public static final int VERSA_NO_DATA_FOUND                     = 0x80030004;
    public static final int VERSA_SERVICE_END                       = 0x80030000;
    public static final int VERSA_UNKNOWN                           = 0x80030002;
    public static final int VERSA_UNKNOWN_RESOURCE                  = 0x80030005;
    public static final int VERSA_INACTIVE_ACCOUNT                  = 0x8003001B;
    public static final int VERSA_WRONG_TOSUA_PRESENTED             = 0x80030040;
    public static final int VERSA_MISSING_MANDATORY_ACCOUNT_ATTRIBS     = 0x80031027;
    public static final int VERSA_ACCOUNT_NOT_FOUND                     = 0x80031004;
    public static final int VERSA_DEVICE_NOT_FOUND                      = 0x80031005;
    public static final int VERSA_INVALID_SERVICE_ENTITY                = 0x80031007;
    public static final int VERSA_INVALID_CREDENTIALS                   = 0x80031006;
    public static final int VERSA_PARAM_MALFORMED                       = 0x80031003;
    /**
     * The detail 0x0FFF still fits in the lower 16 bits, so this code belongs to the 0x8003
     * category like its neighbours.
     */
    public static final int VERSA_PARAM_X_DUPLICATED                    = 0x80030FFF;
    public static final int VERSA_MANDATORY_PARAM_MISSING               = 0x80031002;
    public static final int VERSA_INVALID_TOKEN                         = 0x80031001;
    public static final int VERSA_ACCONT_BANNED                         = 0x8003104F;
    public static final int VERSA_RESOURCE_NOT_IMPLEMENTED              = 0x80031078;
    public static final int VERSA_PASSWORD_EXPIRED                      = 0x80030064;
    public static final int VERSA_BACKEND_ERROR                         = 0x80031071;
    public static final int VERSA_PARAM_EXPIRED                         = 0x80031072;
    public static final int VERSA_EMAIL_VERIFICATION_PRESENTED                  = 0x80030033;
    public static final int VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB              = 0x80031042;
    public static final int VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB2             = 0x8003107E;
    public static final int VERSA_TOSUA_REACCEPTANCE_PRESENTED                      = 0x80030067;
    public static final int VERSA_USER_IS_NOT_AUTHENTICATED                         = 0x80031045;
    public static final int VERSA_QUERY_NOT_ALLOWED_FOR_POST                        = 0x80031022;
    public static final int VERSA_MALFORMED_BODY                                    = 0x80031024;
    public static final int VERSA_CLIENT_ALREADY_EXISTS                             = 0x80031043;
    public static final int VERSA_CLIENT_NOT_FOUND                                  = 0x80031041;
    public static final int VERSA_CLIENT_NOT_FOUND_2                                = 0x80031044;
    public static final int VERSA_INVALID_REFRESH_TOKEN                             = 0x8003103F;
    public static final int VERSA_NO_DETAILS_AVAILABLE                              = 0x80031040;
    public static final int VERSA_SCOPE_NOT_FOUND                                   = 0x80031046;
    public static final int VERSA_TOKEN_NOT_FOUND                                   = 0x8003103B;
    public static final int VERSA_TOKEN_EXPIRED                                     = 0x8003104B;
    public static final int VERSA_TOKEN_INVALID                                     = 0x8003104C;
    public static final int VERSA_INVALID_CLIENT                                    = 0x8003104D;
    public static final int VERSA_METHOD_NOT_ALLOWED                                = 0x8003104F;
    public static final int VERSA_REDIRECT_URI_MISMATCH                             = 0x8003104E;
    public static final int VERSA_MAX_DEVICE_EXCEEDED                               = 0x80031008;
    public static final int VERSA_MAX_ACCOUNT_EXCEEDED                              = 0x80031009;
    public static final int VERSA_INSUFFICIENT_SCOPE                                = 0x80031012;
    public static final int VERSA_INVALID_REQUEST                                   = 0x80031036;
    public static final int VERSA_UNAUTHORIZED_CLIENT                               = 0x80031037;
    public static final int VERSA_UNSUPPORTED_GRANT_TYPE                            = 0x80031038;
    public static final int VERSA_INVALID_SCOPE                                     = 0x80031039;
    public static final int VERSA_RES_ID_COULD_NOT_BE_FOUND                         = 0x80031033;
    public static final int VERSA_PARAM_NOT_SUPPORTED                               = 0x80031034;
    public static final int VERSA_SUSPENDED_ACCOUNT                                 = 0x8003001C;
    public static final int VERSA_INVALID_LOGIN                                     = 0x80030014;
    public static final int VERSA_FAILED_AGE_REQUIREMENT                            = 0x80030032;
    public static final int VERSA_UNDER_AGE_ACCOUNT                                 = 0x80030053;
    public static final int VERSA_INVALID_DEVICE_ID                                 = 0x80030054;
    public static final int VERSA_INVALID_COUNTRY                                   = 0x80030047;
    public static final int VERSA_SUSPENDED_DEVICE                                  = 0x8003001D;

    // ##################################

    public static final int AGW_NW_MASK                            = 0x80040000;
    /**
     * AGW_NW uses the same _T_ and _S_ details as VERSA_NW under category 0x8004 but has no detail
     * 0x10 entry. makeReasonCode(AGW_NW_MASK, CODE_NW_S_SSL) = 0x80040020 = AGW_NW_S_SSL.
     */
    public static final int AGW_NW_UNKNOWN                         = 0x800400FF;
    public static final int AGW_NW_T_CONNECTION_TIMEOUT              = 0x80040002;
    public static final int AGW_NW_T_CONNECTION_POOL_TIMEOUT         = 0x80040003;
    public static final int AGW_NW_T_CONNECT                         = 0x80040004;
    public static final int AGW_NW_T_NO_ROUTE_TO_HOST                = 0x80040005;
    public static final int AGW_NW_S_SSL                             = 0x80040020;
    public static final int AGW_NW_S_SSL_HANDSHAKE                   = 0x80040021;
    public static final int AGW_NW_S_SSL_KEY                         = 0x80040022;
    public static final int AGW_NW_S_SSL_PEER_UNVERIFIED             = 0x80040023;
    public static final int AGW_NW_S_SSL_PROTOCOL                    = 0x80040024;
    public static final int AGW_NW_T_NO_HTTP_RESPONSE                = 0x80040001;

    /**
     * AGW_SV codes are the mask plus a decimal offset. Because the mask's lower half is zero and
     * every offset is below 0x10000, + gives the same result as makeReasonCode's |. For example,
     * AGW_SV_MASK + 128 = 0x80060080 and AGW_SV_MASK + 16 = 0x80060010.
     */
    public static final int AGW_SV_MASK                              = 0x80060000;
    public static final int AGW_SV_UNKNOWN                           = AGW_SV_MASK + 128;
    /**
     * With an offset of zero this code equals AGW_SV_MASK itself, so
     * getCategory(AGW_SV_SERVICE_END) returns the same number it was given.
     */
    public static final int AGW_SV_SERVICE_END                       = AGW_SV_MASK;
    public static final int AGW_SV_SERVICE_DOWN                      = AGW_SV_MASK + 1;
    public static final int AGW_SV_SERVICE_BUSY                      = AGW_SV_MASK + 2;
    public static final int AGW_SV_SERVER_MAINTENANCE                = AGW_SV_MASK + 3;
    public static final int AGW_SV_INVALID_DATA_LENGTH               = AGW_SV_MASK + 16;
    public static final int AGW_SV_INVALID_USER_AGENT                = AGW_SV_MASK + 17;
    public static final int AGW_SV_INVALID_VERSION                   = AGW_SV_MASK + 18;
    public static final int AGW_SV_INVALID_CONTENT_TYPE              = AGW_SV_MASK + 19;
    public static final int AGW_SV_INVALID_SERVICE_ID                = AGW_SV_MASK + 32;
    public static final int AGW_SV_INVALID_CREDENTIAL                = AGW_SV_MASK + 33;
    public static final int AGW_SV_INVALID_ENTITLEMENT_ID            = AGW_SV_MASK + 34;
    public static final int AGW_SV_INVALID_CONSUMED_COUNT            = AGW_SV_MASK + 35;
    public static final int AGW_SV_INVALID_CONSOLE_ID                = AGW_SV_MASK + 36;
    public static final int AGW_SV_INVALID_SESSION_ID                = AGW_SV_MASK + 38;
    public static final int AGW_SV_CONSOLE_ID_SUSPENDED              = AGW_SV_MASK + 39;
    public static final int AGW_SV_INVALID_SERVICE_ENTITY            = AGW_SV_MASK + 40;
    public static final int AGW_SV_ACCOUNT_CLOSED                    = AGW_SV_MASK + 48;
    public static final int AGW_SV_ACCOUNT_SUSPENDED                 = AGW_SV_MASK + 49;
    public static final int AGW_SV_ACCOUNT_RENEW_EULA_OLD            = AGW_SV_MASK + 50;
    public static final int AGW_SV_ACCOUNT_UNIFIED_ID_IMPORT_REQUIRED = AGW_SV_MASK + 53;
    public static final int AGW_SV_ACCOUNT_RENEW_EULA                = AGW_SV_MASK + 64;
    public static final int AGW_SV_ACCOUNT_UPGRADE_REQUIRED          = AGW_SV_MASK + 65;
    public static final int AGW_SV_SUB_ACCOUNT_RENEW_EULA            = AGW_SV_MASK + 79;
    public static final int AGW_SV_ACCOUNT_INACTIVE                  = AGW_SV_MASK + 81;
    public static final int AGW_SV_ACCOUNT_PASSWORD_RESET_REQUIRED   = AGW_SV_MASK + 96;

    /**
     * Protocol failures from the AGW side use category 0x8005 with details 1 to 3, of which
     * details 1 and 2 match the CODE_PR_* values.
     */
    public static final int AGW_PR_MASK               = 0x80050000;
    public static final int AGW_PR_INVALID_RESPONSE   = 0x80050001;
    public static final int AGW_PR_INVALID_DATA       = 0x80050002;
    public static final int AGW_PR_UNSUPPORTED_VERSION = 0x80050003;

    // ##################################

    public static int makeReasonCode(int category, int code) {
        return category | code;
    }

    /**
     * Clears the lower 16 bits and returns the rest, so the result can be compared with == against
     * a *_MASK constant. Examples: getCategory(WL_NW_T_CONNECT) = 0x80070004 & 0xFFFF0000 =
     * 0x80070000 = WL_NW_MASK, and getCategory(OK) = 0. For a value built by makeReasonCode under
     * the rules above, it returns the category that was passed in.
     */
    public static int getCategory(int reasonCode) {
        return reasonCode & CATEGORY_MASK;
    }
}
