/*
 * Starts FlashAlertService for whatever broadcast reaches it; the intent's action and extras are
 * not read.
 */
package com.torvatia.flashalert.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvatia.flashalert.service.FlashAlertService;

public class ServiceLaunchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, FlashAlertService.class));
	}

}
