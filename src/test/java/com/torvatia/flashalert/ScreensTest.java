/*
 * Robolectric tests of the settings screens reached from home: mode switches, flash rhythm
 * sliders, the alert period, and the app list. fromHome builds the home screen, clicks one button,
 * and opens the activity it started through Host.open. After each UI action the tests check three
 * layers: the widget state, the stored preference, and MainApplication's cached field, which the
 * alert services read.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvatia.calert.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final MainApplication app = MainApplication.getInstance();

	/**
	 * The button must start exactly the given activity type, or the assert in Host.open fails.
	 */
	static <T extends Activity> T fromHome(int button, Class<T> type) {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(button).performClick();
		return Host.open(home, type);
	}

	@Test
	public void modeRowsFlipStoreAndShowTheCallOptions() {
		ModActivity mod = fromHome(R.id.mod, ModActivity.class);
		View small = mod.findViewById(R.id.main_model_small);
		// main_model_small holds the call options and is shown only while main_model is on.
		assertEquals(View.VISIBLE, small.getVisibility());
		mod.findViewById(R.id.main_model).performClick();
		assertFalse(((CheckBox) mod.findViewById(R.id.main_model).findViewById(R.id.check)).isChecked());
		assertFalse(sp.getBoolean("main_model", true));
		assertFalse(app.mainModel);
		assertEquals(View.GONE, small.getVisibility());
		mod.findViewById(R.id.main_model).performClick();
		assertEquals(View.VISIBLE, small.getVisibility());
		mod.findViewById(R.id.silent_model).performClick();
		assertFalse(app.silentModel);
	}

	@Test
	public void appAlertsAskForAccessibilityUntilOptedOut() {
		ModActivity mod = fromHome(R.id.mod, ModActivity.class);
		mod.findViewById(R.id.app_alert_model).performClick();
		assertTrue(app.appAlertModel);
		// Turning app alerts on asks for the accessibility service. Checking the dialog's box opts
		// out of later prompts, and the positive button opens accessibility settings.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(mod).getNextStartedActivity().getAction());

		ShadowAlertDialog.reset();
		// The switch goes off and then on again; with the opt-out stored, no new dialog appears.
		mod.findViewById(R.id.app_alert_model).performClick();
		mod.findViewById(R.id.app_alert_model).performClick();
		assertTrue(app.appAlertModel);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void flashSeekbarsStoreAndCacheTheRhythm() {
		FlashActivity flash = fromHome(R.id.flash, FlashActivity.class);
		TextView title = flash.findViewById(R.id.freq).findViewById(R.id.title);
		// Seekbar progress is in tenths of a second: the default 4 shows 0.4s, and 7 gives 700 ms
		// from getFreqMillus.
		assertEquals("闪烁间隔: 0.4s", title.getText().toString());
		((SeekBar) flash.findViewById(R.id.freq).findViewById(R.id.seekbar)).setProgress(7);
		assertEquals("闪烁间隔: 0.7s", title.getText().toString());
		assertEquals(7, sp.getInt("freq", 0));
		assertEquals(700, app.getFreqMillus());
		((SeekBar) flash.findViewById(R.id.time).findViewById(R.id.seekbar)).setProgress(3);
		assertEquals("闪烁次数: 3次", ((TextView) flash.findViewById(R.id.time).findViewById(R.id.title)).getText().toString());
		assertEquals(3, app.time);
	}

	@Test
	public void periodAndWeekdaysDecideWhetherNowIsInThePeriod() {
		PeriodActivity period = fromHome(R.id.period, PeriodActivity.class);
		assertEquals("开始时间 0:00", ((TextView) period.findViewById(R.id.start)).getText().toString());
		assertTrue(app.isCurrentTimeInPeriod());
		Calendar now = Calendar.getInstance();
		// The change is picked to exclude now in whichever half of the day the test runs. Before
		// noon the start moves to 12:00; otherwise the end moves to 11:59.
		boolean morning = now.get(Calendar.HOUR_OF_DAY) < 12;
		period.findViewById(morning ? R.id.start : R.id.end).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(morning ? 12 : 11, morning ? 0 : 59);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(app.isCurrentTimeInPeriod());
		assertEquals(morning ? "开始时间 12:00" : "结束时间 11:59",
				((TextView) period.findViewById(morning ? R.id.start : R.id.end)).getText().toString());

		// Clearing the preferences restores the all-day default. loadPref must follow so the cache
		// matches.
		sp.edit().clear().commit();
		app.loadPref();
		assertTrue(app.isCurrentTimeInPeriod());
		int[] days = { R.id.wed1, R.id.wed2, R.id.wed3, R.id.wed4, R.id.wed5, R.id.wed6, R.id.wed7 };
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so index day-1 picks today's box, stored as wed
		// plus that number.
		period.findViewById(days[now.get(Calendar.DAY_OF_WEEK) - 1]).performClick();
		assertFalse(sp.getBoolean("wed" + now.get(Calendar.DAY_OF_WEEK), true));
		assertFalse(app.isCurrentTimeInPeriod());
	}

	/**
	 * Registers a made-up installed package with the shadow package manager. The flags can mark it
	 * as a system app.
	 */
	static void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static AppActivity apps() throws InterruptedException {
		install("com.example.zeta", "Zeta", 0);
		install("com.example.alpha", "Alpha", 0);
		// A system app whose label would sort first, used to show where system apps are placed in
		// the list.
		install("com.android.system", "Aaa", ApplicationInfo.FLAG_SYSTEM);
		AppActivity apps = fromHome(R.id.app, AppActivity.class);
		ListView list = apps.findViewById(R.id.list);
		// The list loads in the background, so this waits for the loading view to hide and for all
		// three rows to appear.
		Host.waitFor(() -> apps.findViewById(R.id.loading).getVisibility() == View.GONE && list.getChildCount() == 3);
		return apps;
	}

	@Test
	public void appsAreListedSortedAndToggled() throws Exception {
		AppActivity apps = apps();
		ListView list = apps.findViewById(R.id.list);
		String titles = "";
		for (int i = 0; i < 3; i++)
			titles += ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + " ";
		// User apps come first in label order, then the system app, even though Aaa sorts before
		// both.
		assertEquals("Alpha Zeta Aaa ", titles);

		list.performItemClick(list.getChildAt(1), 1, 0);
		assertTrue(sp.getBoolean("app_com.example.zeta", false));
		// Choosing one app stores it as app_ plus the package name and sets app_model to 2.
		// Unchoosing it removes the key instead of storing false.
		assertEquals(2, sp.getInt("app_model", 0));
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertFalse(sp.contains("app_com.example.zeta"));

		// Select-all sets appModel to 1 and checks every row once the looper runs; a second click
		// stores 0.
		apps.findViewById(R.id.allsel).performClick();
		assertEquals(1, app.appModel);
		ShadowLooper.idleMainLooper();
		assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.check)).isChecked());
		apps.findViewById(R.id.allsel).performClick();
		assertEquals(0, sp.getInt("app_model", 1));
	}
}
