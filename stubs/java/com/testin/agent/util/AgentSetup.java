/*
 * Stand-in for com.testin.agent.util.AgentSetup (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.util;

import android.content.Context;
import android.os.Build;

import com.testin.agent.base.TestinGVariables;

public class AgentSetup {

	public static void setup(Context context) {
		TestinGVariables v = TestinGVariables.getInstance();
		v.model = Build.MANUFACTURER + " " + Build.MODEL;
		v.osVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}
}
