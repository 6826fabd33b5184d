// Stand-in for the WeChat SDK's WXAPIFactory (a billing SDK that cannot be had here): it hands out
// an IWXAPI for which WeChat is never installed and every request is refused.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

public final class WXAPIFactory {
    private WXAPIFactory() {}

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) { return id != null && !id.isEmpty(); }
            public boolean isWXAppInstalled() { return false; }
            public boolean sendReq(PayReq request) { return false; }
        };
    }
}
