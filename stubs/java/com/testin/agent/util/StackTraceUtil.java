/*
 * Stand-in for com.testin.agent.util.StackTraceUtil (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

	private static long sTime;
	private static String sThread = "";

	public static void markStart(Long time) {
		sTime = time == null ? System.currentTimeMillis() : time;
		sThread = Thread.currentThread().getName();
	}

	public static long getMarkTime() {
		return sTime;
	}

	public static String getMarkThread() {
		return sThread;
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
