/*
 * Opens information.Twitter in the shared web page screen.
 */
package com.tt.radio;

import com.tt.radio.data.information;

// The station's Twitter page.
public class TwActivity extends WvActivity {
	@Override
	protected String address() {
		return information.Twitter;
	}
}
