/*
 * Lets the user set flash interval and flash count on two SeekbarPreference views. Stored values
 * are loaded on create, and each change is written both to the default SharedPreferences and to
 * MainApplication's fields, so code reading either one sees it.
 */
package com.torvatia.flashalert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.torvatia.calert.R;
import com.torvatia.flashalert.ui.SeekbarPreference;

public class FlashActivity extends BaseActivity implements SeekbarPreference.SeekPreferenceChanged, View.OnClickListener {

	private SeekbarPreference freqPref;
	private SeekbarPreference timePref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);
		
		freqPref = (SeekbarPreference) findViewById(R.id.freq);
		timePref = (SeekbarPreference) findViewById(R.id.time);
		findViewById(R.id.back).setOnClickListener(this);
		loadPref();
	}
	
	private void loadPref() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Values are raw seekbar progress, 4 and 5 when unset; freq is passed with factor 0.1 and
		// unit "s", time with 1.0 and a count unit.
		int freq = sp.getInt(Constants.FREQ, 4);
		int time = sp.getInt(Constants.TIME, 5);
		freqPref.initValue("闪烁间隔", freq, "s", 0.1f, this);
		timePref.initValue("闪烁次数", time, "次", 1.0f, this);
	}

	@Override
	public void changed(int id, int progress) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// Any id other than freq is taken as the count bar.
		if (id==R.id.freq) {
			editor.putInt(Constants.FREQ, progress);
			MainApplication.getInstance().freq = progress;
		} else {
			editor.putInt(Constants.TIME, progress);
			MainApplication.getInstance().time = progress;
		}
		editor.commit();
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

}
