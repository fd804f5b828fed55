/*
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.opensdk.openapi): WeChat sign-in and share are
 * not rebuilt. No WeChat app is installed here, so nothing is ever sent.
 */
package com.tencent.mm.opensdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();
}
