/*
 * Forwards to View.postOnAnimation, which queues the runnable for the next animation frame and
 * exists only from API 16.
 */
package cn.telvador.yuepai.libs.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	/**
	 * @param view
	 * 要求VERSION.SDK_INT>=16
	 */
	public static void postOnAnimation(View view, Runnable r){
		view.postOnAnimation(r);
	}
}
