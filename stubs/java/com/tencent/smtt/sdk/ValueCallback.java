/*
 * Stand-in for the Tencent X5 web view's ValueCallback: the same contract as
 * android.webkit.ValueCallback, which the X5 stand-in hands its values on from.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
