/*
 * A clickable row that pairs a title with a checkbox. initValue finds the child views, fills them
 * in and stores a callback. After that, a click anywhere on the row flips the box and passes the
 * layout's id and the new state to the callback. Until initValue runs, clicks, setEnabled and
 * isChecked behave as if there were no checkbox.
 */
package com.torvatia.flashalert.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.calert.R;

public class CheckPreference extends RelativeLayout implements View.OnClickListener {
	private CheckBox checkView;
	private TextView titleView;
	private TextView summaryView;
	private CheckPreferenceChanged changed;

	public CheckPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckPreference(Context context) {
		super(context);
	}

	/**
	 * Needs children with ids title and check to be inflated already, and makes the whole row its
	 * own click target.
	 */
	private void initWidget() {
		titleView = (TextView) findViewById(R.id.title);
		checkView = (CheckBox) findViewById(R.id.check);
		setOnClickListener(this);
	}

	public void initValue(String title, boolean checked,
			CheckPreferenceChanged changed) {
		initWidget();
		titleView.setText(title);
		checkView.setChecked(checked);
		this.changed = changed;
	}

	@Override
	public void onClick(View v) {
		if (checkView != null) {
			checkView.toggle();
			if (changed != null) {
				changed.changed(getId(), checkView.isChecked());
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (checkView != null) {
			checkView.setEnabled(enabled);
			titleView.setEnabled(enabled);
			if (summaryView != null) {
				summaryView.setEnabled(enabled);
			}
		}
	}

	public boolean isChecked() {
		// Returns false before initValue has found the checkbox.
		return checkView == null ? false : checkView.isChecked();
	}

	public interface CheckPreferenceChanged {
		public void changed(int id, boolean newValue);
	}

}
