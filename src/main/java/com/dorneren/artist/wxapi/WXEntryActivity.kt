package com.dorneren.artist.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.dorneren.artist.WXApiModule
import com.dorneren.artist.WXConstants
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信回调页面：微信把 SendAuth、WXOpenBusinessView 等响应发到 <包名>.wxapi.WXEntryActivity，
 * 这里转交给 WXApiModule.dispatchResp 后立即关闭。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID, false)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    /** handleIntent calls onResp before it returns; an intent that is not Weixin's is dropped. */
    private fun handle(intent: Intent) {
        api.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {
        // 不处理来自微信的请求。
    }

    override fun onResp(resp: BaseResp) {
        WXApiModule.dispatchResp(resp)
    }
}
