/*
 * Plain stand-in for the com.umeng feedback SDK: its feedback server is not rebuilt, so no reply
 * ever comes and the feedback screen only says that the service is not available.
 */
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "反馈服务暂不可用", Toast.LENGTH_SHORT).show();
	}
}
