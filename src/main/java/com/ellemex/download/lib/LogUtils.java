/*
 * Static debug-logging helpers: a private flag that starts false and is never set here gates every
 * overload, so each call does nothing. The String and int overloads log through LogTools with tag
 * "DownLoad"; the Object overloads print to System.err or System.out.
 */
package com.ellemex.download.lib;

import exception.logcatch.LogTools;

public class LogUtils {
	private static boolean is_log_show = false;
	
	/**
	 * Java picks the most specific overload, so String arguments reach log(String), not this one.
	 */
	public static void log(Object message) {
		if(is_log_show) {
			System.err.println("message object" + message);
		}
	}
	
	public static void log(String message) {
		if(is_log_show) {
			LogTools.Logd("DownLoad", message);
		}
	}
	
	public static void log(int message) {
		if(is_log_show) {
			LogTools.Logd("DownLoad", "message int" + String.valueOf(message));
		}
	}
	
	public static void info(Object message) {
		if(is_log_show) {
			System.out.println("meeeage object" + message);
		}
	}
	
	public static void info(String message) {
		if(is_log_show) {
			LogTools.Logi("DownLoad", message);
		}
	}
	
	public static void info(int message) {
		if(is_log_show) {
			LogTools.Logi("DownLoad", "message int" + String.valueOf(message));
		}
	}
}
