// Stand-in for the WeChat SDK's SendAuth (com.tencent.mm.sdk), which no registry serves: the WeChat login request and its answer.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static final int TYPE = 1;

    public static class Req extends BaseReq {
        public String scope;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        // The auth code that the app trades for an access token.
        public String code;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
