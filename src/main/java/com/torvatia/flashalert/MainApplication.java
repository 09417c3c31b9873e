/*
 * Keeps the alert settings as public fields, loaded from the default SharedPreferences at process
 * start and reloaded by ModActivity after each change, and decides whether an alert should fire
 * now or for a given app. getInstance returns the object stored in onCreate, so it returns null
 * before Application.onCreate has run.
 */
package com.torvatia.flashalert;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class MainApplication extends Application {

	private static MainApplication instance;

	/**
	 * Set true by MainActivity.onCreate; while it is false, isCurrentTimeInPeriod always returns
	 * false.
	 */
	public boolean isActivated = false;

	/**
	 * Per-weekday switches: state1 is Calendar day 1 (Sunday) through state7 for day 7 (Saturday).
	 */
	public boolean state1, state2, state3, state4, state5, state6, state7;

	/**
	 * Period bounds read by isCurrentTimeInPeriod, defaulting to 0:00 and 23:59.
	 */
	public int startHour, startMinute, endHour, endMinute, freq, time;

	public boolean vibrate;

	public int appModel;

	public boolean mainModel, normalModel, vibrateModel, silentModel, smsModel,
			appAlertModel;

	public static MainApplication getInstance() {
		return instance;
	}

	/**
	 * Converts freq to an interval in ms clamped to 100..10000: the default freq 4 gives 400, freq
	 * 0 gives 100 and freq 200 gives 10000.
	 */
	public long getFreqMillus() {
		long l = freq * 100;

		if (l < 100)
			l = 100;
		else if (l > 10000)
			l = 10000;

		return l;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadPref();
		instance = this;
	}

	/**
	 * True only when app alerts are on and the name contains a dot; appModel 0 blocks every app, 1
	 * allows every app, and any other value reads a per-app key such as app_com.example.mail,
	 * defaulting to false.
	 */
	public boolean isAppOn(String packageName) {
		boolean appOn = false;

		if (appAlertModel) {
			if (packageName != null && packageName.indexOf(".") != -1) {
				switch (appModel) {
				case 0:
					appOn = false;
					break;
				case 1:
					appOn = true;
					break;
				default:
					appOn = PreferenceManager.getDefaultSharedPreferences(this)
							.getBoolean("app_" + packageName, false);
				}
			}
		}

		return appOn;
	}

	public boolean isCurrentTimeInPeriod() {
		boolean inPeriod = false;
		if (isActivated) {
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_WEEK);

			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); a day whose switch is off returns
			// false at once.
			switch (day) {
			default: {
				break;
			}
			case 1: {
				if (!state1) {
					return false;
				}
				break;
			}
			case 2: {
				if (!state2)
					return false;
				break;
			}
			case 3: {
				if (!state3)
					return false;
				break;
			}
			case 4: {
				if (!state4)
					return false;
				break;
			}
			case 5:
				if (!state5)
					return false;
				break;
			case 6:
				if (!state6)
					return false;
				break;
			case 7:
				if (!state7)
					return false;
				break;
			}

			// All four bounds at zero count as the whole day.
			if (startHour == 0 && startMinute == 0 && endHour == 0
					&& endMinute == 0) {
				inPeriod = true;
			} else {
				int currentHour = c.get(Calendar.HOUR_OF_DAY);
				int currentMinute = c.get(Calendar.MINUTE);
				// Times become hhmm integers compared inclusively: 22:30 gives 2230, which falls
				// inside the default 0:00 to 23:59 window (0..2359).
				int hm = currentHour * 100 + currentMinute;
				if (hm >= startHour * 100 + startMinute
						&& hm <= endHour * 100 + endMinute) {
					inPeriod = true;
				}
			}
		}
		return inPeriod;
	}

	/**
	 * The defaults must match the ones ModActivity shows, because both read the same keys.
	 */
	public void loadPref() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		state1 = sp.getBoolean("wed1", true);
		state2 = sp.getBoolean("wed2", true);
		state3 = sp.getBoolean("wed3", true);
		state4 = sp.getBoolean("wed4", true);
		state5 = sp.getBoolean("wed5", true);
		state6 = sp.getBoolean("wed6", true);
		state7 = sp.getBoolean("wed7", true);

		startHour = sp.getInt("start_hour", 0);
		startMinute = sp.getInt("start_minute", 0);
		endHour = sp.getInt("end_hour", 23);
		endMinute = sp.getInt("end_minute", 59);

		mainModel = sp.getBoolean("main_model", true);
		normalModel = sp.getBoolean("normal_model", true);
		vibrateModel = sp.getBoolean("vibrate_model", true);
		silentModel = sp.getBoolean("silent_model", true);
		appAlertModel = sp.getBoolean("app_alert_model", false);
		appModel = sp.getInt("app_model", 0);
		smsModel = sp.getBoolean("sms_model", true);

		vibrate = sp.getBoolean("vibrate", false);
		freq = sp.getInt("freq", 4);
		time = sp.getInt("time", 5);
	}
}
