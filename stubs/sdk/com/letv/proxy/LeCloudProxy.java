// Stand-in for the LeCloud player SDK's LeCloudProxy (com.letv.proxy), which no registry serves. The LeCloud player is
// not rebuilt (see com.letv.skin.v4.V4PlaySkin): the stand-in player needs no set-up.
package com.letv.proxy;

import android.content.Context;

public class LeCloudProxy {

    public static void init(Context context) {
    }
}
