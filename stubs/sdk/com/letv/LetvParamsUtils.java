// Stand-in for the LeCloud player SDK's LetvParamsUtils (com.letv), which no registry serves: it packs an on-demand
// video's ids into the Bundle that LetvNormalVideoHelper.init reads.
package com.letv;

import android.os.Bundle;

public class LetvParamsUtils {

    static final String UU = "uu";
    static final String VU = "vu";
    static final String CODE = "code";
    static final String KEY = "key";
    static final String NAME = "name";

    public static Bundle setVodParams(String uu, String vu, String code, String key, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(UU, uu);
        bundle.putString(VU, vu);
        bundle.putString(CODE, code);
        bundle.putString(KEY, key);
        bundle.putString(NAME, name);
        return bundle;
    }
}
