/*
 * Stand-in for com.testin.agent.base.TestinGVariables (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.base;

import android.content.Context;

public class TestinGVariables {

	private static final TestinGVariables instance = new TestinGVariables();

	public Context context;
	public String packageName;
	public String versionName;
	public int versionCode;
	public String model;
	public String osVersion;
	public long startTime;

	public static TestinGVariables getInstance() {
		return instance;
	}
}
