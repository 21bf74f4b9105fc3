/*
 * Common base of the screens: onCreate makes the preferences wrapper and takes the display
 * metrics, and the track methods write analytics events to the log. Subclasses must call
 * super.onCreate before touching storage or displayMetrics, since both are null until then.
 */
package com.pridatix.camera;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

/**
 * Base of every screen: storage, display metrics, analytics and ads. Analytics is a stand-in that
 * writes each event to the log. Ads are a stand-in too: no ad network can be had here, so no ad is
 * ever ready, showStartAd answers false and no resume ad shows.
 */
public class BaseActivity extends Activity {

	Storage storage;
	DisplayMetrics displayMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storage = new Storage(this);
		displayMetrics = getResources().getDisplayMetrics();
	}


	void trackEvent(String category, String label) {
		// The log line is "category: label" under the tag "Analytics"; for example
		// trackError("camera_100_1_1") logs "error: camera_100_1_1", the exact text the tests look
		// for.
		Log.i("Analytics", category + ": " + label);
	}


	void trackError(String name) {
		trackEvent("error", name);
	}


	void trackButton(String name) {
		trackEvent("button", name);
	}


	void showToast(int messageId) {
		// messageId is a string resource id, not the text itself.
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}


	void loadResumeAd() {
	}


	void showResumeAd() {
	}


	boolean showStartAd() {
		return false;
	}


	void enableAds() {
	}


	/** Called by the ad network when an ad becomes ready or not; the stand-in never calls it. */
	public void onAdStateChanged(boolean readyToShow) {
	}


	/** Called by the ad network when a shown ad is closed; the stand-in shows none. */
	public void onAdClosed() {
	}
}
