/*
 * Stand-in for com.testin.agent.base.TestinLog (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.base;

import android.util.Log;

public class TestinLog {

	private static boolean sDebug = false;

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void log(String msg) {
		log("TestinAgent", msg);
	}

	public static void log(String tag, String msg) {
		if (sDebug) {
			Log.d(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
