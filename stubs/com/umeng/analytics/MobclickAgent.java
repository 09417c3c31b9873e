/*
 * Plain stand-in for the com.umeng analytics SDK: analytics are not rebuilt, nothing is reported.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}
}
