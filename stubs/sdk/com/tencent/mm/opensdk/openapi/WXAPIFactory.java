// Stand-in for the WeChat SDK's WXAPIFactory (a billing SDK that cannot be had here): it hands out
// an IWXAPI for which WeChat is never installed and every request is refused. A response that an
// intent carries is read and passed to the handler.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public final class WXAPIFactory {
    private WXAPIFactory() {}

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) { return id != null && !id.isEmpty(); }
            public boolean isWXAppInstalled() { return false; }
            public boolean sendReq(PayReq request) { return false; }
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(BaseResp.EXTRA_ERR_CODE)) return false;
                BaseResp response = new BaseResp();
                response.errCode = intent.getIntExtra(BaseResp.EXTRA_ERR_CODE, 0);
                handler.onResp(response);
                return true;
            }
        };
    }
}
