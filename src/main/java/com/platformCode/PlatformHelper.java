package com.platformCode;

import android.app.Activity;

// The bridge between the Java platform code and the game's native side (C++ behind JNI).
public class PlatformHelper {
	static Activity sActivity;

	public static void setActivity(Activity activity) {
		sActivity = activity;
	}

	public static native void payResult(int code, String sku, String message);

	public static native void playVideoEnd(int type, int result);
}
