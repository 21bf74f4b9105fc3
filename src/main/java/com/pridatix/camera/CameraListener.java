/*
 * Callbacks from CameraController, both delivered on the main thread.
 */
package com.pridatix.camera;

public interface CameraListener {

	void onPreviewStarted(int camIndex);

	void onCameraError(int errorCode);
}
