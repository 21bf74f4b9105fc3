/*
 * Offers the rate prompt at most once per RateGate cooldown and reports the choice to the calling
 * activity.
 */
package com.pridatix.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pridatix.cartoon.R;

public class RateDialog {

	public interface RateListener {
		/** 1 rate now, 2 later, 3 never. */
		void onRateChoice(int choice);
	}


	/**
	 * Asks the activity, a RateListener, to rate the app; shows nothing while RateGate's cooldown
	 * is not over, and records when it showed.
	 */
	static void show(Activity activity) {
		RateGate gate = RateGate.getInstance();
		if (gate.isCooldownOver() == false) {
			return;
		}
		// Recorded before showing, so a prompt closed without an answer still starts the cooldown.
		gate.setLastShown(System.currentTimeMillis());
		// The activity must implement RateListener, or this cast throws before the dialog shows.
		final RateListener listener = (RateListener) activity;
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button maps to 1, the neutral one to 2, and any other button, the
				// negative one, to 3.
				listener.onRateChoice(which == DialogInterface.BUTTON_POSITIVE ? 1
						: which == DialogInterface.BUTTON_NEUTRAL ? 2 : 3);
			}
		};
		new AlertDialog.Builder(activity)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_text)
				.setPositiveButton(R.string.rate_now, click)
				.setNeutralButton(R.string.rate_later, click)
				.setNegativeButton(R.string.rate_never, click)
				.show();
	}
}
