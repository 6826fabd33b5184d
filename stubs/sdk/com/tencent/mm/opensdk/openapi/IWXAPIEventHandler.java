// Stand-in for the WeChat SDK's IWXAPIEventHandler (a billing SDK that cannot be had here): what
// IWXAPI.handleIntent passes a request or a response to.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq request);

    void onResp(BaseResp response);
}
