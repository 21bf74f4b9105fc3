/*
 * Splash screen that counts a session, spins the start image, launches CamActivity and finishes
 * itself. When an ad-state callback arrives, the spin stops and a ready start ad is shown only
 * while the activity is resumed. A failed show is reported. Without a shown ad the camera opens at
 * once; otherwise onAdClosed opens it.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pridatix.cartoon.R;

public class StartActivity extends BaseActivity {

	/**
	 * Starts true, so an ad callback that arrives before onResume never shows the ad.
	 */
	boolean paused = true;
	ImageView splashImage;
	RotateAnimation spinAnimation;


	@Override
	public void onAdStateChanged(boolean readyToShow) {

		boolean adShown = false;

		stopSpin();

		if (paused == false && readyToShow) {
			adShown = showStartAd();
			if (adShown == false) {
				trackError("show_interstitial");
			}
		}

		if (adShown == false) {
			startCamActivity();
		}
	}


	void startCamActivity() {
		Intent intent = new Intent(this, CamActivity.class);
		startActivity(intent);
		finish();
	}


	void stopSpin() {
		splashImage.clearAnimation();
		spinAnimation.reset();
	}


	@Override
	public void onAdClosed() {
		startCamActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each launch adds a session, and CamActivity reads the count for its every-20-sessions
		// rate prompt.
		storage.addSession();
		setContentView(R.layout.activity_start);
		splashImage = findViewById(R.id.start_image);
		spinAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setInterpolator(new LinearInterpolator());
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setDuration(1000);
		splashImage.startAnimation(spinAnimation);
		startCamActivity();
	}


	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}


	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}
}
