// Stand-in for the WeChat SDK's BaseReq (a billing SDK that cannot be had here): the type of a
// request, as IWXAPIEventHandler.onReq receives it.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
