// Stand-in for the QQ connect SDK's com.tencent.tauth.UiError (open_sdk jar), which no registry serves.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
