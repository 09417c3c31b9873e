/*
 * Settings screen for the alert modes: each CheckPreference is set from the default
 * SharedPreferences with this activity as its listener, and every toggle arrives in changed().
 * changed() writes the matching key and reloads MainApplication's cached copy. Turning app alerts
 * on also opens a dialog pointing at the system accessibility settings, unless the user has opted
 * out of it.
 */
package com.torvatia.flashalert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.torvatia.calert.R;
import com.torvatia.flashalert.ui.CheckPreference;

public class ModActivity extends BaseActivity implements
		CheckPreference.CheckPreferenceChanged, View.OnClickListener {

	/**
	 * One widget per boolean key; their view ids are the ids that changed() switches on.
	 */
	private CheckPreference mainModelPref;
	private CheckPreference normalModelPref;
	private CheckPreference vibrateModelPref;
	private CheckPreference appAlertModelPref;
	private CheckPreference silentModelPref;
	private CheckPreference smsModelPref;
	private CheckPreference vibratePref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mod);

		mainModelPref = (CheckPreference) findViewById(R.id.main_model);
		normalModelPref = (CheckPreference) findViewById(R.id.normal_model);
		vibrateModelPref = (CheckPreference) findViewById(R.id.vibrate_model);
		appAlertModelPref = (CheckPreference) findViewById(R.id.app_alert_model);
		silentModelPref = (CheckPreference) findViewById(R.id.silent_model);
		smsModelPref = (CheckPreference) findViewById(R.id.sms_model);
		vibratePref = (CheckPreference) findViewById(R.id.vibrate);

		findViewById(R.id.back).setOnClickListener(this);

		loadPref();

		// The sub-options under the main switch are shown only while it is on, set here and again
		// in changed().
		findViewById(R.id.main_model_small).setVisibility(
				mainModelPref.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	private void loadPref() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The defaults mirror MainApplication.loadPref, so the screen and the cached settings
		// agree before any key is written.
		mainModelPref.initValue("来电闪光提醒",
				sp.getBoolean("main_model", true), this);
		normalModelPref.initValue("一般模式时启用提醒",
				sp.getBoolean("normal_model", true), this);
		vibrateModelPref.initValue("震动模式时启用提醒",
				sp.getBoolean("vibrate_model", true), this);
		silentModelPref.initValue("静音模式时启用提醒",
				sp.getBoolean("silent_model", true), this);
		appAlertModelPref.initValue("应用通知提醒",
				sp.getBoolean("app_alert_model", false), this);
		smsModelPref.initValue("短信闪光提醒",
				sp.getBoolean("sms_model", true), this);
		vibratePref.initValue("提醒时振动", sp.getBoolean("vibrate", false), this);
	}

	/**
	 * Writes only the key for the toggled id; an unknown id still commits an empty edit.
	 */
	@Override
	public void changed(int id, boolean checked) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		switch (id) {
		case R.id.main_model:
			editor.putBoolean("main_model", checked);
			findViewById(R.id.main_model_small).setVisibility(
					checked ? View.VISIBLE : View.GONE);
			break;
		case R.id.normal_model:
			editor.putBoolean("normal_model", checked);
			break;
		case R.id.vibrate_model:
			editor.putBoolean("vibrate_model", checked);
			break;
		case R.id.silent_model:
			editor.putBoolean("silent_model", checked);
			break;
		case R.id.sms_model:
			editor.putBoolean("sms_model", checked);
			break;
		case R.id.app_alert_model:
			editor.putBoolean("app_alert_model", checked);
			break;
		case R.id.vibrate:
			editor.putBoolean("vibrate", checked);
			break;
		}
		editor.commit();
		// Reloads after the commit so that MainApplication's public fields, such as appAlertModel
		// used by isAppOn, hold the new value.
		MainApplication.getInstance().loadPref();
		
		// Only switching app alerts on prompts, and only until app_alert_nomore_warn has been
		// saved.
		if(checked && id == R.id.app_alert_model) {
			if(!sp.getBoolean("app_alert_nomore_warn", false)) {
				gotoAccessibility();
			}
		}
	}

	/**
	 * A ticked checkbox on either button stores app_alert_nomore_warn, which stops changed() from
	 * opening this dialog again.
	 */
	private void gotoAccessibility() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提醒");
		View view = this.getLayoutInflater().inflate(R.layout.accessibility_alert, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
		builder.setView(view);
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// This is the action behind Settings.ACCESSIBILITY_SETTINGS; if no activity
					// handles it, the exception is swallowed and the opt-out is still saved.
					Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
					startActivity(intent);
				} catch (Exception e) {}
				if(checkBox.isChecked()) {
					PreferenceManager.getDefaultSharedPreferences(ModActivity.this).edit().putBoolean("app_alert_nomore_warn", true).commit();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(checkBox.isChecked()) {
					PreferenceManager.getDefaultSharedPreferences(ModActivity.this).edit().putBoolean("app_alert_nomore_warn", true).commit();
				}
			}
		});
		builder.show();
	}
}
