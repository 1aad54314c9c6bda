/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): base of a request to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** Lets the app match a later response to this request. */
    public String transaction;
}
