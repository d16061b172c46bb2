/*
 * Tests WXApiModule against the real Weixin SDK classes with no Weixin app installed, so most
 * calls answer false instead of failing. Requests made before registerApp reject with
 * WX_NOT_REGISTERED; after it, the SDK's answers pass through to the promise. One test replaces
 * WXAPIFactory with a static mock, so registerApp gets an IWXAPI the test controls and the
 * outgoing request can be captured. Another test plays Weixin's side: the SDK's message channel
 * sends a response intent to WXEntryActivity. That response must reach JS as exactly one device
 * event while the module is live, and none after invalidate.
 */
package com.dorneren.artist

import android.os.Bundle
import com.dorneren.artist.wxapi.WXEntryActivity
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyBoolean
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WXApiModule as the app's package creates it; the Weixin app itself is absent here. */
@RunWith(RobolectricTestRunner::class)
class WXApiModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val context = BridgeReactContext(app)
    private val wx = reactModules(context)["WXApi"] as WXApiModule

    @After
    fun tearDown() {
        // Invalidating after each test ends the module's life as React would. The event test uses
        // the same call to show that later responses are dropped.
        wx.invalidate()
    }

    @Test
    fun withoutWeixinTheSdkAnswersFalseAndRequestsWaitForRegisterApp() {
        // Before registerApp, requests reject instead of reaching the SDK.
        assertEquals("reject" to "WX_NOT_REGISTERED", settle { wx.sendAuth("snsapi_userinfo", "s", it) })
        assertEquals("reject" to "WX_NOT_REGISTERED", settle { wx.openBusinessView("t", JavaOnlyMap(), it) })
        // Registration resolves false because Weixin is not installed. Even so, later requests
        // resolve the SDK's false instead of rejecting.
        assertEquals(false, resolved { wx.registerApp("wx-app-id", it) })
        assertEquals(false, resolved(wx::isWXAppInstalled))
        assertEquals(false, resolved { wx.sendAuth("snsapi_userinfo", "s", it) })
        assertEquals(false, resolved { wx.openBusinessView("t", JavaOnlyMap(), it) })
    }

    @Test
    fun openBusinessViewHandsTheSdkItsQueryWithUrlEncodedValues() {
        val api = mock(IWXAPI::class.java)
        `when`(api.sendReq(any())).thenReturn(true)
        // The static mock is active only inside use, so only the createWXAPI call made by
        // registerApp gets it. The verify below shows the module keeps that API after the block
        // closes.
        Mockito.mockStatic(WXAPIFactory::class.java).use { factory ->
            factory.`when`<IWXAPI> { WXAPIFactory.createWXAPI(any(), anyString(), anyBoolean()) }.thenReturn(api)
            resolved { wx.registerApp("wx-app-id", it) }
        }
        // Values are percent-encoded, with space as %20 (not +) and & inside a value as %26, so it
        // can't split pairs. x y&z becomes x%20y%26z, and the pairs are joined as a=x%20y%26z&b=1
        // in map order.
        val query = JavaOnlyMap.of("a", "x y&z", "b", "1")
        assertEquals(true, resolved { wx.openBusinessView("requestSubscribe", query, it) })
        val request = ArgumentCaptor.forClass(WXOpenBusinessView.Req::class.java)
        Mockito.verify(api).sendReq(request.capture())
        assertEquals("requestSubscribe", request.value.businessType)
        assertEquals("a=x%20y%26z&b=1", request.value.query)
    }

    /** Weixin's part: its SDK channel sends the response to the app's callback activity, which Android starts. */
    private fun weixinResponds(resp: BaseResp) {
        // Runs the SDK's real send path, which starts an activity in the target package.
        // Robolectric records that launch instead of delivering it.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            // The token that handleIntent checks for.
            bundle = Bundle().also(resp::toBundle).apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, intent.component?.className)
        // The callback activity must finish during onCreate; isFinishing is already true after
        // create alone.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun weixinResponseReachesJsAsOneEventAndIsDroppedWithoutAModule() {
        val emitter = mock(RCTDeviceEventEmitter::class.java)
        // RETURNS_MOCKS gives the context's other calls on the instance mock values instead of
        // null, while getJSModule is fixed to return the emitter.
        val instance = mock(CatalystInstance::class.java, Mockito.RETURNS_MOCKS)
        `when`(instance.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(emitter)
        // Initializing the context with the mocked instance is what lets the module's emit reach
        // the emitter mock.
        context.initializeWithInstance(instance)
        wx.initialize()
        val resp = SendAuth.Resp().apply { code = "auth-code"; state = WXConstants.AUTH_STATE; errCode = BaseResp.ErrCode.ERR_OK }
        javaOnlyMaps().use {
            // The same response is delivered twice, before and after invalidate; only the first
            // may reach JS.
            weixinResponds(resp)
            wx.invalidate()
            weixinResponds(resp)
        }
        // single() fails unless exactly one emit happened, which shows the second response was
        // dropped and the first was not duplicated.
        val event = mockingDetails(emitter).invocations.single().arguments
        assertEquals(WXConstants.EVENT_NAME, event[0])
        val map = event[1] as JavaOnlyMap
        // type names the response class, and ERR_OK arrives as the integer 0.
        assertEquals(
            listOf("SendAuth.Resp", "auth-code", WXConstants.AUTH_STATE, 0),
            listOf(map.getString("type"), map.getString("code"), map.getString("state"), map.getInt("errCode"))
        )
    }
}
