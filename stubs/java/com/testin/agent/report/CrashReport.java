/*
 * Stand-in for com.testin.agent.report.CrashReport (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.report;

public class CrashReport {

	private final String type;
	private final int submitType;
	private final String message;
	private final String stack;
	private final String extra;
	private final String thread;
	private final long time;

	public CrashReport(String type, int submitType, String message, String stack, String extra, String thread,
			long time) {
		this.type = type;
		this.submitType = submitType;
		this.message = message;
		this.stack = stack;
		this.extra = extra;
		this.thread = thread;
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public int getSubmitType() {
		return submitType;
	}

	public String getMessage() {
		return message;
	}

	public String getStack() {
		return stack;
	}

	public String getExtra() {
		return extra;
	}

	public String getThread() {
		return thread;
	}

	public long getTime() {
		return time;
	}
}
