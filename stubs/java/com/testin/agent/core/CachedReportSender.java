/*
 * Stand-in for com.testin.agent.core.CachedReportSender (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.core;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.report.ReportCache;
import com.testin.agent.util.NetworkUtil;

public class CachedReportSender {

	public static void sendCached(Context context) throws Exception {
		ReportCache cache = new ReportCache(context);
		JSONArray reports = cache.getAllCached();
		if (reports.length() == 0) {
			return;
		}
		String result = HttpPoster.post(NetworkUtil.buildUrl("/cpi/crash"), reports.toString(), "cached", 30 * 1000);
		if (!TextUtils.isEmpty(result) && new JSONObject(result).optInt("en", -1) == 0) {
			cache.updateCache(-1);
		} else {
			cache.rollbackCache(-1);
		}
	}
}
