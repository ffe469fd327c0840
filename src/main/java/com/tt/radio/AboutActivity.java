/*
 * Shows a padded plain text view holding the app name, a blank line and the about text, both read
 * from string resources.
 */
package com.tt.radio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ilive.elnivelmasalto.R;

// The app's name and a short text about it.
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// Padding is given in pixels, not density-independent units.
		text.setPadding(32, 32, 32, 32);
		text.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.about_text));
		setContentView(text);
	}
}
