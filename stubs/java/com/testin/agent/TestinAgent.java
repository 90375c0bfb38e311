/*
 * Stand-in for com.testin.agent.TestinAgent (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (MainActivity, com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent;

import android.content.Context;

import com.testin.agent.base.TestinLog;
import com.testin.agent.core.AgentCore;

public class TestinAgent {

	private static boolean sStarted = false;

	public static void init(Context context) {
		if (sStarted) {
			return;
		}
		sStarted = true;
		AgentCore.start(context);
	}

	public static void setLocalDebug(boolean debug) {
		TestinLog.setDebug(debug);
	}
}
