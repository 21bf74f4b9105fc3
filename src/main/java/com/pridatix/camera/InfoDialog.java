/*
 * Shows the app's name and info text in a dialog whose OK button only closes it.
 */
package com.pridatix.camera;

import android.app.Activity;
import android.app.AlertDialog;

import com.pridatix.cartoon.R;

public class InfoDialog {

	static void show(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.info_text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
