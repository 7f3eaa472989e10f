// Stand-in for the game's native side: a Robolectric shadow of PlatformHelper that logs and records each call.
package com.platformCode;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlatformHelper.class)
public class ShadowPlatformHelper {
	public static final List<String> calls = new ArrayList<>();

	@Implementation
	protected static void payResult(int code, String sku, String message) {
		record("payResult(" + code + ", " + sku + ", " + message + ")");
	}

	@Implementation
	protected static void playVideoEnd(int type, int result) {
		record("playVideoEnd(" + type + ", " + result + ")");
	}

	private static void record(String call) {
		Log.i("Game", call);
		calls.add(call);
	}
}
