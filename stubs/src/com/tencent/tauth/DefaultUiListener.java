// Stand-in for the Tencent QQ connect SDK's DefaultUiListener (com.tencent.tauth), which no
// registry serves: the listener base class the app extends.
package com.tencent.tauth;

public abstract class DefaultUiListener implements IUiListener {
}
