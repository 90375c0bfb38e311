/*
 * Stand-in for com.testin.agent.report.ReportCache (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

import com.testin.agent.base.TestinLog;
import com.testin.agent.request.RequestBuilder;

public class ReportCache {

	private static final String KEY_REPORTS = "reports";
	private static final Object LOCK = new Object();
	private static int sHandedOut = 0;

	private final SharedPreferences prefs;

	public ReportCache(Context context) {
		prefs = context.getSharedPreferences("testin_report_cache", Context.MODE_PRIVATE);
	}

	public void addReport(JSONObject request) {
		synchronized (LOCK) {
			JSONArray reports = read();
			reports.put(request);
			prefs.edit().putString(KEY_REPORTS, reports.toString()).commit();
		}
	}

	public RequestBuilder getCached() {
		synchronized (LOCK) {
			JSONObject first = read().optJSONObject(0);
			if (first == null) {
				return null;
			}
			sHandedOut = 1;
			RequestBuilder request = new RequestBuilder();
			request.setType(first.optString("type"));
			request.setBody(first.optJSONObject("body"));
			return request;
		}
	}

	public JSONArray getAllCached() {
		synchronized (LOCK) {
			JSONArray reports = read();
			sHandedOut = reports.length();
			return reports;
		}
	}

	public void updateCache(int count) {
		synchronized (LOCK) {
			JSONArray reports = read();
			int drop = count < 0 ? sHandedOut : Math.min(count, sHandedOut);
			JSONArray left = new JSONArray();
			for (int i = drop; i < reports.length(); i++) {
				left.put(reports.opt(i));
			}
			prefs.edit().putString(KEY_REPORTS, left.toString()).commit();
			sHandedOut = 0;
		}
	}

	public void rollbackCache(int count) {
		synchronized (LOCK) {
			sHandedOut = 0;
			TestinLog.log("TestinReportCache", "cached reports kept: " + read().length());
		}
	}

	private JSONArray read() {
		try {
			return new JSONArray(prefs.getString(KEY_REPORTS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
