/*
 * Builds a crash report in the background and, depending on the device's send mode, either caches
 * it or passes it to the handler for immediate reporting.
 */
package com.testin.agent.core;

import com.testin.agent.report.CrashReport;
import com.testin.agent.util.ReportUtil;
import com.testin.agent.util.SystemUtil;

class SubmitThread extends Thread {
	final CrashHandler handler;
	private final int type;
	private final String message;
	private final String stack;

	SubmitThread(CrashHandler h, int t, String mes, String st) {
		this.handler = h;
		this.type = t;
		this.message = mes;
		this.stack = st;
	}

	public void run() {
		CrashReport report = ReportUtil.buildReport(
				this.handler.context, type, 10, "", message, stack);
		int submitMode = SystemUtil
				.getSendMode(this.handler.context);
		// Mode 1 caches, mode 0 reports now, and any other value drops the report.
		switch (submitMode) {
		case 1:
			try {
				ReportUtil.cacheReport(this.handler.context, report);
			} catch (Exception e) {
				this.handler.reportException(e);
			} finally {
				// Marked as reported even when caching throws.
				this.handler.crashReported = true;
			}
			break;
			
		case 0:
			this.handler.reportCrash(report);
			break;
		default:
			break;
		}
		super.run();
	}
}
