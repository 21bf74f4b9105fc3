/*
 * GL surface for the preview, set up for GLES 2 and made to draw only when asked.
 */
package com.pridatix.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** The preview's GLES 2 surface; it draws only when asked (requestRender). */
public class PreviewView extends GLSurfaceView {

	public PreviewView(Context context) {
		super(context);
		// Must come before setRenderer, since GLSurfaceView picks the context version when the
		// renderer is set.
		setEGLContextClientVersion(2);
	}


	void setController(PreviewController controller) {
		setRenderer(controller);
		// GLSurfaceView lets the render mode be set only after the renderer.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
