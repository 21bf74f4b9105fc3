/*
 * Small helpers for thread checks and file paths. Photo and video paths differ only in extension,
 * and both lie in the DCIM folder under the app's external files.
 */
package com.pridatix.camera;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

public class Util {

	static boolean isMainThread() {
		// True only when the caller runs on the main thread's Looper.
		return Looper.myLooper() == Looper.getMainLooper();
	}


	static String newImagePath(Context context) {
		return newMediaPath(context, ".jpg");
	}


	static String newVideoPath(Context context) {
		return newMediaPath(context, ".mp4");
	}


	/** The app's files folder, where the engine keeps its data. */
	static String dataPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}


	/** A new file name, from the current time, in the app's one media folder. */
	private static String newMediaPath(Context context, String extension) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		// Makes the folder if needed before a writer opens a file in it; the result is not
		// checked, since it is also false when the folder already exists.
		dir.mkdirs();
		// The name is the millisecond clock followed by the extension, so names sort by creation
		// time.
		return new File(dir, System.currentTimeMillis() + extension).getAbsolutePath();
	}
}
