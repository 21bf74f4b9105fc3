/*
 * Runs the camera screen: a square live preview drawn through Engine, a horizontal menu of effect
 * thumbnails, and buttons for info, camera switching, album, photo or video mode, and shooting.
 * Two readiness flags gate the UI. buildMenu sets menuReady and onPreviewStarted sets cameraReady,
 * and whichever runs second moves the state to STATE_READY. Camera and texture callbacks are
 * posted onto the main-thread handler before they touch views or the camera. A shot starts in
 * toggleRecording, goes through PreviewController, returns through onMediaSaved and ends in
 * openViewer, which scans the file, reports it and opens ViewActivity. Camera index, effect, value
 * and mode survive through the saved-instance bundle and the "camera" preferences.
 */
package com.pridatix.camera;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.pridatix.cartoon.R;

import java.util.ArrayList;

/**
 * Controls are enabled from the state constants through setState and updateControls; only
 * STATE_READY enables every control.
 */
public class CamActivity extends BaseActivity implements SurfaceTexture.OnFrameAvailableListener,
		MediaScannerConnection.OnScanCompletedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		CameraListener, ShotListener, RateDialog.RateListener {

	/**
	 * Values for state; setState stores one and refreshes the controls. STATE_RECORD also keeps
	 * the shoot button, the value bar and menu taps active.
	 */
	final static int STATE_NONE = 0;
	final static int STATE_READY = 1;
	final static int STATE_ENGINE = 2;
	final static int STATE_READY_PHOTO = 3;
	final static int STATE_RECORD = 4;
	final static int STATE_STOPPING = 5;
	final static int STATE_ALBUM = 6;

	int state = STATE_NONE;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * camera callbacks run on the UI thread.
	 */
	Handler handler = new Handler();
	SharedPreferences prefs;
	PreviewView previewView;
	PreviewController previewController;
	Engine engine;
	CameraController camera;
	/**
	 * Which camera to open; switchCamera swaps 0 and 1.
	 */
	int cameraIndex = 1;
	int effectIndex = 0;
	/**
	 * Effect strength passed to Engine.setArgs together with effectIndex; changed only by user
	 * drags on the seek bar.
	 */
	int value = 0;
	/**
	 * 0 records video and 1 takes a photo; toggleMode flips it.
	 */
	int mode;
	/**
	 * Smaller display side, requested as both preview width and height.
	 */
	int previewSize;
	ViewGroup previewBox;
	SeekBar valueSeekBar;
	View selectedItem;
	Button infoButton;
	Button switchCamButton;
	Button albumButton;
	Button modeButton;
	Button shootButton;
	/**
	 * Both flags must be true before the state can become STATE_READY.
	 */
	boolean menuReady;
	boolean cameraReady;
	/**
	 * Camera errors in this activity instance; the second one finishes the activity.
	 */
	int errorCount;
	int sessionCount;
	/**
	 * Limits the rate dialog to at most once per activity instance.
	 */
	boolean rateRequested;
	ProgressBar videoProgress;
	ObjectAnimator progressAnimator;

	// Side margin of each menu item. fillWidth[0] is set when all items fit on screen;
	// otherwise the margin is chosen so that a partial item shows at the screen edge.
	private static int layoutMargin(int screenWidth, int thumbSize, int n, boolean[] fillWidth) {
		// Each item is counted as thumbSize plus 4 px, and the row as 4 px narrower than the
		// screen.
		int min = 2;
		int thumbWrap = thumbSize + 4;
		int wrapWidth = thumbWrap * n;
		int layoutWidth = screenWidth - 4;
		// Overflow case: the margin grows from 3 until (screenWidth - 2*min) / (thumbSize + 2*min)
		// has a fraction between 0.4 and 0.6. Example: width 1080, size 200, 10 items gives
		// 1074/206 = 5.21 at 3 and first qualifies at 15 with 1050/230 = 4.57, so 15 is returned.
		// If nothing up to thumbSize/2 qualifies, min ends at thumbSize/2 + 1.
		if (layoutWidth <= wrapWidth) {
			fillWidth[0] = false;
			min += 1;
			while (min <= (thumbSize / 2)) {
				float x = (float) (screenWidth - (2 * min)) / (thumbSize + (2 * min));
				x -= (int) x;
				if (x > 0.4f && x < 0.6)
					break;
				min += 1;
			}
			return min;
		} else {
			fillWidth[0] = true;
		}
		// Fit case: a quarter of the spare width per item side, at least 2. Example: width 1080,
		// size 200, 4 items leaves 1076 - 816 = 260, and 260/8/2 = 16.
		int excess = layoutWidth - wrapWidth;
		min = Math.max(((excess / (n * 2)) / 2), 2);
		return min;
	}


	@Override
	public void onTextureReady(final SurfaceTexture surf) {
		// Posted so that startPreview runs on the main thread, whatever thread delivered the
		// texture.
		handler.post(new Runnable() {
			@Override
			public void run() {
				startPreview(surf);
			}
		});
	}


	void startPreview(SurfaceTexture surf) {
		// Clears the previous surface before binding the new texture; each new frame then reaches
		// onFrameAvailable, which requests a render.
		camera.clearSurface();
		surf.setOnFrameAvailableListener(this);
		// The size actually used for drawing is read back from the camera in onPreviewStarted.
		camera.startPreview(surf, previewSize, previewSize, 1);
	}


	@Override
	public void onMediaSaved(final String filePath, final int elapsed) {

		// Posted to the main thread because openViewer changes views and starts an activity.
		handler.post(new Runnable() {
			@Override
			public void run() {
				openViewer(filePath, elapsed);
			}
		});
	}


	void openViewer(String mediaPath, int elapsed) {

		// Stops the recording bar; STATE_ALBUM disables every control while the viewer is on top.
		progressAnimator.cancel();

		setState(STATE_ALBUM);

		// The scan result arrives in onScanCompleted, which registers the file in MediaDb.
		MediaScannerConnection.scanFile(this, new String[] { mediaPath }, null, this);
		reportCapture(elapsed);
		Intent intent = new Intent(this, ViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("path", mediaPath);
		intent.putExtras(extras);
		startActivity(intent);
	}


	void setState(int newState) {
		state = newState;
		updateControls();
	}


	Button bindButton(int id) {
		Button b = findViewById(id);
		b.setOnClickListener(this);
		return b;
	}


	void reopenCamera(int camIndex) {
		// Controls are disabled and the engine is marked not ready before the reopen;
		// onPreviewStarted marks it ready again and can restore STATE_READY.
		setState(STATE_ENGINE);
		engine.setReady(false);
		previewView.requestRender();
		camera.reopen(camIndex);
	}


	void reportCapture(int elapsed) {

		int cameraId = camera.getCameraId();
		CameraController.Size previewSize = camera.getPreviewSize();

		// Example: camera id 1, index 1, mode 0, effect 3, value 0, preview 1280x720 and elapsed
		// 4500 give a:1-c:1-m:0-f:3-v:0-s:1280x720-d:4500.
		String label = String.format("a:%d-c:%d-m:%d-f:%d-v:%d-s:%dx%d-d:%d", cameraId,
				cameraIndex, mode, effectIndex, value, previewSize.width, previewSize.height, elapsed);
		trackEvent("media", label);

		GlStatus glStatus = GlStatus.get();
		// A GL problem is reported as a separate event only when GlStatus is not ok.
		if (glStatus.isOk() == false) {
			trackEvent("gl", glStatus.getError());
		}
	}


	@Override
	public void onPreviewStarted(int camIndex) {

		// Updates engine, controller and views, so it refuses to run off the main thread.
		if (Util.isMainThread() == false) {
			throw new RuntimeException("Wrong thread");
		}

		boolean isLandscape;
		int rotation;

		cameraIndex = camIndex;
		rotation = camera.getPreviewRotation();
		isLandscape = camera.isLandscape();

		CameraController.Size previewSize = camera.getPreviewSize();
		engine.setPreview(previewSize.width, previewSize.height, rotation, isLandscape);
		previewController.setPreviewSize(previewSize.width, previewSize.height);
		// The engine is marked ready only after it and the preview controller have the new size
		// and rotation.
		engine.setReady(true);

		if (cameraReady == false) {
			cameraReady = true;
		}

		// If the menu is not built yet, buildMenu sets STATE_READY when it finishes.
		if (menuReady) {
			setState(STATE_READY);
		}
	}


	@Override
	public void onCameraError(int errorCode) {

		int cameraId = camera.getCameraId();
		Log.e("CamActivity", String.format("Camera error %d", errorCode));

		// The tag uses the count before incrementing: the first error reports 0 and reopens the
		// same camera, the second reports 1 and finishes.
		trackError(String.format("camera_%d_%d_%d",
				errorCode, cameraId, errorCount));
		errorCount++;

		if (errorCount > 1) {
			finish();
		} else {
			restartCamera();
		}
	}


	@Override
	public void onRateChoice(int choice) {
		// 1 marks the app rated and opens the market_url string, 2 only logs, 3 marks it rated
		// without opening anything; other values do nothing.
		switch (choice) {
		case 1:
			storage.setRated(true);
			String marketUrl = getResources().getString(R.string.market_url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
			startActivity(intent);
			trackButton("rate_yes");
			break;
		case 2:
			trackButton("rate_no");
			break;
		case 3:
			storage.setRated(true);
			trackButton("rate_never");
			break;
		}
	}

	/**
	 * Registered in onCreate for the local "callback" action that Engine.callback sends, and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", -1);
			int arg0 = intent.getIntExtra("intArg0", -1);
			int arg1 = intent.getIntExtra("intArg1", -1);
			String str0 = intent.getStringExtra("strArg0");
			String str1 = intent.getStringExtra("strArg1");
		}
	};


	void updateControls() {
		// STATE_RECORD counts as shootable so that the shoot button can stop a video.
		boolean canShoot = (state == STATE_READY) || (state == STATE_RECORD);

		// Mode 1 is photo mode: the mode button shows camcorder_sel and the shoot button shows
		// shoot. Mode 0 shows stop while recording and record otherwise.
		if (mode == 1) {
			shootButton.setEnabled(state == STATE_READY);
			modeButton.setBackgroundResource(R.drawable.camcorder_sel);
			shootButton.setBackgroundResource(R.drawable.shoot);
		} else {
			shootButton.setEnabled(canShoot);
			modeButton.setBackgroundResource(R.drawable.camera_sel);
			if(state == STATE_RECORD)
				shootButton.setBackgroundResource(R.drawable.stop);
			else
				shootButton.setBackgroundResource(R.drawable.record);
		}

		valueSeekBar.setEnabled(canShoot);
		albumButton.setEnabled(state == STATE_READY);
		modeButton.setEnabled(state == STATE_READY);
		shootButton.setEnabled(canShoot);
		switchCamButton.setEnabled(state == STATE_READY);
		infoButton.setEnabled(state == STATE_READY);
	}


	void switchCamera() {
		// With fewer than two cameras the press is ignored; any index other than 0 switches to 0.
		if (camera.getCameraCount() < 2) {
			return;
		}
		reopenCamera(cameraIndex == 0 ? 1 : 0);
	}

	void restartCamera() {
		reopenCamera(cameraIndex);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			InfoDialog.show(this);
			break;
		case R.id.switchcam:
			switchCamera();
			break;
		case R.id.album:
			openAlbum();
			break;
		case R.id.mode:
			toggleMode();
			break;
		case R.id.shoot:
			toggleRecording();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("camera", Context.MODE_PRIVATE);
		// A bundle from a recreated activity takes priority over preferences; a fresh start reads
		// the values that onStop last saved.
		if (savedInstanceState != null) {
			cameraIndex = savedInstanceState.getInt("camIx");
			effectIndex = savedInstanceState.getInt("fx");
			value = savedInstanceState.getInt("value");
			mode = savedInstanceState.getInt("mode");
		} else {
			loadState();
		}
		setContentView(R.layout.activity_cam);
		infoButton = bindButton(R.id.info);
		switchCamButton = bindButton(R.id.switchcam);
		albumButton = bindButton(R.id.album);
		modeButton = bindButton(R.id.mode);
		shootButton = bindButton(R.id.shoot);
		previewBox = findViewById(R.id.preview_box);
		valueSeekBar = findViewById(R.id.value);
		valueSeekBar.setOnSeekBarChangeListener(this);
		valueSeekBar.setProgress(value);
		valueSeekBar.setVisibility(View.GONE); // Hide value seek bar
		videoProgress = findViewById(R.id.video_progress);
		// Moves the bar from 0 to its max linearly over 59800 ms. toggleRecording starts it for
		// video, and stopping, saving or pausing cancels it.
		progressAnimator = ObjectAnimator.ofInt(videoProgress, "progress", 0, videoProgress.getMax());
		progressAnimator.setDuration(59800);
		progressAnimator.setInterpolator(new LinearInterpolator());

		// Engine is shared through its get method; its args are set from the restored effect and
		// value before the menu and camera exist.
		engine = Engine.get(this);
		engine.setArgs(effectIndex, value);
		previewView = new PreviewView(this);
		previewController = new PreviewController(this, previewView, this);
		previewView.setController(previewController);
		previewBox.addView(previewView);
		previewSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

		// Built before the camera is created, so menuReady is already true when
		// CameraController.create runs.
		buildMenu();
		camera = CameraController.create(this, this, cameraIndex);
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("callback"));
		loadResumeAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		previewBox.removeView(previewView);
	}


	@Override
	public void onFrameAvailable(SurfaceTexture arg0) {
		previewView.requestRender();
	}


	@Override
	protected void onPause() {

		// Cancels the recording bar; onResume resets it to 0.
		progressAnimator.cancel();

		// Pause preview
		previewController.pause();
		super.onPause();
		// Detaches the camera surface before pausing the GL view and the engine; onResume resumes
		// engine, view and controller in the reverse order.
		camera.clearSurface();
		previewView.onPause();
		engine.pause();
		// Lets the screen sleep again; onResume sets the flag back.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		// Only user drags change the value, so the setProgress call in onCreate does not resend
		// args.
		if (fromUser) {
			value = progress;
			engine.setArgs(effectIndex, value);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Disables every control until onPreviewStarted or buildMenu sets STATE_READY again.
		setState(STATE_NONE);
		videoProgress.setProgress(0);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		engine.resume();
		previewView.onResume();
		previewController.resume();

		// Asks only when not already asked in this instance, not rated, and the session count is a
		// multiple of 20, including 0. Counts 0, 20 and 40 qualify, 21 does not; otherwise the
		// resume ad is shown.
		if (rateRequested == false && storage.isRated() == false &&
				(sessionCount % 20) == 0) {
			rateRequested = true;
			RateDialog.show(this);
		} else {
			showResumeAd();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same keys as saveState, so onCreate restores from either source the same way.
		outState.putInt("camIx", cameraIndex);
		outState.putInt("fx", effectIndex);
		outState.putInt("value", value);
		outState.putInt("mode", mode);
	}


	@Override
	public void onScanCompleted(final String path, Uri uri) {
		// MediaDb work runs on a new thread rather than in the scanner callback.
		new Thread() {
			@Override
			public void run() {
				int registeredId = MediaDb.register(CamActivity.this, path);
				// Only a positive id gets a type: .jpg marks 1, anything else 0.
				if (registeredId > 0) {
					int type = path.endsWith(".jpg") ? 1 : 0;
					MediaDb.markType(CamActivity.this, registeredId, type);
				}
			}
		}.start();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Read here because onStart precedes onResume, where the rate check uses it.
		sessionCount = storage.getCount();
	}


	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Persists the four settings on every stop; loadState reads them on a fresh create.
		saveState();
	}


	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}


	void openAlbum() {
		// STATE_ALBUM disables the controls while the album is open; onResume resets the state.
		setState(STATE_ALBUM);
		Intent intent = new Intent(this, AlbumActivity.class);
		startActivity(intent);
	}


	void toggleMode() {
		// Flips mode between 0 and 1; the mode button is enabled only in STATE_READY.
		mode ^= 1;
		updateControls();
	}


	void toggleRecording() {
		// Only STATE_READY starts a shot and only STATE_RECORD stops one. Mode 1 takes an image
		// path and enters STATE_READY_PHOTO, which a second press does not stop; mode 0 takes a
		// video path, runs the progress animation and enters STATE_RECORD.
		if (state == STATE_READY) {
			setState(mode == 1 ? STATE_READY_PHOTO : STATE_RECORD);
			String newPath = mode == 1 ? Util.newImagePath(this) : Util.newVideoPath(this);
			previewController.beginShot(mode, newPath);

			if (mode == 0) {
				progressAnimator.start();
			} else {
				// Photo mode fills the bar at once instead of animating it.
				videoProgress.setProgress(videoProgress.getMax());
			}

		} else if (state == STATE_RECORD) {
			progressAnimator.cancel();
			// STATE_STOPPING disables the shoot button until the saved file leads to openViewer.
			setState(STATE_STOPPING);
			previewController.stopShot();
		}
	}


	void buildMenu() {

		final LinearLayout layout = findViewById(R.id.menu);

		// Thumbnail bitmaps use menu_img_dim, while the layout math uses menu_item_dim.
		float imgDimenF = getResources().getDimension(R.dimen.menu_img_dim);
		float itemDimenF = getResources().getDimension(R.dimen.menu_item_dim);
		int requestSz = Math.round(imgDimenF);
		int itemSize = Math.round(itemDimenF);

		final ArrayList<View> thumbs = new ArrayList<View>();
		int ndx = 0;

		// Requests thumbnails at index 0, 1, 2 and so on until loadThumb returns false, so the
		// item count comes from the engine; the failed bitmap is discarded.
		do {
			Bitmap bmp = Bitmap.createBitmap(requestSz, requestSz, Bitmap.Config.ARGB_8888);
			boolean isLoaded = engine.loadThumb(ndx, bmp);
			if (isLoaded == false) {
				break;
			}

			BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
			LayoutInflater inflater = getLayoutInflater();
			View thumb = inflater.inflate(R.layout.menu_item, layout, false);
			ImageView img = thumb.findViewById(R.id.menu_image);
			img.setImageDrawable(d);
			thumbs.add(thumb);
			ndx += 1;

		} while (true);

		int size = thumbs.size();
		// Uses the shorter display side as the row width, the same choice as previewSize.
		int screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		boolean[] fillWidth = new boolean[1];
		int layoutMarginLeftRight = layoutMargin(screenWidth, itemSize, size, fillWidth);

		for (int i = 0; i < size; i++) {
			View thumb = thumbs.get(i);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumb.getLayoutParams();
			params.rightMargin = layoutMarginLeftRight;
			params.leftMargin = layoutMarginLeftRight;
			// Outer edges get no margin when the row fills the screen and a double margin when it
			// scrolls.
			if (i == 0) {
				params.leftMargin = fillWidth[0] ? 0 : (layoutMarginLeftRight * 2);
			} else if (i == size - 1) {
				params.rightMargin = fillWidth[0] ? 0 : (layoutMarginLeftRight * 2);
			}

			thumb.setLayoutParams(params);
			thumb.setOnClickListener(menuClickListener);
			// The tag holds the item index, which menuClickListener reads as the effect.
			thumb.setTag(Integer.valueOf(i));
			if (i == effectIndex) {
				selectedItem = thumb;
			}
			thumb.setSelected(i == effectIndex);
			layout.addView(thumb);
		}

		// Scrolls only when the row overflows and the stored effect index matched one of the
		// items.
		if (selectedItem != null && fillWidth[0] == false) {
			final HorizontalScrollView scroll = findViewById(R.id.menu_scroll);
			ViewTreeObserver viewTreeObserver = scroll.getViewTreeObserver();

			if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
				// Example: item 200, margin 15, effect 6, width 1080. Position 6*230 = 1380 is
				// past 1080-200-15 = 865, so after layout the row scrolls to 1380-540+100+30 =
				// 970.
				int thumbPlusMargins = itemSize + (2 * layoutMarginLeftRight);
				int itemPosition = effectIndex * thumbPlusMargins;
				int maxPos = screenWidth - itemSize - layoutMarginLeftRight;

				if (itemPosition >= maxPos) {
					final int scrollX = itemPosition - (screenWidth / 2) + (itemSize / 2)
							+ (2 * layoutMarginLeftRight);
					viewTreeObserver.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									// Removed on the first call, so the scroll happens once, after
									// the items are measured.
									scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									scroll.scrollTo(scrollX, 0);
								}
							});
				}
			}
		}

		menuReady = true;
		// If the preview already started, this is the second readiness flag, and it enables the
		// controls.
		if (cameraReady) {
			setState(STATE_READY);
		}
	}

	View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Effect taps are accepted while ready or recording and ignored otherwise.
			if (state != STATE_READY && state != STATE_RECORD) {
				return;
			}
			if (selectedItem != null) {
				selectedItem.setSelected(false);
			}
			v.setSelected(true);
			selectedItem = v;
			// The tag set in buildMenu becomes the effect index sent to the engine with the
			// current value.
			effectIndex = ((Integer) v.getTag());
			engine.setArgs(effectIndex, value);
		}
	};


	void loadState() {
		// Current field values act as defaults, so missing keys keep 1, 0, 0 and 0.
		cameraIndex = prefs.getInt("camIx", cameraIndex);
		effectIndex = prefs.getInt("fx", effectIndex);
		value = prefs.getInt("value", value);
		mode = prefs.getInt("mode", mode);
	}


	void saveState() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("camIx", cameraIndex);
		editor.putInt("fx", effectIndex);
		editor.putInt("value", value);
		editor.putInt("mode", mode);
		// apply writes in the background without blocking onStop.
		editor.apply();
	}

}
