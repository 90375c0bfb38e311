/*
 * Builds absolute paths for a per-channel cache directory on external storage, each evaluated once
 * when the class initializes from Environment.getExternalStorageDirectory() and
 * Global.g_channel_id. Every path shares the prefix <external storage>/gamecenter<channel
 * id>_cache, so changing g_channel_id after the class loads leaves these strings unchanged. The
 * fields are public static and non-final, so other code may reassign them. For example, with
 * storage at /sdcard and channel id 5, basePath is /sdcard/gamecenter5_cache.
 */
package com.ellemex.gamecenter.datautil;

import android.os.Environment;

import com.ellemex.gamecenter.Global;

/**
 * 文件保存结构配置类
 * 
 */
public abstract class DataSaveComment {
	public static String finishAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/finishappdata.dat";
	public static String downloadingAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/appdata.dat";
	/**
	 * The cache directory itself, without a trailing slash; the .dat paths above and below name
	 * files directly inside it.
	 */
	public static String basePath = Environment.getExternalStorageDirectory()
			+ "/gamecenter" + Global.g_channel_id + "_cache";
	public static String bigImgAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/bigappdata.dat";
	public static String showAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/showappdata.dat";
	/**
	 * A subdirectory named tmp, not a file, so it has no .dat extension.
	 */
	public static String tempPath = Environment.getExternalStorageDirectory()
			+ "/gamecenter" + Global.g_channel_id + "_cache/tmp";
	// qihoo
	public static String bigImgQihooAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/qihoobigappdata.dat";
	public static String showQihooAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/qihooshowappdata.dat";
	// gift
	public static String giftListPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/giftlistdata.dat";
	// lottery
	public static String lotListPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/lotlistdata.dat";
	// install
	public static String installListPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/installlistdata.dat";
	// 缓存下载
	public static String cacheDownload = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id + "_cache/cacheDownload";

	/**
	 * Together with perverAppPath, follows the same pairing as bigappdata and appdata, kept as
	 * separate files in the same directory.
	 */
	public static String perverBigImgAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/perverbigappdata.dat";
	public static String perverAppPath = Environment
			.getExternalStorageDirectory()
			+ "/gamecenter"
			+ Global.g_channel_id
			+ "_cache/perverappdata.dat";
}
