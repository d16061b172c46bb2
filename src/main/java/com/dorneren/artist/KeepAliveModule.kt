/*
 * React Native bridge module that lets JavaScript configure, start, stop and query
 * KeepAliveService, drive its sound playback and polling, and check or request exemption from
 * battery optimization. configure passes the server settings to the service and also saves them in
 * the keep_alive_prefs SharedPreferences file. Most methods are fire-and-forget and delegate
 * straight to KeepAliveService's companion functions; the queries answer through a Promise.
 * Failures are logged under the KeepAliveModule tag, not passed back to JavaScript.
 */
package com.dorneren.artist

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class KeepAliveModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "KeepAliveModule"
    }

    override fun getName(): String = "KeepAliveModule"

    @ReactMethod
    fun configure(baseUrl: String, token: String, artistId: String) {
        // The token is left out of this log line, while baseUrl and artistId are included.
        Log.i(TAG, "configure called: baseUrl=$baseUrl, artistId=$artistId")
        KeepAliveService.configure(baseUrl, token, artistId)

        try {
            // apply saves asynchronously; the in-memory configure above has already taken effect
            // whether or not the save succeeds.
            val prefs = reactApplicationContext.getSharedPreferences("keep_alive_prefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("auth_token", token)
                .putString("artist_id", artistId)
                .putString("api_base_url", baseUrl)
                .apply()
            Log.i(TAG, "Auth credentials persisted to SharedPreferences from KeepAliveModule")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist auth credentials", e)
        }
    }

    @ReactMethod
    fun start() {
        Log.i(TAG, "start() called - starting foreground service")
        val context = reactApplicationContext
        val intent = Intent(context, KeepAliveService::class.java)
        try {
            // From Android O, background starts need startForegroundService, which obliges the
            // started service to enter the foreground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
                Log.i(TAG, "startForegroundService succeeded")
            } else {
                context.startService(intent)
                Log.i(TAG, "startService succeeded")
            }
        } catch (e: Exception) {
            // A refused start is only logged; JavaScript gets no signal.
            Log.e(TAG, "Failed to start service", e)
        }
    }

    @ReactMethod
    fun stop() {
        Log.i(TAG, "stop() called")
        val context = reactApplicationContext
        val intent = Intent(context, KeepAliveService::class.java)
        // stopService has no effect when the service is not running.
        context.stopService(intent)
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        val running = KeepAliveService.isRunning()
        Log.d(TAG, "isRunning: $running")
        promise.resolve(running)
    }

    @ReactMethod
    fun playSound() {
        Log.i(TAG, "playSound() called from JS")
        KeepAliveService.playSound(reactApplicationContext)
    }

    @ReactMethod
    fun stopSound() {
        Log.i(TAG, "stopSound() called from JS")
        KeepAliveService.stopSound()
    }

    @ReactMethod
    fun stopRepeatingPlayback() {
        Log.i(TAG, "stopRepeatingPlayback() called from JS")
        KeepAliveService.stopRepeatingPlayback()
    }

    @ReactMethod
    fun resetKnownOrders() {
        Log.i(TAG, "resetKnownOrders() called from JS")
        KeepAliveService.resetKnownOrders()
    }

    @ReactMethod
    fun triggerPoll() {
        Log.i(TAG, "triggerPoll() called from JS")
        KeepAliveService.triggerPoll()
    }

    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            val context = reactApplicationContext
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager counts as false, as does any exception below, so this promise
            // never rejects.
            val result = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
            Log.i(TAG, "isIgnoringBatteryOptimizations: $result")
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "isIgnoringBatteryOptimizations failed", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun requestIgnoreBatteryOptimization() {
        try {
            val intent = Intent()
            // This action asks the user to exempt this package directly; if no activity handles
            // it, the exception sends control to the generic settings fallback.
            intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:${reactApplicationContext.packageName}")
            // NEW_TASK is required because the activity is started from the application context
            // rather than an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            reactApplicationContext.startActivity(intent)
            Log.i(TAG, "requestIgnoreBatteryOptimization: launched settings")
        } catch (e: Exception) {
            try {
                // The fallback opens the general battery-optimization list, where the user must
                // find the app.
                val intent = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                reactApplicationContext.startActivity(intent)
                Log.i(TAG, "requestIgnoreBatteryOptimization: launched generic settings")
            } catch (e2: Exception) {
                Log.e(TAG, "requestIgnoreBatteryOptimization failed", e2)
            }
        }
    }

    @ReactMethod
    fun isHuaweiDevice(promise: Promise) {
        try {
            // Unlike FileLogger.isHarmonyOS, this matches substrings and also accepts an honor
            // brand; for example a HONOR brand gives true even if the manufacturer string lacks
            // huawei.
            val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
            val brand = (Build.BRAND ?: "").lowercase()
            val isHuawei = manufacturer.contains("huawei") || brand.contains("huawei") || brand.contains("honor")
            Log.i(TAG, "isHuaweiDevice: $isHuawei (manufacturer=$manufacturer, brand=$brand)")
            promise.resolve(isHuawei)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }
}
