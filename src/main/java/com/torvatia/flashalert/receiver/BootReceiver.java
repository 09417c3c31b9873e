/*
 * Sets the application singleton's isActivated flag from the stored "auto_start" preference once
 * boot completes, counting a missing key as true; broadcasts with any other action are ignored.
 */
package com.torvatia.flashalert.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvatia.flashalert.MainApplication;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!action.equals("android.intent.action.BOOT_COMPLETED"))
			return;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean autoStart = prefs.getBoolean("auto_start", true);
		MainApplication.getInstance().isActivated = autoStart;
	}
}
