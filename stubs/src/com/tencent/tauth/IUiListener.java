// Stand-in for the Tencent QQ connect SDK's IUiListener (com.tencent.tauth), which no registry
// serves: how a QQ request reports its result.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
