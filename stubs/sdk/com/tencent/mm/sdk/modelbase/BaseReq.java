// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk), which no registry serves: the common part of a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    // The kind of request, which the stand-in WeChat answers by: 1 login, 2 message, 5 pay.
    public abstract int getType();
}
