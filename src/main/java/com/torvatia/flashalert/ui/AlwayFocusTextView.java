/*
 * A TextView that always reports itself as focused, so framework behaviour that depends on focus,
 * such as marquee scrolling, runs whether or not the view really has focus.
 */
package com.torvatia.flashalert.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwayFocusTextView extends TextView {

	public AlwayFocusTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlwayFocusTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlwayFocusTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

}
