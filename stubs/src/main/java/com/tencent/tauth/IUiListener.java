// Stand-in for the QQ connect SDK's com.tencent.tauth.IUiListener (open_sdk jar), which no registry serves.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
