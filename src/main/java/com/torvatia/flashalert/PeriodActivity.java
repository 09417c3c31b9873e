/*
 * Lets the user edit the alert period's start and end times and its seven weekday switches. Every
 * change is followed by MainApplication.loadPref(), so the cached fields that the alert services
 * read match what is stored. The time labels are drawn from that cache, not from the preferences,
 * so they only show a new time after the reload.
 */
package com.torvatia.flashalert;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvatia.calert.R;

/**
 * The time period and the weekdays (wed1 is Sunday) in which alerts fire; each change is written
 * to the default preferences right away.
 */
public class PeriodActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Order matters: the box at index i is stored under WED_PREFIX plus i+1. For example, wed3 at
	 * index 2 writes suffix 3, which follows Calendar.DAY_OF_WEEK numbering.
	 */
	private static final int[] WEEKDAYS = { R.id.wed1, R.id.wed2, R.id.wed3,
			R.id.wed4, R.id.wed5, R.id.wed6, R.id.wed7 };

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period);
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.start).setOnClickListener(this);
		findViewById(R.id.end).setOnClickListener(this);
		// A day with no stored value defaults to checked, so a fresh install alerts on every day.
		for (int i = 0; i < WEEKDAYS.length; i++) {
			CheckBox day = (CheckBox) findViewById(WEEKDAYS[i]);
			day.setChecked(sp.getBoolean(Constants.WED_PREFIX + (i + 1), true));
			day.setOnClickListener(this);
		}
		showTimes();
	}

	/**
	 * Shows the times that MainApplication caches; every change here reloads that cache.
	 */
	private void showTimes() {
		MainApplication app = MainApplication.getInstance();
		((TextView) findViewById(R.id.start)).setText(String.format("开始时间 %d:%02d",
				app.startHour, app.startMinute));
		((TextView) findViewById(R.id.end)).setText(String.format("结束时间 %d:%02d",
				app.endHour, app.endMinute));
	}

	/**
	 * hour and minute only set the dialog's starting time. The two keys decide which stored pair
	 * the picked time overwrites.
	 */
	private void pickTime(final String hourKey, final String minuteKey,
			int hour, int minute) {
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
				// commit writes synchronously, so loadPref on the next line reads the new values.
				// showTimes has to come after loadPref, or it would show the old cached time.
				sp.edit().putInt(hourKey, hourOfDay).putInt(minuteKey, minuteOfHour)
						.commit();
				MainApplication.getInstance().loadPref();
				showTimes();
			}
		}, hour, minute, true).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.start:
			pickTime(Constants.START_HOUR, Constants.START_MINUTE,
					MainApplication.getInstance().startHour, MainApplication.getInstance().startMinute);
			break;
		case R.id.end:
			pickTime(Constants.END_HOUR, Constants.END_MINUTE,
					MainApplication.getInstance().endHour, MainApplication.getInstance().endMinute);
			break;
		default:
			// Any other click is taken to be a weekday box. The loop finds its index by id, and an
			// id that matches no entry changes nothing.
			for (int i = 0; i < WEEKDAYS.length; i++) {
				if (WEEKDAYS[i] == v.getId()) {
					sp.edit().putBoolean(Constants.WED_PREFIX + (i + 1),
							((CheckBox) v).isChecked()).commit();
					MainApplication.getInstance().loadPref();
				}
			}
			break;
		}
	}
}
