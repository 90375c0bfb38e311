/*
 * Stand-in for com.testin.agent.util.ReportUtil (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.TestinGVariables;
import com.testin.agent.base.TestinLog;
import com.testin.agent.core.HttpPoster;
import com.testin.agent.report.CrashReport;
import com.testin.agent.report.ReportCache;
import com.testin.agent.request.RequestBuilder;

public class ReportUtil {

	public static CrashReport buildReport(Context context, int submitType, int type, String message, String stack,
			String extra) {
		return new CrashReport(String.valueOf(type), submitType, message, stack, extra,
				StackTraceUtil.getMarkThread(), StackTraceUtil.getMarkTime());
	}

	public static JSONObject buildSubmitBody(CrashReport report) {
		JSONObject body = buildBody(report);
		try {
			body.put("stack", report.getStack());
			body.put("message", report.getMessage());
			body.put("extra", report.getExtra());
		} catch (JSONException e) {
		}
		return body;
	}

	public static JSONObject buildExceptionBody(CrashReport report) {
		JSONObject body = buildBody(report);
		try {
			body.put("stack", report.getMessage());
			body.put("message", report.getStack());
			body.put("extra", report.getExtra());
		} catch (JSONException e) {
		}
		return body;
	}

	public static void cacheReport(Context context, CrashReport report) {
		new ReportCache(context).addReport(buildRequest(report).build());
		TestinLog.log("TesetinReportUtil", "report cached");
	}

	public static boolean sendReport(Context context, CrashReport report) {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			cacheReport(context, report);
			return false;
		}
		JSONArray reports = new JSONArray();
		reports.put(buildRequest(report).build());
		String result = HttpPoster.post(NetworkUtil.buildUrl("/cpi/crash"), reports.toString(), "exception",
				30 * 1000);
		try {
			if (!TextUtils.isEmpty(result) && new JSONObject(result).getInt("en") == 0) {
				return true;
			}
		} catch (JSONException e) {
		}
		cacheReport(context, report);
		return false;
	}

	private static RequestBuilder buildRequest(CrashReport report) {
		RequestBuilder request = new RequestBuilder();
		if ("11".equals(report.getType())) {
			request.setType("exception");
			request.setBody(buildExceptionBody(report));
		} else {
			request.setType("submit");
			request.setBody(buildSubmitBody(report));
		}
		return request;
	}

	private static JSONObject buildBody(CrashReport report) {
		TestinGVariables v = TestinGVariables.getInstance();
		JSONObject body = new JSONObject();
		try {
			body.put("type", report.getType());
			body.put("submitType", report.getSubmitType());
			body.put("thread", report.getThread());
			body.put("time", report.getTime());
			body.put("packageName", v.packageName);
			body.put("versionName", v.versionName);
			body.put("versionCode", v.versionCode);
			body.put("model", v.model);
			body.put("osVersion", v.osVersion);
			body.put("startTime", v.startTime);
		} catch (JSONException e) {
		}
		return body;
	}
}
