// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage (libammsdk.jar), which no registry serves.
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}
}
