/*
 * Stand-in for the native effects engine, libPridatix.so (Engine's natives): no renderer is had
 * here. It keeps a fixed list of effects whose thumbnails are solid colours, remembers setArgs
 * and setPreview, and save writes a JPEG of the preview size in the current effect's colour.
 * The GL calls (context, surface, draw, blit) draw nothing.
 */
#include <jni.h>

static const jint colours[] = {
	0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF00ACC1, 0xFF1E88E5, 0xFF8E24AA, 0xFF6D4C41
};
#define EFFECTS ((jint) (sizeof colours / sizeof colours[0]))

static jint effect, value, width = 640, height = 480, rotation;
static jboolean ready, landscape;

#define ENGINE(type, name) JNIEXPORT type JNICALL Java_com_pridatix_camera_Engine_##name

ENGINE(void, create)(JNIEnv *env, jobject self, jobject context, jobject assets, jstring dataDir) {
}

/* Fills bmp with the colour of effect index; false past the last effect. */
ENGINE(jboolean, loadThumb)(JNIEnv *env, jobject self, jint index, jobject bmp) {
	if (index < 0 || index >= EFFECTS) {
		return JNI_FALSE;
	}
	jclass cls = (*env)->GetObjectClass(env, bmp);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "eraseColor", "(I)V"), colours[index]);
	return JNI_TRUE;
}

ENGINE(void, surface)(JNIEnv *env, jobject self, jint dsp, jint surf) {
}

ENGINE(void, pause)(JNIEnv *env, jobject self) {
}

ENGINE(void, resume)(JNIEnv *env, jobject self) {
}

/* The texture the camera frames arrive in. */
ENGINE(jint, context)(JNIEnv *env, jobject self, jstring cameraId) {
	return 1;
}

ENGINE(jint, draw)(JNIEnv *env, jobject self) {
	return 0;
}

ENGINE(void, blit)(JNIEnv *env, jobject self) {
}

/* Writes a JPEG of the preview size in the current effect's colour; 0 on success. */
ENGINE(jint, save)(JNIEnv *env, jobject self, jstring fileName) {
	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jclass formatClass = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
	jclass streamClass = (*env)->FindClass(env, "java/io/FileOutputStream");
	jobject config = (*env)->GetStaticObjectField(env, configClass,
			(*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jobject jpeg = (*env)->GetStaticObjectField(env, formatClass,
			(*env)->GetStaticFieldID(env, formatClass, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
	jobject bmp = (*env)->CallStaticObjectMethod(env, bitmapClass, (*env)->GetStaticMethodID(env, bitmapClass,
			"createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), width, height, config);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmapClass, "eraseColor", "(I)V"),
			colours[effect]);
	jobject out = (*env)->NewObject(env, streamClass,
			(*env)->GetMethodID(env, streamClass, "<init>", "(Ljava/lang/String;)V"), fileName);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	jboolean written = (*env)->CallBooleanMethod(env, bmp, (*env)->GetMethodID(env, bitmapClass, "compress",
			"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, 90, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, streamClass, "close", "()V"));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return written ? 0 : -2;
}

ENGINE(void, setReady)(JNIEnv *env, jobject self, jboolean isReady) {
	ready = isReady;
}

/* The effect, kept in range, and its value. */
ENGINE(void, setArgs)(JNIEnv *env, jobject self, jint newEffect, jint newValue) {
	effect = newEffect >= 0 && newEffect < EFFECTS ? newEffect : 0;
	value = newValue;
}

ENGINE(void, setPreview)(JNIEnv *env, jobject self, jint newWidth, jint newHeight, jint newRotation, jboolean isLandscape) {
	width = newWidth;
	height = newHeight;
	rotation = newRotation;
	landscape = isLandscape;
}
