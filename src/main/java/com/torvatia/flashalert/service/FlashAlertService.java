/*
 * Runs in the foreground and watches the SMS and MMS inboxes through one ContentObserver, flashing
 * the torch when either changes. The observer applies the call path's filters: the smsModel
 * switch, the switch for the current ringer mode, and the time-period check. onCreate registers
 * the observer and onDestroy removes it.
 */
package com.torvatia.flashalert.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.torvatia.flashalert.MainApplication;
import com.torvatia.flashalert.torch.GalaxyTorchService;

public class FlashAlertService extends Service {

	private ContentObserver smsObserver;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(10, new Notification());
		// A null handler means onChange is delivered on a binder thread, not the main thread.
		smsObserver = new SmsObserver(this, null);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/inbox"), false, smsObserver);
		getContentResolver().registerContentObserver(
				Uri.parse("content://mms/inbox"), false, smsObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		try {
			// One call removes both inbox registrations, since the same observer instance was
			// registered twice.
			getContentResolver().unregisterContentObserver(smsObserver);
		} catch (Exception e) {

		}
	}

	class SmsObserver extends ContentObserver {

		private Context mContext;

		public SmsObserver(Context context, Handler handler) {
			super(handler);
			mContext = context;
		}

		@Override
		public void onChange(boolean selfChange) {
			MainApplication application = MainApplication.getInstance();
			if (!application.smsModel)
				return;
			AudioManager am = (AudioManager) mContext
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

			if (!application.isCurrentTimeInPeriod())
				return;
			GalaxyTorchService.flashOn(mContext, true,
					application.vibrate, null);
		}

	}

}
