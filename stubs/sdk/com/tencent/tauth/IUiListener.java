// Stand-in for the QQ SDK's IUiListener (com.tencent.tauth), which no registry serves: how QQ answers a login, a share or a query.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
