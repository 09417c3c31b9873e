/*
 * Drives the torch from call-state broadcasts. Three filters run first: the application's
 * mainModel switch, the switch matching the current ringer mode, and isCurrentTimeInPeriod. Once
 * they pass, a ringing phone starts flashing and any other state stops it. Ringer modes outside
 * the three listed cases pass the mode check.
 */
package com.torvatia.flashalert.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.torvatia.flashalert.MainApplication;
import com.torvatia.flashalert.torch.GalaxyTorchService;

public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MainApplication application = MainApplication.getInstance();
		if (!application.mainModel)
			return;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int model = am.getRingerMode();
		switch (model) {
		case AudioManager.RINGER_MODE_NORMAL:
			if (!application.normalModel)
				return;
			break;
		case AudioManager.RINGER_MODE_SILENT:
			if (!application.silentModel)
				return;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (!application.vibrateModel)
				return;
			break;
		}
		// A failed filter returns before the call-state switch, so flashOff is not sent in that
		// case either.
		if (!application.isCurrentTimeInPeriod())
			return;

		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
			GalaxyTorchService.flashOn(context, false,
					application.vibrate, null);
			break;
		// Idle or off-hook, as when a call is answered or ends, turns the torch off.
		default:
			GalaxyTorchService.flashOff(context);
			break;
		}
	}

}
