/*
 * Holds shared string constants: key names for stored or passed values, flag values, and pieces
 * that look like URL parts (scheme, host, folder and PHP script names). Nothing here is computed.
 * Every member is a public static final String initialised from a literal, so the compiler copies
 * its value into callers, and a changed value only takes effect once those callers are recompiled.
 */
package com.zentanor.i3sos.util;

public class SysPara {

    public static final String ALL_ACTION   = "ALL_ACTION";
    /**
     * Unlike the surrounding keys, INSERT and UPDATE hold lowercase words, so a case-sensitive
     * match such as String.equals fails against "INSERT".
     */
    public static final String INSERT       = "insert";
    public static final String UPDATE       = "update";
    public static final String KEYCODE      = "KEYCODE";
    public static final String CLIENT_ID    = "CLIENT_ID";
    public static final String CHANNEL_ID   = "CHANNEL_ID";
    public static final String PAGE_ID      = "PAGE_ID";
    public static final String QUEUE_ID     = "QUEUE_ID";
    public static final String QUEUE_DATA   = "QUEUE_DATA";
    public static final String ACTIVATE     = "ACTIVATE";
    public static final String ARRAY_COMMAND= "ARRAY_COMMAND";

    // SETTING
    public static final String OPTIONAL     = "OPTIONAL";
    /**
     * IN_PROGRESS and NEXT_PROCESS_TRUE both hold "1", so a value compared by content cannot show
     * which constant produced it.
     */
    public static final String IN_PROGRESS  = "1";
    public static final String NEXT_PROCESS_FALSE   = "0";
    public static final String NEXT_PROCESS_TRUE    = "1";
    /**
     * These two values differ from their constant names, so code must pass the constant rather
     * than the name typed as a literal.
     */
    public static final String ORDER_TEMP_UNCOMPLETED   = "list_uncompleted";
    public static final String ORDER_TEMP_COMPLETED     = "list_completed";
    public static final String ORDER_TEMP_ORDER_JSON    = "ORDER_TEMP_ORDER_JSON";

    public static final String POS_TOTAL_CASH       = "POS_TOTAL_CASH";
    public static final String POS_NET_BALANCE      = "POS_NET_BALANCE";

    /**
     * Each ORDER_ key's value equals its own name.
     */
    public static final String ORDER_KEYCODE        = "ORDER_KEYCODE";
    public static final String ORDER_INTEGRATION_CODE   = "ORDER_INTEGRATION_CODE";
    public static final String ORDER_CLIENT_CODE        = "ORDER_CLIENT_CODE";
    public static final String ORDER_GRAND_TOTAL        = "ORDER_GRAND_TOTAL";
    public static final String ORDER_SUB_TOTAL          = "ORDER_SUB_TOTAL";
    public static final String ORDER_CURRENCY           = "ORDER_CURRENCY";
    public static final String ORDER_ROUND              = "ORDER_ROUND";
    public static final String ORDER_TOTAL_TAX          = "ORDER_TOTAL_TAX";
    public static final String ORDER_DOMAIN             = "ORDER_DOMAIN";

    /**
     * Each MODULE_ key's value equals its own name.
     */
    public static final String MODULE_AUTHENTICATION    = "MODULE_AUTHENTICATION";
    public static final String MODULE_ID                = "MODULE_ID";
    public static final String MODULE_CODE              = "MODULE_CODE";
    public static final String MODULE_NAME              = "MODULE_NAME";
    public static final String MODULE_CHANNEL_ID        = "MODULE_CHANNEL_ID";
    public static final String MODULE_CHANNEL_CODE      = "MODULE_CHANNEL_CODE";
    public static final String MODULE_ORDER_ID          = "MODULE_ORDER_ID";
    public static final String MODULE_CURRENT_PROCESS_NO= "MODULE_CURRENT_PROCESS_NO";
    public static final String MODULE_TOTAL_PROCESS     = "MODULE_TOTAL_PROCESS";
    public static final String MODULE_REPEAT            = "MODULE_REPEAT";

    /**
     * The scheme, host, folder and script names are kept as separate parts with no "://" or "/"
     * between them, so any code joining them must add the separators.
     */
    public static final String HTTP             = "http";
    public static final String HTTPS            = "https";
    public static final String HOSTING          = "cms.vendor.example";
    public static final String FOLDER_I3D_CMS_V12   = "i3D_CMS_v12";

    /**
     * Each value is a script file name including its .php extension.
     */
    public static final String API_I3SOS_ORDER_TEMP = "i3sos_order_temp.php";
    public static final String API_I3SOS_AUTHENTICATION     = "i3sos_authentication.php";
    public static final String API_I3SOS_ORDERID            = "i3sos_orderid.php";
    public static final String API_I3SOS_DATA               = "i3sos.php";

    /**
     * These hold key names only, not credentials.
     */
    public static final String STAFF_USERNAME       = "STAFF_USERNAME";
    public static final String STAFF_PASSWORD       = "STAFF_PASSWORD";
    public static final String STAFF_ID             = "STAFF_ID";

    public static final String FOLDER_API   = "api";

    /**
     * Another bare folder name with no slashes.
     */
    public static final String FOLDER_STAGING   = "staging";
}
