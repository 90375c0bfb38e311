/*
 * Stand-in for com.lotuseed.android.Lotuseed (Lotuseed analytics SDK), which cannot be had here.
 * Written from the app's callers; it only logs what the real SDK would send to its service.
 */
package com.lotuseed.android;

import android.content.Context;
import android.util.Log;

public class Lotuseed {

	private static final String TAG = "Lotuseed";

	public static void init(Context context) {
		Log.d(TAG, "init " + context.getPackageName());
	}

	public static void onCrashLog() {
		Log.d(TAG, "crash log on");
	}

	public static void onEvent(String eventId, String label, boolean immediately) {
		Log.d(TAG, "event " + eventId + " " + label);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}
}
