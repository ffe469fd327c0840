/*
 * Opens information.Facebook in the shared web page screen.
 */
package com.tt.radio;

import com.tt.radio.data.information;

// The station's Facebook page.
public class FbActivity extends WvActivity {
	@Override
	protected String address() {
		return information.Facebook;
	}
}
