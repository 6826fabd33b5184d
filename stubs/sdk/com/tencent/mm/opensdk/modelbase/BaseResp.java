// Stand-in for the WeChat SDK's BaseResp (a billing SDK that cannot be had here): the result that
// WeChat hands back, carried as an intent extra that IWXAPI.handleIntent reads.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    /** The intent extra that holds a response's code: 0 paid, -1 failed, -2 cancelled. */
    public static final String EXTRA_ERR_CODE = "wechat_resp_err_code";

    public int errCode;
}
