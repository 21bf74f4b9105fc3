/*
 * Callbacks from PreviewController, made on the GL thread.
 */
package com.pridatix.camera;

import android.graphics.SurfaceTexture;

public interface ShotListener {

	void onTextureReady(SurfaceTexture surf);

	void onMediaSaved(String filePath, int elapsed);
}
