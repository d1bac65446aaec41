// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq (libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
