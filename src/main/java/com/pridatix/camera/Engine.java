/*
 * Bridges Java to the native Pridatix library through one lazily created instance per process. The
 * first get creates it with the application context, its assets and the app data path, and its
 * native methods load thumbnails, draw, save and configure the preview. callback turns its
 * arguments into a local "callback" broadcast, which CamActivity's receiver listens for.
 */
package com.pridatix.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

public class Engine {
	private static Engine instance;
	private Context appContext;

	native void create(Context context, Object assets, String datadir);
	native boolean loadThumb(int index, Bitmap bmp);
	native void surface(int dsp, int surf);
	native void pause();
	native void resume();
	native int context(String cameraId);
	native int draw();
	native void blit();
	native int save(String fileName);
	native void setReady(boolean ready);
	native void setArgs(int effect, int value);
	native void setPreview(int width, int height, int rotation, boolean isLandscape);

	static {
		// Loaded when the class initializes, before any native method can be called.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("Pridatix");
	}


	private Engine() {
	}


	public static Engine get(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new Engine();
			// Keeps the application context rather than the caller, and callback later broadcasts
			// through it.
			instance.appContext = appContext;
			instance.create(appContext, appContext.getAssets(), Util.dataPath(appContext));
		}
		return instance;
	}

	/** Relays the arguments as a local "callback" broadcast. */
	public void callback(int type, int arg0, int arg1, String str0, String str1) {
		Intent intent = new Intent("callback");
		intent.putExtra("type", type);
		intent.putExtra("intArg0", arg0);
		intent.putExtra("intArg1", arg1);
		intent.putExtra("strArg0", str0);
		intent.putExtra("strArg1", str1);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
}
