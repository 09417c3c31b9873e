/*
 * Gives every screen a one-call short toast, shown with the activity as its context.
 */
package com.torvatia.flashalert;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base of every screen.
 */
public class BaseActivity extends Activity {

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
