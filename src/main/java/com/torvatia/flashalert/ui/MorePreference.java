/*
 * A row that shows only a title, set through initValue, whose enabled state also shows or hides a
 * child with id check.
 */
package com.torvatia.flashalert.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.calert.R;

public class MorePreference extends RelativeLayout {
	private TextView titleView;

	public MorePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MorePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MorePreference(Context context) {
		super(context);
	}

	private void initWidget() {
		titleView = (TextView) findViewById(R.id.title);
	}

	public void initValue(String title) {
		initWidget();
		titleView.setText(title);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// titleView stays null until initValue runs, so disabling the row before then changes only
		// the layout itself. After initValue, disabling hides the check child with GONE, which
		// also removes its space.
		if (null != titleView) {
			titleView.setEnabled(enabled);
			findViewById(R.id.check).setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}
}
