// Stand-in for the Sina Weibo v2 SDK's com.sina.weibo.sdk.exception.WeiboException, which no registry serves.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
