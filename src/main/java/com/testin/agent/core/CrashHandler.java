/*
 * Catches uncaught exceptions and sends crash or exception reports as a JSON array to the
 * /cpi/crash endpoint. If the report cache holds an earlier report, one is sent along with the new
 * one. One lazily created instance keeps the default handler that existed when it was built and
 * passes the first crash on to it after reporting. reportCrash sets crashReported, and
 * submitReport sleeps until that flag turns true.
 */
package com.testin.agent.core;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.TestinLog;
import com.testin.agent.report.CrashReport;
import com.testin.agent.report.ReportCache;
import com.testin.agent.request.RequestBuilder;
import com.testin.agent.util.NetworkUtil;
import com.testin.agent.util.ReportUtil;
import com.testin.agent.util.StackTraceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements
		Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	/**
	 * Captured once in the constructor, so it is whatever default handler existed at that moment.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Once true, uncaughtException kills the process instead of reporting again.
	 */
	boolean crashReported = false;
	boolean reporting = false;
	Context context;

	private CrashHandler(Context context) {
		this.context = context;
		initDefaultHandler();
	}

	public static CrashHandler getInstance(Context context) {
		// The context from the first call is kept; contexts passed in later calls are ignored.
		if (instance == null)
			instance = new CrashHandler(context);
		return instance;
	}

	private void initDefaultHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	// send exception report
	void reportCrash(CrashReport crashReport) {
		RequestBuilder request = new RequestBuilder();
		ReportCache cache = new ReportCache(context);
		RequestBuilder cachedReport = cache.getCached();
		// With no network the new report is stored for a later try, and the cached report read
		// above stays where it is.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			ReportUtil.cacheReport(context, crashReport);
			TestinLog.log("TesetinCrashHandler",
					"Current network is disconnected or disabled");
			crashReported = true;
			return;
		} else {
			// Type 10 builds a submit request and 11 an exception request. Any other number leaves
			// the request with no type or body, and a non-numeric type makes Integer.valueOf
			// throw.
			switch (Integer.valueOf(crashReport.getType())) {
			case 10:
				request.setType("submit");
				request.setBody(ReportUtil.buildSubmitBody(crashReport));
				break;
			case 11:
				request.setType("exception");
				request.setBody(ReportUtil.buildExceptionBody(crashReport));
				break;
			default:
				break;
			}
			JSONArray reportArray = new JSONArray();
			reportArray.put(request.build());

			// The new report is always first in the array, followed by at most one cached report.
			if (cachedReport != null) {
				reportArray.put(cachedReport.build());
			}

			try {
				StackTraceUtil.markStart(null);
				int timeout = 30*1000;
				String resultStr = HttpPoster.post(
						NetworkUtil.buildUrl("/cpi/crash"), reportArray
								.toString(), "submore", timeout);
				// An empty reply is treated as a failure; the report is cached, and the finally
				// block still sets crashReported.
				if (TextUtils.isEmpty(resultStr)) {
					ReportUtil.cacheReport(context, crashReport);
					return;
				}

				JSONObject result = new JSONObject(resultStr);
					int code = result.getInt("en");
					switch (code) {
					// A code of 0 in the "en" field is the only case where updateCache is called
					// for a sent cached report. Any other code caches the new report and calls
					// rollbackCache instead.
					case 0:
						if (cachedReport != null)
							cache.updateCache(-1);
						break;
					default:
						ReportUtil.cacheReport(context, crashReport);
						if (cachedReport != null)
							cache.rollbackCache(-1);
					}

			} catch (Exception e1) {
				// A failure while posting or parsing caches the report and also posts the stack
				// trace under the sdkcatch tag.
				ReportUtil.cacheReport(context, crashReport);
				reportException(e1);
			} finally {
				crashReported = true;
			}
		}
	}

	public static void reportException(Exception e) {
		try {
			JSONObject json = new JSONObject();
			json.put("et", StackTraceUtil.getStackTrace(e));
			String content = json.toString();
			HttpPoster.post(NetworkUtil.buildUrl("/cpi/crash"),
					content, "sdkcatch", 30*1000);
		} catch (Exception e1) {
			TestinLog
					.error("TesetinCrashHandler", "Exception: " + e1.toString());
		}
	}

	public void submitReport(int submitType, String et, String ec) {
		if (context == null) {
			reportException(new Exception("mContext is null"));
			return;
		}
		StackTraceUtil.markStart(null);
		SubmitThread submitThread = new SubmitThread(this, submitType, et, ec);
		submitThread.start();
		// Sleeps in 1 ms steps until crashReported turns true, so the caller stays blocked for the
		// whole report attempt.
		while (!crashReported)
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				reportException(e);
			}
	}

	public void sendException(int submitType, String et, String ec) {
		if (context == null) {
			return;
		}
		// Only the reporting flag controls this path, and nothing in this method changes it.
		if (reporting) {
			TestinLog.error("TesetinCrashHandler", "Exception info is reported");
		} else {
			StackTraceUtil.markStart(null);
			ExceptionThread exceptionThread = new ExceptionThread(this, submitType, et,
					ec);
			exceptionThread.start();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (crashReported) {
			TestinLog.error("TesetinCrashHandler", "Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			submitReport(0, StackTraceUtil.getStackTrace(throwable), "");
			// Runs only after submitReport has returned, so the previous handler receives the same
			// exception after the report has been attempted.
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
