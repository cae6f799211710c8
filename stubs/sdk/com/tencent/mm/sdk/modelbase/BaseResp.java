// Stand-in for the WeChat SDK's BaseResp: the common type of WeChat's answers; errCode 0 means success.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
