/*
 * A titled slider whose label shows the progress times a ratio, followed by a unit. initValue
 * wires up the SeekBar, writes the first label and sets the range to 0–100. From then on, each
 * progress change, whether from the user or from updateProgress, rewrites the label and passes the
 * raw progress to the stored callback. Before initValue runs, setEnabled and updateProgress do
 * nothing.
 */
package com.torvatia.flashalert.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvatia.calert.R;

import java.text.DecimalFormat;

public class SeekbarPreference extends LinearLayout implements
                SeekBar.OnSeekBarChangeListener {
        private TextView titleView;
        private SeekBar seekBar;
        private SeekPreferenceChanged changed;
        private String baseTitle;
        private String unit = "";
        /**
         * Multiplier from raw progress to the displayed value. When it is below 1, the label keeps
         * one decimal place.
         */
        private float ratio = 1;

        public SeekbarPreference(Context context) {
                super(context);
        }

        public SeekbarPreference(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        @TargetApi(11)
        public SeekbarPreference(Context context, AttributeSet attrs,
                        int defStyle) {
                super(context, attrs, defStyle);
        }

        private void initWidget() {
                titleView = (TextView) findViewById(R.id.title);
                seekBar = (SeekBar) findViewById(R.id.seekbar);
                seekBar.setOnSeekBarChangeListener(this);
        }

        public void initValue(String title, int value, String unit, float ratio,
                        SeekPreferenceChanged changed) {
                initWidget();
                this.unit = unit;
                this.ratio = ratio;
                this.baseTitle = title;

                // With ratio 0.1 and value 35, the pattern is #.# and the label shows 3.5. With
                // ratio 2, the pattern is # and the label shows 70, rounded to a whole number.
                DecimalFormat decimalFormat = new DecimalFormat(
                                ratio < 1f ? "#.#" : "#");
                String valueStr = decimalFormat.format(value * ratio);
                titleView.setText(title + ": " + valueStr + unit);
                // The listener is already registered, so this can call onProgressChanged. Because
                // changed is assigned last, a callback passed in this call is not notified of the
                // initial value.
                seekBar.setProgress(value);
                seekBar.setMax(100);
                this.changed = changed;
        }

        @Override
        public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                if (titleView != null) {
                        titleView.setEnabled(enabled);
                        seekBar.setEnabled(enabled);
                }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                // Runs for user drags and for programmatic setProgress alike. The callback
                // receives the unscaled progress, not the displayed value.
                if (titleView != null) {
                        DecimalFormat decimalFormat = new DecimalFormat(
                                        ratio < 1f ? "#.#" : "#");
                        String valueStr = decimalFormat.format(progress * ratio);
                        titleView.setText(baseTitle + ": " + valueStr + unit);
                        if (changed != null) {
                                changed.changed(SeekbarPreference.this.getId(),
                                                progress);
                        }
                }
        }

        public void updateProgress(int progress) {
                if (titleView != null) {
                        // Clamped to 0–100, the range that initValue sets.
                        if (progress < 0)
                                progress = 0;
                        else if (progress > 100)
                                progress = 100;
                        seekBar.setProgress(progress);
                }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public interface SeekPreferenceChanged {
                public void changed(int id, int newValue);
        }
}
