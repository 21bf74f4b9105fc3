/*
 * Shows the delete confirmation and passes the answer back to the calling activity through
 * DeleteListener.
 */
package com.pridatix.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Dialogs {

	public interface DeleteListener {
		/** The answer to confirm: true for yes. */
		void onDeleteAnswer(boolean yes);
	}


	/** A yes/no question whose answer goes to the activity, a DeleteListener. */
	static void confirm(Activity activity, int messageId) {
		// The activity must implement DeleteListener, or this cast throws ClassCastException
		// before any dialog shows.
		final DeleteListener listener = (DeleteListener) activity;
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener and only the positive one answers yes;
				// dismissing without a button sends no answer.
				listener.onDeleteAnswer(which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		new AlertDialog.Builder(activity)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.yes, click)
				.setNegativeButton(android.R.string.no, click)
				.show();
	}
}
