/*
 * Builds a dialog holding one image view, filled by decoding Download/img.jpg on external storage
 * each time the dialog is created.
 */
package com.tt.radio;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

// Pop-up with the image that MainActivity.updateImage downloaded.
public class DFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		// decodeFile gives null for a missing or unreadable file, which leaves the view empty.
		image.setImageBitmap(BitmapFactory.decodeFile(
				Environment.getExternalStorageDirectory().getPath() + "/Download/img.jpg"));
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(image);
		// A touch outside the image closes the pop-up.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
