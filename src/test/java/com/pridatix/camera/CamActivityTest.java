/*
 * Robolectric tests of the camera screen, driven through its real buttons. The tests play the GL
 * thread's part by calling the renderer's surface and frame methods directly, run queued GL work
 * with glIdle and main-thread posts with idle, and fake the cameras with ShadowCamera; each start
 * uses a back and a front camera unless the test set others first. Results are read from the
 * activity's fields, the Analytics log, the dialogs and the database.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridatix.cartoon.R;

import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {

	ActivityController<CamActivity> controller;

	/**
	 * Camera ids follow the argument order: setCameras(BACK, FRONT) makes id 0 the back camera and
	 * id 1 the front one.
	 */
	static void setCameras(int... facings) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < facings.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the work queued to the GL thread, then for what it posted. */
	static void glIdle(CamActivity activity) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs events in order, so the count-down runs only after all earlier GL work;
		// the assert fails the test if that takes over 5 seconds.
		activity.previewView.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The GL work may have posted to the main thread, which idle then runs.
		idle();
	}

	/** Starts the screen (by default with a back and a front camera), doing the GL thread's part. */
	CamActivity start(Bundle savedState) {
		// Keeps any cameras a test set before calling start.
		if (Camera.getNumberOfCameras() == 0) {
			setCameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		controller = Robolectric.buildActivity(CamActivity.class);
		// Runs the lifecycle up to a visible screen, passing savedState to both create and
		// postCreate.
		controller.create(savedState).start().postCreate(savedState).resume().visible();
		CamActivity activity = controller.get();
		// Calling the surface callbacks here hands out the texture, which lets the screen start
		// its camera preview; the posted results run in idle. The renderer is given a 480 x 480
		// surface.
		activity.previewController.onSurfaceCreated(null, null);
		activity.previewController.onSurfaceChanged(null, 480, 480);
		idle();
		return activity;
	}

	/** Shoots in the current mode (a video is stopped after a frame); returns the path the viewer got. */
	static String shoot(CamActivity activity) throws InterruptedException {
		activity.shootButton.performClick();
		// Mode 0 is video: only then does the progress animation start on the first press.
		assertEquals(activity.mode == 0, activity.progressAnimator.isStarted());
		glIdle(activity);
		// One frame drawn by hand: in photo mode it saves the pending photo, in video mode it also
		// draws into the recorder.
		activity.previewController.onDrawFrame(null);
		idle();
		if (activity.mode == 0) {
			// While recording, the shoot button shows stop and the viewer has not opened; the
			// second press stops the video.
			assertEquals(R.drawable.stop, drawableId(activity.shootButton));
			assertNull(shadowOf(activity).getNextStartedActivity());
			activity.shootButton.performClick();
			glIdle(activity);
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("path");
	}

	/** Whether the scan result registers path in MediaDb with type, waiting for its thread. */
	static boolean registered(CamActivity activity, String path, int type) throws InterruptedException {
		// A scan result with no URI; the registration it starts runs off the main thread, so the
		// database is polled up to 100 times, 20 ms apart, about 2 seconds in all.
		activity.onScanCompleted(path, null);
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			// Opened read-only and closed each round, so each check sees the rows committed so
			// far.
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("media.db").getPath(),
					null, SQLiteDatabase.OPEN_READONLY)) {
				if (DatabaseUtils.queryNumEntries(db, "media", "path = ? AND type = ?",
						new String[] { path, String.valueOf(type) }) > 0) {
					return true;
				}
			} catch (SQLiteException e) {
				// Not made yet.
			}
		}
		return false;
	}

	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			// trackEvent logs "category: label", so the message is matched exactly in that form.
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	static int drawableId(View view) {
		// The drawable resource id the view's background was made from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void previewStartsAndEnablesControls() {
		CamActivity activity = start(null);
		assertTrue(activity.previewBox.getChildAt(0) instanceof PreviewView);
		// With the tests' cameras, the chosen preview width is 320.
		assertEquals(CamActivity.STATE_READY, activity.state);
		assertEquals(320, activity.camera.getPreviewSize().width);
		assertTrue(activity.shootButton.isEnabled());
	}

	@Test
	public void menuShowsEachEffectAndTapSelectsIt() {
		CamActivity activity = start(null);
		ViewGroup menu = activity.findViewById(R.id.menu);
		// Eight effect thumbnails; the first is selected at start, and the selection moves to the
		// tapped one alone.
		assertEquals(8, menu.getChildCount());
		assertTrue(menu.getChildAt(0).isSelected());
		menu.getChildAt(3).performClick();
		assertEquals(3, activity.effectIndex);
		assertTrue(menu.getChildAt(3).isSelected());
		assertFalse(menu.getChildAt(0).isSelected());
	}

	@Test
	public void switchFlipsBetweenFrontAndBack() {
		CamActivity activity = start(null);
		// With a back and a front camera, the screen starts on index 1, the front.
		assertEquals(1, activity.cameraIndex);
		activity.switchCamButton.performClick();
		// Switching disables shooting until the reopened preview reports back in the idle.
		assertFalse(activity.shootButton.isEnabled());
		idle();
		assertEquals(0, activity.camera.getCameraId());
		assertEquals(CamActivity.STATE_READY, activity.state);
		activity.switchCamButton.performClick();
		idle();
		assertEquals(1, activity.cameraIndex);
		assertEquals(1, activity.camera.getCameraId());
	}

	@Test
	public void oneCameraIsTakenWhateverTheIndexAndSwitchIsIgnored() {
		setCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
		CamActivity activity = start(null);
		// Only camera 0 exists, so the back camera opens whatever index is asked for and the index
		// becomes 0; switching leaves the state READY.
		assertEquals(0, activity.cameraIndex);
		activity.switchCamButton.performClick();
		assertEquals(CamActivity.STATE_READY, activity.state);
	}

	@Test
	public void modeButtonFlipsPhotoAndVideo() {
		CamActivity activity = start(null);
		// Mode 0 pairs the camera_sel mode icon with the record shoot icon; mode 1 pairs
		// camcorder_sel with shoot.
		assertEquals(R.drawable.camera_sel, drawableId(activity.modeButton));
		assertEquals(R.drawable.record, drawableId(activity.shootButton));
		activity.modeButton.performClick();
		assertEquals(1, activity.mode);
		assertEquals(R.drawable.camcorder_sel, drawableId(activity.modeButton));
		assertEquals(R.drawable.shoot, drawableId(activity.shootButton));
		activity.modeButton.performClick();
		assertEquals(0, activity.mode);
	}

	@Test
	public void photoIsSavedAsJpegAndOpensInViewer() throws Exception {
		CamActivity activity = start(null);
		ImageView effect = (ImageView) ((ViewGroup) activity.findViewById(R.id.menu)).getChildAt(3);
		// Effect 3 is chosen and the mode switched to photo (1) before shooting.
		effect.performClick();
		activity.modeButton.performClick();
		String path = shoot(activity);
		assertTrue(path.endsWith(".jpg"));
		// The engine took the tapped effect: the photo has its thumbnail's colour.
		int colour = ((BitmapDrawable) effect.getDrawable()).getBitmap().getPixel(0, 0);
		// The saved photo's first pixel has the colour of the chosen effect's thumbnail at its
		// first pixel.
		assertEquals(colour, BitmapFactory.decodeFile(path).getPixel(0, 0));
		byte[] head = new byte[2];
		new FileInputStream(path).read(head);
		// Every JPEG file begins with the bytes 0xFF 0xD8.
		assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
		// Height 240 matches the preview height that the capture label reports as s:320x240.
		assertEquals(240, BitmapFactory.decodeFile(path).getHeight());
		// The scan result registers the photo as type 1.
		assertTrue(registered(activity, path, 1));
	}

	@Test
	public void videoRecordsUntilShootIsPressedAgain() throws Exception {
		CamActivity activity = start(null);
		String path = shoot(activity);
		assertTrue(path.endsWith(".mp4"));
		// A video registers as type 0.
		assertTrue(registered(activity, path, 0));
	}

	@Test
	public void settingsSurviveRestartAndRecreation() {
		CamActivity activity = start(null);
		((ViewGroup) activity.findViewById(R.id.menu)).getChildAt(2).performClick();
		activity.modeButton.performClick();
		activity.switchCamButton.performClick();
		idle();
		// Effect 2, photo mode and the back camera (index 0) were chosen; a full destroy and a
		// fresh start must bring all three back.
		controller.pause().stop().destroy();
		activity = start(null);
		assertEquals(2, activity.effectIndex);
		assertEquals(1, activity.mode);
		assertEquals(0, activity.cameraIndex);

		activity.modeButton.performClick();
		Bundle saved = new Bundle();
		// After switching back to mode 0, recreating from the saved Bundle keeps mode 0 and effect
		// 2.
		controller.saveInstanceState(saved);
		activity = start(saved);
		assertEquals(0, activity.mode);
		assertEquals(2, activity.effectIndex);
	}

	@Test
	public void firstCameraErrorReopensSecondClosesScreen() {
		CamActivity activity = start(null);
		// The first error reopens the camera and the screen stays ready; the second closes the
		// screen and logs the error with code 100, the value of CAMERA_ERROR_SERVER_DIED.
		activity.camera.onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
		idle();
		assertFalse(activity.isFinishing());
		assertEquals(CamActivity.STATE_READY, activity.state);
		activity.camera.onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(logged("error: camera_100_1_1"));
	}

	@Test
	public void infoButtonShowsInfoDialog() {
		CamActivity activity = start(null);
		activity.infoButton.performClick();
		assertEquals(activity.getString(R.string.info_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Asks again with the cooldown over, and answers with button. */
	static void rate(CamActivity activity, int button) {
		// A last-shown time of 0 puts the cooldown in the past, so the prompt can show again.
		RateGate.getInstance().setLastShown(0);
		RateDialog.show(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void rateAsksEveryTwentiethSessionAndEachChoiceActs() {
		RateGate.getInstance().setLastShown(0);
		ShadowAlertDialog.reset();
		// No StartActivity ran, so the session count is still 0 and the first start asks for a
		// rating; asking again at once is held back by the cooldown.
		CamActivity activity = start(null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.reset();
		RateDialog.show(activity);
		assertNull("none inside the cooldown", ShadowAlertDialog.getLatestAlertDialog());

		// Later keeps rated false; never sets it and starts nothing; now sets it and opens
		// market_url.
		rate(activity, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(activity.storage.isRated());
		rate(activity, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.storage.isRated());
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.storage.setRated(false);
		rate(activity, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.storage.isRated());
		assertEquals(Uri.parse(activity.getString(R.string.market_url)),
				shadowOf(activity).getNextStartedActivity().getData());

		activity.storage.setRated(false);
		// With the count at 1 and the cooldown cleared, a new start asks nothing.
		activity.storage.addSession();
		RateGate.getInstance().setLastShown(0);
		ShadowAlertDialog.reset();
		start(null);
		assertNull("none in session 1", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void captureIsReportedWithItsLabelAndGlError() {
		CamActivity activity = start(null);
		// The GL error set here goes out with the capture report as its own event; the shared
		// status is cleared afterwards.
		GlStatus.get().setError("gl_1282");
		activity.reportCapture(5);
		GlStatus.get().setError(null);
		// The label carries the 320 x 240 preview size as s and the 5 passed in as d.
		assertTrue(logged("media: a:1-c:1-m:0-f:0-v:0-s:320x240-d:5"));
		assertTrue(logged("gl: gl_1282"));
	}
}
