/*
 * Holds one shared error string that the renderer writes and other code reads; null means no
 * error.
 */
package com.pridatix.camera;

/** The one GL status of the app: the renderer records the last engine or GL error here. */
public class GlStatus {

	private static final GlStatus instance = new GlStatus();
	/**
	 * Volatile because it is set on the GL thread and read on other threads; each new error
	 * replaces the last.
	 */
	private volatile String error;

	static GlStatus get() {
		return instance;
	}


	boolean isOk() {
		return error == null;
	}


	String getError() {
		return error;
	}


	void setError(String error) {
		this.error = error;
	}
}
