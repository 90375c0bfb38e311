/*
 * Builds a crash report on a separate thread and sends it. Only when that send succeeds are
 * previously cached reports flushed as well. The handler's reporting flag is true while this work
 * runs.
 */
package com.testin.agent.core;

import com.testin.agent.base.TestinLog;
import com.testin.agent.report.CrashReport;
import com.testin.agent.util.ReportUtil;

class ExceptionThread extends Thread {
	
	final CrashHandler handler;
	private final int type;
	private final String message;
	private final String stack;
	ExceptionThread(CrashHandler h,int t,String mes,String st){
		this.handler = h;
		this.type = t;
		this.message=mes;
		this.stack = st;
	}
	@Override
	public void run() {
		handler.reporting=true;
		// Unlike SubmitThread, this passes 11, puts message and stack in the earlier slots, and
		// leaves the last slot empty.
		CrashReport report = ReportUtil.buildReport(handler.context, type, 11, message, stack, "");
		if(ReportUtil.sendReport(handler.context, report)){
			try {
				CachedReportSender.sendCached(handler.context);
			} catch (Exception e) {
				TestinLog.error("TesetinCrashHandler", "an error occured, because" + e.toString());
			}
		}
		handler.reporting=false;
		super.run();
	}
	
}
