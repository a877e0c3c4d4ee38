// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk), which no registry serves: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;

    // The kind of request answered (as BaseReq.getType): 5 is a payment.
    public abstract int getType();
}
