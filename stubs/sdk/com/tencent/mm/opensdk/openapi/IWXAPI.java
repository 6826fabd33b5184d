// Stand-in for the WeChat SDK's IWXAPI (a billing SDK that cannot be had here): only the members
// the app calls. The stand-in reports that WeChat is not installed, so no payment is made.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(PayReq request);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
