/*
 * Links JavaScript to the Weixin OpenSDK. registerApp creates and registers the IWXAPI handle, and
 * sendAuth and openBusinessView need it and resolve with the send result. Replies come later,
 * either to onResp or through the static dispatchResp, which reaches the module stored in instance
 * during initialize. Both routes turn the BaseResp into a map and emit it as
 * WXConstants.EVENT_NAME. invalidate clears the instance and the handle, so later replies are
 * dropped and requests are rejected until registerApp is called again.
 */
package com.dorneren.artist

import android.net.Uri

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXApiModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), IWXAPIEventHandler {

    /**
     * Null until registerApp succeeds and again after invalidate.
     */
    private var api: IWXAPI? = null
    private var appId: String? = null

    override fun getName(): String = WXConstants.MODULE_NAME

    override fun initialize() {
        super.initialize()
        // Only set here, so dispatchResp forwards nothing until the bridge has initialized this
        // module.
        instance = this
    }

    override fun invalidate() {
        instance = null
        api = null
        super.invalidate()
    }

    override fun onResp(resp: BaseResp) {
        emit(buildRespMap(resp))
    }

    /**
     * Bridges a forwarded Weixin response into the JS event system.
     */
    private fun dispatch(resp: BaseResp) {
        emit(buildRespMap(resp))
    }

    /**
     * Common fields go first and then a type tag; a SendAuth.Resp also carries code and state, and
     * unknown kinds get only "Other.Resp".
     */
    private fun buildRespMap(resp: BaseResp): WritableMap {
        val map = Arguments.createMap()
        map.putInt("errCode", resp.errCode)
        map.putString("errStr", resp.errStr)
        map.putString("openId", resp.openId)
        map.putString("transaction", resp.transaction)

        when (resp) {
            is SendAuth.Resp -> {
                map.putString("type", "SendAuth.Resp")
                map.putString("code", resp.code)
                map.putString("state", resp.state)
            }
            is WXOpenBusinessView.Resp -> {
                map.putString("type", "WXOpenBusinessView.Resp")
                map.putString("extMsg", resp.extMsg)
                map.putString("businessType", resp.businessType)
            }
            else -> {
                map.putString("type", "Other.Resp")
            }
        }
        return map
    }

    private fun emit(map: WritableMap) {
        try {
            // If no React instance is active the event is dropped, and any exception is swallowed
            // so it never reaches the SDK callback.
            if (reactContext.hasActiveReactInstance()) {
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit(WXConstants.EVENT_NAME, map)
            }
        } catch (_: Exception) {
            // intentionally ignore
        }
    }

    override fun onReq(req: BaseReq?) {
        // 不处理来自微信的请求。
    }

    @ReactMethod
    fun registerApp(appId: String, promise: Promise) {
        try {
            this.appId = appId
            api = WXAPIFactory.createWXAPI(reactContext, appId, true)
            // Calling again replaces the earlier handle, and the promise resolves with the SDK's
            // boolean.
            val ok = api?.registerApp(appId) ?: false
            promise.resolve(ok)
        } catch (t: Exception) {
            promise.reject("WX_REGISTER_FAILED", t.message)
        }
    }

    @ReactMethod
    fun isWXAppInstalled(promise: Promise) {
        // Resolves false, not an error, when registerApp has not run.
        promise.resolve(api?.isWXAppInstalled() ?: false)
    }

    @ReactMethod
    fun sendAuth(scope: String, state: String, promise: Promise) {
        // The local copy keeps the null check and the send on the same handle even if invalidate
        // clears the field in between.
        val api = this.api
        if (api == null) {
            promise.reject("WX_NOT_REGISTERED", "请先调用 registerApp")
            return
        }
        try {
            val req = SendAuth.Req().apply {
                this.scope = scope
                this.state = state
            }
            // The boolean only reports whether the request was handed off; the login result comes
            // later as an event.
            promise.resolve(api.sendReq(req))
        } catch (t: Exception) {
            promise.reject("WX_SEND_AUTH_FAILED", t.message)
        }
    }

    @ReactMethod
    fun openBusinessView(
        businessType: String,
        queryMap: ReadableMap,
        promise: Promise
    ) {
        val api = this.api
        if (api == null) {
            promise.reject("WX_NOT_REGISTERED", "请先调用 registerApp")
            return
        }
        try {
            // Builds key=value pairs; for {a: "x y", b: "1"} the query is "a=x%20y&b=1", with
            // values encoded and keys left as they are.
            val sb = StringBuffer()
            val iterator = queryMap.keySetIterator()
            var first = true
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                // A null value becomes an empty string, giving "key=".
                val value = queryMap.getString(key) ?: ""
                // The first flag puts "&" only between pairs, so an empty map gives an empty
                // query.
                if (!first) sb.append("&")
                first = false
                sb.append(key).append("=").append(Uri.encode(value))
            }
            val req = WXOpenBusinessView.Req().apply {
                this.businessType = businessType
                this.query = sb.toString()
            }
            promise.resolve(api.sendReq(req))
        } catch (t: Exception) {
            promise.reject("WX_OPEN_BUSINESS_FAILED", t.message)
        }
    }

    companion object {
        /**
         * Volatile because initialize, invalidate, and dispatchResp may run on different threads.
         */
        @Volatile
        private var instance: WXApiModule? = null

        /**
         * Forwards a Weixin response to the active module; dropped if no module is initialized.
         */
        fun dispatchResp(resp: BaseResp) {
            // The safe call drops the reply when no module is set.
            instance?.dispatch(resp)
        }
    }
}
