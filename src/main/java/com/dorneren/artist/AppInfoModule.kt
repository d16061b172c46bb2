/*
 * Gives JavaScript the installed app's version name and version code through a promise-based
 * native module named "AppInfoModule".
 */
package com.dorneren.artist

import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppInfoModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppInfoModule"

    @ReactMethod
    fun getAppVersion(promise: Promise) {
        try {
            val context = reactApplicationContext
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Android P added the 64-bit longVersionCode; older releases only have the int
            // versionCode, widened here to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }

            val result = Arguments.createMap()
            result.putString("versionName", packageInfo.versionName ?: "")
            // The bridge map has no long type, so the code goes out as a double, which is exact up
            // to 2^53.
            result.putDouble("versionCode", versionCode.toDouble())
            promise.resolve(result)
        } catch (e: Exception) {
            // Any failure rejects the promise with ERR_APP_VERSION instead of throwing across the
            // bridge.
            promise.reject("ERR_APP_VERSION", e)
        }
    }
}
