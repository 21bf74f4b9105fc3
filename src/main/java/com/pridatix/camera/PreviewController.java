/*
 * Renderer for the preview surface, run on the GL thread. onSurfaceCreated makes the camera
 * texture and hands it out; onDrawFrame latches the newest camera image, has the engine draw and
 * show it, then saves it when a photo is pending, or also draws it into the video encoder.
 * beginShot, stopShot and pause are called from other threads and pass their work to the GL thread
 * through volatile fields or queueEvent. Results reach ShotListener from the GL thread.
 */
package com.pridatix.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

/**
 * The preview's renderer: each camera frame is drawn through the engine with the current effect.
 * A photo shot saves the next frame; a video shot also draws the frames into a MediaRecorder.
 */
public class PreviewController implements GLSurfaceView.Renderer {

	private final Engine engine;
	private final PreviewView view;
	private final ShotListener listener;
	/**
	 * Target of the camera image; replaced whenever the GL surface is created again.
	 */
	private SurfaceTexture texture;
	/**
	 * Captured in onSurfaceCreated, so the recorder's EGL surface can be made and made current
	 * with the same display and context.
	 */
	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private volatile boolean paused;
	/**
	 * Set by beginShot on another thread and taken by the next onDrawFrame, hence volatile.
	 */
	private volatile String photoPath;
	private String videoPath;
	private long shotStart;
	private int videoWidth;
	private int videoHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Non-null exactly while a recording runs, and touched only on the GL thread; onDrawFrame
	 * checks it to draw into the encoder.
	 */
	private MediaRecorder recorder;
	private EGLSurface recorderSurface;

	public PreviewController(Context context, PreviewView view, ShotListener listener) {
		this.engine = Engine.get(context);
		this.view = view;
		this.listener = listener;
	}


	@Override
	public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
		// These are the display and context that GLSurfaceView made current on this thread.
		eglDisplay = EGL14.eglGetCurrentDisplay();
		eglContext = EGL14.eglGetCurrentContext();
		// A new surface can come with a new GL context, so the old texture is released before a
		// new one is made.
		if (texture != null) {
			texture.release();
		}
		// SurfaceTexture takes a GL texture name, so engine.context returns the texture the engine
		// samples the camera image from.
		texture = new SurfaceTexture(engine.context(""));
		// Called on the GL thread; the listener is expected to start the camera preview on this
		// texture.
		listener.onTextureReady(texture);
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Kept so drawToRecorder can restore the screen viewport after switching to the video
		// size.
		viewWidth = width;
		viewHeight = height;
		GLES20.glViewport(0, 0, width, height);
		engine.surface(width, height);
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		if (paused || texture == null) {
			return;
		}
		// Pulls the latest camera frame into the texture; without it the engine would draw the
		// previous image again.
		texture.updateTexImage();
		int result = engine.draw();
		if (result != 0) {
			// A failed draw is recorded but drawing goes on; only the last error is kept.
			GlStatus.get().setError("engine_" + result);
		}
		engine.blit();
		int glError = GLES20.glGetError();
		if (glError != GLES20.GL_NO_ERROR) {
			GlStatus.get().setError("gl_" + glError);
		}
		// Read once into a local and cleared before saving, so one photo request is served by
		// exactly one frame, the one just drawn.
		String path = photoPath;
		if (path != null) {
			photoPath = null;
			result = engine.save(path);
			if (result != 0) {
				GlStatus.get().setError("save_" + result);
			}
			// The shot is reported even when saving failed; the failure shows only in GlStatus.
			listener.onMediaSaved(path, elapsed());
		}
		if (recorder != null) {
			drawToRecorder();
		}
	}


	/** type 1 saves the next frame as a photo at path; type 0 records a video to path. */
	void beginShot(int type, final String path) {
		// Set for both types, so elapsed measures from the press.
		shotStart = SystemClock.elapsedRealtime();
		if (type == 1) {
			photoPath = path;
			// The view draws only on request, so a render is asked for to get the frame that will
			// be saved.
			view.requestRender();
			return;
		}
		// The recorder and its EGL surface need this thread's EGL context, so setup runs on the GL
		// thread.
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				startRecorder(path);
			}
		});
	}


	/** Ends the video shot and reports it. */
	void stopShot() {
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				// Read before stopRecorder, on the GL thread that set it.
				String path = videoPath;
				// No report when no recording was running, for example after pause already stopped
				// it.
				if (stopRecorder()) {
					listener.onMediaSaved(path, elapsed());
				}
			}
		});
	}


	/** Ends a recording in progress, without reporting it, and stops drawing. */
	void pause() {
		// The flag stops drawing at once, while the recorder is stopped later on the GL thread;
		// that recording is not reported.
		paused = true;
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				stopRecorder();
			}
		});
	}


	void resume() {
		paused = false;
	}


	/** The camera's preview size, which a video takes. */
	void setPreviewSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}


	private int elapsed() {
		// Milliseconds since the last beginShot.
		return (int) (SystemClock.elapsedRealtime() - shotStart);
	}


	private void startRecorder(String path) {
		videoPath = path;
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: sources, then output format, then output file and
			// encoders, then size and rates, then prepare; getSurface is valid only after prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(path);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// The video takes the size given to setPreviewSize; both values stay 0 if it was never
			// called, and setup then ends in the catch.
			recorder.setVideoSize(videoWidth, videoHeight);
			recorder.setVideoFrameRate(30);
			// 30 frames a second at 4,000,000 bits a second.
			recorder.setVideoEncodingBitRate(4000000);
			recorder.prepare();
			// 8-bit RGB, GLES 2 capable and marked recordable, so a window surface on the
			// encoder's input Surface accepts frames.
			int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
					EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
			recorderSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], recorder.getSurface(),
					new int[] { EGL14.EGL_NONE }, 0);
			recorder.start();
		} catch (Exception e) {
			GlStatus.get().setError("record_start");
			// A failed start still releases the recorder and reports the path, so the caller's
			// shot ends either way.
			stopRecorder();
			listener.onMediaSaved(path, elapsed());
		}
	}


	private void drawToRecorder() {
		// The current surfaces are saved so the screen surface can be made current again
		// afterwards; otherwise the next frame would go to the encoder.
		EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		EGL14.eglMakeCurrent(eglDisplay, recorderSurface, recorderSurface, eglContext);
		GLES20.glViewport(0, 0, videoWidth, videoHeight);
		engine.blit();
		// Swapping the recorder surface hands the drawn frame to the encoder.
		EGL14.eglSwapBuffers(eglDisplay, recorderSurface);
		EGL14.eglMakeCurrent(eglDisplay, draw, read, eglContext);
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
	}


	/** Stops and releases the recorder; false when none was recording. */
	private boolean stopRecorder() {
		if (recorder == null) {
			return false;
		}
		try {
			// stop throws a RuntimeException when nothing valid was recorded; that is only
			// recorded, and release below still runs.
			recorder.stop();
		} catch (RuntimeException e) {
			GlStatus.get().setError("record_stop");
		}
		recorder.release();
		recorder = null;
		if (recorderSurface != null) {
			EGL14.eglDestroySurface(eglDisplay, recorderSurface);
			recorderSurface = null;
		}
		return true;
	}
}
