/*
 * Checks installed packages through PackageManager, lists them as JSON, and starts APK installs
 * and app launches. checkPackageNeedInstall compares a wanted version code with the installed one
 * and saves the result in a static flag. isNeedUpdate returns that flag, so it only has meaning
 * after a check has run. APK paths are built from the base directory or the cache download
 * directory in DataSaveComment.
 */
package com.ellemex.packageutil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;

import exception.logcatch.LogTools;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class PackageUtil {

	/**
	 * Shared by all callers and set by the most recent checkPackageNeedInstall call; a call that
	 * throws leaves it as it was.
	 */
	private static boolean m_need_update;  
	
	public static boolean checkPackageNeedInstall(Context ctx, String packageNameTemp, int versionCode) {
		// Starts true, so a missing package or a failed lookup reports that an install is needed.
		// For example, wanted 5 against installed 3 gives true, and wanted 3 against installed 3
		// gives false.
		boolean rtCode = true;
		PackageManager packageManager = ctx.getPackageManager();
		try {
			List<PackageInfo> pakageinfos = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (Iterator iterator = pakageinfos.iterator(); iterator.hasNext();) {
				PackageInfo pi = (PackageInfo) iterator.next();
				String packageName = pi.packageName;
				int packageVersionCode = pi.versionCode;
				if (packageNameTemp.equals(packageName)) {
					if (versionCode > packageVersionCode) {
						rtCode = true;
						m_need_update = true;
					} else {
						rtCode = false; // 版本不大于不用更新
						m_need_update = false;
					}
					return rtCode;
				}
			}
			// No installed package matched, so this is a fresh install and not an update.
			m_need_update = false;
		} catch (Exception e) {
			Log.d("main", "Exception in checkPackageNeedInstall");
			e.printStackTrace();
		}
		return rtCode;
	}

	@SuppressWarnings("unchecked")
	public static JSONArray getPackagesString(Context ctx) {
		PackageManager packageManager = ctx.getPackageManager();
		List<PackageInfo> pakageinfos = packageManager.getInstalledPackages(0);
		JSONArray jsonarray = new JSONArray();
		for (PackageInfo pi : pakageinfos) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("packageName", pi.packageName);
				// The version code is stored as text, so 12 becomes "12".
				jsonObject.put("versionCode", pi.versionCode + "");
				jsonarray.add(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonarray;
	}

	public static void packageInstall(Context ctx, String apkName, boolean fromCache) {
		try {
			String path = DataSaveComment.basePath + "/" + apkName;
			if (fromCache) {
				// For the same file name, fromCache switches the folder from the base directory to
				// the cache download directory.
				path = DataSaveComment.cacheDownload + "/" + apkName;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
			ctx.startActivity(intent);
		} catch (Exception e) {
			TipCenter.getInstance(null).showToast("文件不存在");
		}
	}

	// 启动已安装的应用
	public static void packageStart(Context ctx, String packageName) {
		if (checkPackage(ctx, packageName)) {
			PackageManager packageManager = ctx.getPackageManager();
			Intent localIntent = packageManager.getLaunchIntentForPackage(packageName);
			// checkPackage only confirms the package is installed, and a package without a
			// launcher activity still gives null here.
			if (localIntent != null) {
				ctx.getApplicationContext().startActivity(localIntent);
			}
		}
	}

	public static boolean checkPackage(Context ctx, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		boolean rtCode = false;
		try {
			// Only whether NameNotFoundException is thrown matters here; the returned info is
			// discarded.
			ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			LogTools.Logv("main", "true");
			rtCode = true;
		} catch (PackageManager.NameNotFoundException e) {
			LogTools.Logv("main", "false");
			rtCode = false;
		}
		return rtCode;
	}
	
	public static boolean isNeedUpdate(){
		return m_need_update;
	}
	public static boolean isGameDownload(String packageName){
		// Takes a package name and looks for name.apk in the cache download directory only.
		File file = new File(DataSaveComment.cacheDownload + "/" + packageName + ".apk");
		if(file.exists()){
			return true;
		}else{
			return false;
		}
	}
}
