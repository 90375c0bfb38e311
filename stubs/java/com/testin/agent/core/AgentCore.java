/*
 * Stand-in for com.testin.agent.core.AgentCore (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.testin.agent.base.TestinGVariables;
import com.testin.agent.util.NetworkUtil;
import com.testin.agent.util.SystemUtil;

public class AgentCore {

	final Context context;

	private AgentCore(Context context) {
		this.context = context;
	}

	public static void start(Context context) {
		new InitThread(new AgentCore(context.getApplicationContext())).start();
	}

	boolean checkPrerequisites() {
		PackageManager pm = context.getPackageManager();
		String pkg = context.getPackageName();
		return pm.checkPermission("android.permission.INTERNET", pkg) == PackageManager.PERMISSION_GRANTED
				&& pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", pkg) == PackageManager.PERMISSION_GRANTED;
	}

	void initConfig(Context context) {
		TestinGVariables v = TestinGVariables.getInstance();
		v.packageName = context.getPackageName();
		v.versionName = SystemUtil.getAppVersionName(context);
		v.versionCode = SystemUtil.getAppVersionCode(context);
	}

	void initReport(Context context) {
		TestinGVariables.getInstance().startTime = System.currentTimeMillis();
	}

	void startCache(Context context) throws Exception {
		if (NetworkUtil.isNetworkAvailable(context)) {
			CachedReportSender.sendCached(context);
		}
	}
}
