/*
 * Gives JavaScript a promise-based QR scan. scan launches the ZXing capture screen from the
 * current activity, and onActivityResult settles the promise with the trimmed text or null. Only
 * one scan can be pending at a time; pendingPromise holds it and every read or write of it is
 * guarded by synchronized(this). The module registers itself as an activity listener when it is
 * built and unregisters in invalidate.
 */
package com.dorneren.artist

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.zxing.integration.android.IntentIntegrator

class ScanCodeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    companion object {
        private const val NAME = "ScanCode"
        /**
         * One value both starts the scan and filters results, so results for other request codes
         * are ignored.
         */
        private const val REQUEST_CODE = 2981
        private const val DEFAULT_PROMPT = "将券码二维码放入框内，即可自动识别"
    }

    /**
     * Non-null from the moment a scan is accepted until its result is handled, start fails, or the
     * module is invalidated.
     */
    private var pendingPromise: Promise? = null

    init {
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun scan(prompt: String?, promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "当前页面不可用，请稍后重试")
            return
        }

        // Checking and setting in one lock means two overlapping calls cannot both start a scan;
        // the second is rejected with E_BUSY.
        synchronized(this) {
            if (pendingPromise != null) {
                promise.reject("E_BUSY", "上一次扫码尚未结束，请稍候")
                return
            }
            pendingPromise = promise
        }

        try {
            val integrator = IntentIntegrator(activity)
            integrator.setDesiredBarcodeFormats(listOf(IntentIntegrator.QR_CODE))
            integrator.setPrompt(prompt ?: DEFAULT_PROMPT)
            integrator.setBeepEnabled(true)
            integrator.setOrientationLocked(false)
            integrator.setBarcodeImageEnabled(false)
            integrator.setRequestCode(REQUEST_CODE)
            integrator.initiateScan()
        } catch (error: Exception) {
            // Clearing the slot lets the next scan start instead of being rejected as busy.
            synchronized(this) {
                pendingPromise = null
            }
            promise.reject("E_SCAN_START", error.message ?: "无法启动扫码", error)
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode != REQUEST_CODE) {
            return
        }

        // Taking and clearing in one step means each promise is settled at most once; if none is
        // pending, the result is dropped.
        val promise = synchronized(this) {
            val currentPromise = pendingPromise
            pendingPromise = null
            currentPromise
        } ?: return

        try {
            // The three-argument overload only accepts ZXing's own default request code, not REQUEST_CODE.
            val result = IntentIntegrator.parseActivityResult(resultCode, data)
            // Whitespace is trimmed, so "  A1B2 \n" resolves to "A1B2", while a cancelled scan,
            // empty text, or only spaces resolves to null.
            val content = result?.contents?.trim()
            if (!content.isNullOrBlank()) {
                promise.resolve(content)
            } else {
                promise.resolve(null)
            }
        } catch (error: Exception) {
            promise.reject("E_SCAN_RESULT", error.message ?: "扫码结果解析失败", error)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Not used.
    }

    /**
     * Removing the listener and forgetting the promise means a scan still open when the bridge
     * goes away delivers no result.
     */
    override fun invalidate() {
        reactContext.removeActivityEventListener(this)
        synchronized(this) {
            pendingPromise = null
        }
        super.invalidate()
    }
}
