// Stand-in for the QQ SDK's UiError (com.tencent.tauth), which no registry serves: the error QQ reports. The stand-in
// QQ never fails, so it holds nothing.
package com.tencent.tauth;

public class UiError {
}
