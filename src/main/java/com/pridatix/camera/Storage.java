/*
 * Wraps the "storage" preferences file, private to the app, which holds the rated flag and a start
 * counter.
 */
package com.pridatix.camera;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's lasting flags in SharedPreferences: whether it was rated and its session count. */
public class Storage {

	private final SharedPreferences prefs;

	Storage(Context context) {
		prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
	}


	boolean isRated() {
		return prefs.getBoolean("rated", false);
	}


	void setRated(boolean rated) {
		// apply writes in the background, but the new value is seen by the next read at once.
		prefs.edit().putBoolean("rated", rated).apply();
	}


	/** How many times the app was started; StartActivity counts each start with addSession. */
	int getCount() {
		return prefs.getInt("count", 0);
	}


	void addSession() {
		// Each call adds exactly one; the count starts at 0, so after the first addSession it is
		// 1.
		prefs.edit().putInt("count", getCount() + 1).apply();
	}
}
