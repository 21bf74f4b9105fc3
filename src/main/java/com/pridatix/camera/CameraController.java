/*
 * Drives one camera for a live preview. startPreview stores the target texture and wanted size;
 * open then picks the camera by facing, sets the nearest supported preview size and starts the
 * preview, and the result goes to the CameraListener on the main thread. clearSurface releases the
 * camera, and reopen releases it and opens again on the stored texture with a new index. Errors
 * from the camera and a failed open both reach the listener through onError's post.
 */
package com.pridatix.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.List;

/**
 * The camera, on android.hardware.Camera. Index 0 is the back camera and 1 the front one; when
 * the wanted one is missing, camera 0 opens instead.
 */
public class CameraController implements Camera.ErrorCallback {

	static class Size {
		final int width;
		final int height;

		Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private final Context context;
	private final CameraListener listener;
	/**
	 * Every listener callback is posted here, so the listener always runs on the main thread
	 * whatever thread the camera reports from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int index;
	private int cameraId;
	private Camera camera;
	private SurfaceTexture texture;
	private int wantedWidth;
	private int wantedHeight;
	/**
	 * Stays 0 x 0 until the first successful open.
	 */
	private Size previewSize = new Size(0, 0);

	private CameraController(Context context, CameraListener listener, int index) {
		this.context = context;
		this.listener = listener;
		this.index = index;
	}


	static CameraController create(Context context, CameraListener listener, int index) {
		return new CameraController(context, listener, index);
	}


	/**
	 * Opens the camera and starts its preview on texture at the supported size nearest to
	 * width x height. No flag is defined yet, so flags is not read.
	 */
	void startPreview(SurfaceTexture texture, int width, int height, int flags) {
		this.texture = texture;
		wantedWidth = width;
		wantedHeight = height;
		open();
	}


	/** Stops the preview and releases the camera. */
	void clearSurface() {
		// The null check makes a repeat call, or a call before any open, do nothing.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}


	/** Reopens the preview on the camera of the given index. */
	void reopen(int index) {
		this.index = index;
		clearSurface();
		// With no texture yet, only the index is kept; the next startPreview opens that camera.
		if (texture != null) {
			open();
		}
	}


	int getCameraId() {
		return cameraId;
	}


	int getCameraCount() {
		return Camera.getNumberOfCameras();
	}


	Size getPreviewSize() {
		return previewSize;
	}


	/** The clockwise rotation that makes the camera's frames upright on the display. */
	int getPreviewRotation() {
		Camera.CameraInfo info = cameraInfo();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
		int degrees = wm.getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera is mirrored, so its sensor angle and the display angle add and the
			// sum is turned back; for example orientation 270 with display rotation 0 gives (360 -
			// 270) % 360 = 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// For a back camera with orientation 90 and display rotation 1, (90 - 90 + 360) % 360 = 0;
		// adding 360 keeps the value non-negative before the modulo.
		return (info.orientation - degrees + 360) % 360;
	}


	boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}


	@Override
	public void onError(final int error, Camera failed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCameraError(error);
			}
		});
	}


	private Camera.CameraInfo cameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}


	private void open() {
		int facing = index == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// If no camera has the wanted facing, id 0 stays chosen.
		cameraId = 0;
		// Counting down and overwriting on each match leaves the lowest id with the wanted facing;
		// with cameras [back, front] and index 1 this picks id 1.
		for (int id = Camera.getNumberOfCameras() - 1; id >= 0; id--) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				cameraId = id;
			}
		}
		try {
			camera = Camera.open(cameraId);
			camera.setErrorCallback(this);
			Camera.Parameters params = camera.getParameters();
			Camera.Size best = nearestSize(params.getSupportedPreviewSizes());
			params.setPreviewSize(best.width, best.height);
			camera.setParameters(params);
			previewSize = new Size(best.width, best.height);
			camera.setPreviewTexture(texture);
			camera.startPreview();
		} catch (Exception e) {
			// Any failure, including an empty size list, releases whatever was opened and reports
			// CAMERA_ERROR_UNKNOWN instead; no onPreviewStarted follows.
			clearSurface();
			onError(Camera.CAMERA_ERROR_UNKNOWN, null);
			return;
		}
		// The index comes from the camera actually opened, so with only a back camera a request
		// for index 1 ends as 0 and the listener learns that.
		index = cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPreviewStarted(index);
			}
		});
	}


	private Camera.Size nearestSize(List<Camera.Size> sizes) {
		// Starts from the first size and replaces it only on a strictly smaller distance, so ties
		// keep the earlier entry.
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (distance(size) < distance(best)) {
				best = size;
			}
		}
		return best;
	}


	private int distance(Camera.Size size) {
		// Sum of the width and height gaps: wanting 480 x 480, 640 x 480 scores 160 + 0 = 160 and
		// beats 320 x 240 at 160 + 240 = 400.
		return Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
	}
}
