/*
 * Robolectric tests of the alert paths from trigger to torch: phone-state broadcasts, SMS and MMS
 * content changes, accessibility notifications, and boot. Each scenario fires the trigger,
 * Host.runService then runs the GalaxyTorchService the app asked for (null if it asked for none),
 * and Host.blinks advances the main looper while counting flashes. The tests rely on defaults such
 * as five blinks per counted alert and an all-day period. They switch conditions by setting
 * MainApplication's cached fields directly instead of going through the screens.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.torvatia.calert.R;
import com.torvatia.flashalert.service.AppAlertService;
import com.torvatia.flashalert.service.FlashAlertService;
import com.torvatia.flashalert.torch.GalaxyTorchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final MainApplication app = MainApplication.getInstance();

	/** The home screen activates the alerts and starts the SMS service. */
	private FlashAlertService activate() {
		Robolectric.buildActivity(MainActivity.class).setup();
		return Host.runService(FlashAlertService.class);
	}

	/**
	 * The shadow call state is set before the broadcast so the receiver reads the new state.
	 * Idling the main looper delivers the broadcast, and the return value is the torch service it
	 * started, or null.
	 */
	private GalaxyTorchService call(int state) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		return Host.runService(GalaxyTorchService.class);
	}

	@Test
	public void ringingCallBlinksUntilTheCallStateChanges() {
		activate();
		GalaxyTorchService torch = call(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call is not counted, so over 4 s it should blink more times than the counted
		// limit app.time.
		assertTrue(Host.blinks(torch, 4000) > app.time);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Host.lit(torch));
		assertEquals(0, Host.blinks(torch, 1000));
	}

	@Test
	public void callStaysDarkWhenItsSwitchOrRingerModeIsOffOrOutsideThePeriod() {
		// Before activate() the alerts are off, so even a ringing call is expected to leave the
		// torch dark.
		assertNull(call(TelephonyManager.CALL_STATE_RINGING));
		activate();
		app.mainModel = false;
		assertNull(call(TelephonyManager.CALL_STATE_RINGING));
		app.mainModel = true;
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		app.silentModel = false;
		assertNull(call(TelephonyManager.CALL_STATE_RINGING));
		app.silentModel = true;
		// A start of 0:02 after an end of 0:01 is expected to leave now outside the period. Equal
		// start and end at 0:00 below is expected to cover all of it.
		app.startHour = app.endHour = 0;
		app.startMinute = 2;
		app.endMinute = 1;
		assertNull(call(TelephonyManager.CALL_STATE_RINGING));
		app.startMinute = app.endMinute = 0;
		assertNotNull(call(TelephonyManager.CALL_STATE_RINGING));
	}

	@Test
	public void newSmsBlinksTimeTimesWithVibrationUnlessSmsAlertsAreOff() {
		activate();
		app.vibrate = true;
		context.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		// The default rhythm gives 5 blinks of 400 ms, 2000 ms in total, inside the 3 s window.
		// The vibrator shadow then holds the last duration, 200 ms, which is half of 400.
		assertEquals(5, Host.blinks(Host.runService(GalaxyTorchService.class), 3000));
		assertEquals(200, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		app.smsModel = false;
		// The MMS inbox is also watched, and with smsModel off a change there is expected to start
		// no torch.
		context.getContentResolver().notifyChange(Uri.parse("content://mms/inbox"), null);
		assertNull(Host.runService(GalaxyTorchService.class));
	}

	/**
	 * The event is handed straight to a freshly set-up AppAlertService instead of being delivered
	 * by the system.
	 */
	private GalaxyTorchService notify(String packageName) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		Robolectric.setupService(AppAlertService.class).onAccessibilityEvent(event);
		return Host.runService(GalaxyTorchService.class);
	}

	@Test
	public void chosenAppsNotificationsBlink() throws Exception {
		// The switch is stored and then reloaded so appAlertModel starts on, as the settings
		// screen would leave it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("app_alert_model", true).commit();
		app.loadPref();
		AppActivity apps = ScreensTest.apps();
		ListView list = apps.findViewById(R.id.list);
		// Row 0 is Alpha, since the listing puts user apps first in label order.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(5, Host.blinks(notify("com.example.alpha"), 3000));
		assertNull(notify("com.example.zeta"));
		apps.findViewById(R.id.allsel).performClick();
		// Select-all lets any package through, yet the next line expects a name without a dot to
		// be refused.
		assertNotNull(notify("org.other.app"));
		assertNull(notify("nodot"));
		app.appAlertModel = false;
		assertNull(notify("org.other.app"));
	}

	@Test
	public void bootActivatesAlertsPerAutoStartAndStartsTheSmsService() {
		// isActivated is preset to true with auto_start false, to check that boot overwrites the
		// flag from the preference. Clearing the preferences afterwards shows that the default is
		// on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_start", false).commit();
		app.isActivated = true;
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertFalse(app.isActivated);
		assertNotNull(Host.runService(FlashAlertService.class));
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertTrue(app.isActivated);
	}
}
