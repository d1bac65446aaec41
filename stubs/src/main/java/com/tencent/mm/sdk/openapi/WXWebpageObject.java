// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXWebpageObject (libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject() {
	}
}
