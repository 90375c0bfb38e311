/*
 * Holds app-wide mutable settings as static fields, plus small static helpers for network state,
 * APK file names, bitmap sampling, the clipboard and a running-service check.
 */
package com.ellemex.gamecenter;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

public class Global {
	public static String g_channel_id = "5";
	public static String g_base_url = "http://gamehall-server.example/gamehall/";
	public static String g_device_id = "";
	public static int g_version = 20;
	public static boolean g_is_debug = false;
	public static String g_package_name = "com.ellemex.gamecenter";
	public static int g_screen_width = 480;
	public static int g_screen_height = 800;
	public static int g_win_w = 480;
	public static float g_density = 1f;
	public static String updateVersionId = "";
	public static boolean g_update_check = false;
	public static boolean g_is_datacenter_init = false;
	public static int g_get_app_update_info_noti_id = 1;
	/**
	 * Current point total; LotteryRecordActivity shows it when its intent has no "point" extra.
	 */
	public static int curPoint = 0;

	public static boolean isWiFiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network gives false rather than an exception.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getFileName(String name) {
		// Download files are named by appending .apk to the task's base name.
		return name + ".apk";
	}

	public static int calcuteInSampleSize(BitmapFactory.Options options, int reqWidth) {
		int inSampleSize = 1;
		if (reqWidth > 0) {
			// Doubles the factor while the halved width still meets reqWidth, giving the largest
			// power of two that keeps the width at least reqWidth. Example: outWidth 1000 and
			// reqWidth 200 gives 4, because 1000/8 = 125 is too small. A reqWidth of 0 or less
			// gives 1.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static void placeTextOnClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static boolean isJPushServiceRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service and matches the cn.jpush.android class-name prefix.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().startsWith("cn.jpush.android")) {
				return true;
			}
		}
		return false;
	}
}
