package com.dorneren.artist

/**
 * Weixin Open Platform constants for the Android native side.
 */
object WXConstants {
    /**
     * Weixin app id; WXApiModule.registerApp takes its id as an argument from the caller.
     */
    const val APP_ID = "YOUR_WX_APP_ID"

    /** Event emitted to JS via RCTDeviceEventEmitter for every wx response. */
    const val EVENT_NAME = "WXApi_Resp"

    /** Native Module name. */
    const val MODULE_NAME = "WXApi"

    /** SendAuth state token. */
    const val AUTH_STATE = "bridenex_artist"
}
