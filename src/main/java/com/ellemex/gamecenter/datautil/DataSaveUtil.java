/*
 * Persists the game center's local data in three forms: app, gift and lottery lists serialized to
 * cache files, simple flags and counters in the default shared preferences, and file and storage
 * helpers. Each list file holds an int count followed by that many objects; the asynchronous
 * writers spawn a thread that calls the matching synchronized Fun method, and the readers read
 * back that same layout. The readers merge what they load into a caller-owned map and list, so one
 * object per key is shared across the lists that use that map. Reading app lists can end in
 * checkStatus, which recomputes each app's status from install state and the files on disk.
 */
package com.ellemex.gamecenter.datautil;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.GiftObject;
import com.ellemex.gamecenter.net.LotteryObject;
import com.ellemex.packageutil.PackageUtil;

import exception.logcatch.LogTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * 数据保存的类，用于获取保存信息
 */

public class DataSaveUtil {
	/**
	 * Preference key names for use with the bool, int and String reader and writer methods below.
	 */
	public static final String SAVED_KEY_CACHE_VERSION = "SAVED_KEY_CACHE_VERSION";
	public static final String SAVED_KEY_IS_GUIDE_CHANGE = "SAVED_KEY_IS_GUIDE_CHANGE";
	public static final String SAVED_KEY_READ_UPDATE_INFO = "SAVED_KEY_READ_UPDATE_INFO";
	public static final String SAVED_KEY_GUIDE_FIRST = "SAVED_KEY_GUIDE_FIRST";
	public static final String SAVED_KEY_LOAD_FIRST = "SAVED_KEY_LOAD_FIRST";
	public static final String SAVED_KEY_UPDATE = "SAVED_KEY_UPDATE";
	public static final String SAVED_KEY_UPDATE_VERSION = "SAVED_KEY_UPDATE_VERSION";
	public static final String SAVED_KEY_DEVICE_ID = "SAVED_KEY_DEVICE_ID";
	public static final String SAVED_KEY_ASSETS_TO_READ = "SAVED_KEY_ASSETS_TO_READ";
	public static final String SAVED_KEY_UNADD_SHORTCUT = "SAVED_KEY_UNADD_SHORTCUT_0";
	public static final String SAVED_KEY_LOTTERY_TIMES = "SAVED_KEY_LOTTERY_TIMES";

	/**
	 * Lines are joined with no separator, so an asset holding "a\nb" yields "ab". Any failure,
	 * including one partway through, returns "" rather than the partial text.
	 */
	public static String getFromAssets(Context ctx, String fileName) {
		String result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(ctx
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";

			while ((line = bufReader.readLine()) != null)
				result += line;
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	public static boolean isEnoughForDownload(
			long len) {
		// Measures the free space of the external storage root, not of any particular download
		// folder.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		stat.getBlockCount();
		int availableBlocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize(); // 块大小
		// The int count is widened to long by the long block size, so for example 1000 blocks ×
		// 4096 bytes gives 4,096,000 bytes, and len up to exactly that amount passes.
		long abSize = availableBlocks * blockSize;
		if (abSize >= len) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Children are removed depth-first, and the walk stops at the first child that cannot be
	 * deleted, leaving the rest in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory or file is first renamed to its path with the current milliseconds
		// appended, and that renamed path is the one deleted; the return value is the result of
		// that final delete.
		File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
		dir.renameTo(to);
		return to.delete();
	}

	public static String getFileName(String url) {
		String filename = url.substring(url.lastIndexOf('/') + 1,
				url.lastIndexOf('.') > url.lastIndexOf('/') ? url.lastIndexOf('.') : url.length());
		if (filename == null || "".equals(filename.trim())) {// 如果获取不到文件名称
			// A URL ending in '/' leaves an empty name, so a random UUID with ".tmp" is used
			// instead.
			filename = UUID.randomUUID() + ".tmp";// 默认取一个文件名
		}
		return filename;
	}

	/**
	 * 写入appobj列表
	 * 
	 * @param saveDir
	 * @param list
	 */
	public static void appListWriter(final File saveDir,
			final ArrayList<AppObject> list) {
		try {
			// The write runs on a new thread, so this returns before the file is written and the
			// caller must not assume the file is current yet.
			new Thread(new Runnable() {
				@Override
				public void run() {
					appListWriterFun(saveDir, list);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares the class lock with the other two synchronized writers, so list writes never
	 * interleave with each other; writes to the same file from two threads still replace one
	 * another.
	 */
	public static synchronized void appListWriterFun(File saveDir,
			ArrayList<AppObject> list) {
		try {
			ObjectOutputStream dos = new ObjectOutputStream(
					new FileOutputStream(saveDir));
			LogTools
					.Logd("main", "finish=" + list.size() + ","
							+ saveDir.getAbsolutePath());
			// The leading count is what the readers use to know how many objects to read back.
			dos.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				AppObject appObject = list.get(i);
				Bitmap bitmap = appObject.getBigImg();
				// The big image is kept out of the stream and put back after each object is
				// written, so the in-memory object is left as it was.
				appObject.setBigImg(null);
				// 状态1保存时写成状态2
				if (appObject.getAppStatus() == 1) {
					// An app in status 1 is stored as status 2 and restored to 1 immediately
					// after, so reloaded apps never start in status 1 while the live object keeps
					// it.
					appObject.setAppStatus(2);
					dos.writeObject(appObject);
					appObject.setAppStatus(1);
				} else {
					dos.writeObject(appObject);
				}
				appObject.setBigImg(bitmap);
			}
			dos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入礼包列表
	 * 
	 * @param saveDir
	 * @param list
	 */
	public static void giftListWriter(final File saveDir,
			final ArrayList<GiftObject> list) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					giftListWriterFun(saveDir, list);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入抽奖列表
	 * 
	 * @param saveDir
	 * @param list
	 */
	public static void lotListWriter(final File saveDir,
			final ArrayList<LotteryObject> list) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					lotListWriterFun(saveDir, list);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void giftListWriterFun(File saveDir,
			ArrayList<GiftObject> list) {
		try {
			ObjectOutputStream dos = new ObjectOutputStream(
					new FileOutputStream(saveDir));
			LogTools
					.Logd("main", "finish=" + list.size() + ","
							+ saveDir.getAbsolutePath());
			dos.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				GiftObject giftObj = list.get(i);
				AppObject appObject = giftObj.getGameObj();
				// Same status 1 to 2 substitution as the app writer, applied to the game object
				// inside each gift before the gift is written.
				if (appObject.getAppStatus() == 1) {
					appObject.setAppStatus(2);
					dos.writeObject(giftObj);
					appObject.setAppStatus(1);
				} else {
					dos.writeObject(giftObj);
				}
			}
			dos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void lotListWriterFun(File saveDir,
			ArrayList<LotteryObject> list) {
		try {
			ObjectOutputStream dos = new ObjectOutputStream(
					new FileOutputStream(saveDir));
			LogTools
					.Logd("main", "finish=" + list.size() + ","
							+ saveDir.getAbsolutePath());
			dos.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				LotteryObject lotObj = list.get(i);
				dos.writeObject(lotObj);
			}
			dos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读入游戏列表并设置状态
	 */
	public static void appListReader(Map<String, AppObject> appObjMap,
			ArrayList<AppObject> appList, File saveDir, int status) {
		// Every entry in appList gets the given status and hidden detail, including entries the
		// list already held before this call.
		appListReader(appObjMap, appList, saveDir);
		for (int i = 0; i < appList.size(); i++) {
			appList.get(i).setAppStatus(status);
			appList.get(i).setIsShowDetail(false);
		}
	}

	/**
	 * 根据安装情况和本地文件更新列表中应用的状态
	 */
	public static void checkStatus(Context ctx, ArrayList<AppObject> appList) {
		// A null list is ignored; otherwise each app's status is rebuilt from whether the package
		// needs installing, PackageUtil.isNeedUpdate(), and whether its .apk in basePath and its
		// .position file in tempPath exist.
		if (appList != null) {
			for (int i = 0; i < appList.size(); i++) {
				AppObject appObject = appList.get(i);
				File tempFile = new File(DataSaveComment.tempPath + "/"
						+ appObject.getId() + ".position");
				File apkFile = new File(DataSaveComment.basePath + "/"
						+ appObject.getId() + ".apk");
				if (!PackageUtil.checkPackageNeedInstall(ctx, appObject
						.getPackageName(), appObject.getVersion())) {//应用不需要安装
					// Status 5 is used whenever the package check says no install is needed,
					// regardless of any local files.
					appObject.setAppStatus(5);
				} else {
					if (PackageUtil.isNeedUpdate()) {
						if (appObject.getPackageName().equals(
								"com.orangepixel.gunslugs2")) {
						}
						// In the update case, an existing apk with no .position file gives 3;
						// every other combination gives 4.
						if (apkFile.exists() && !tempFile.exists()) {
							appObject.setAppStatus(3);
						} else {
							appObject.setAppStatus(4);
						}
					} else {
						// Without an update: no apk gives 0, an apk with no .position file gives
						// 3, and when both exist a current status of 1 is kept and anything else
						// becomes 2.
						if (!apkFile.exists()) {
							appObject.setAppStatus(0);
						} else if (!tempFile.exists()) {
							appObject.setAppStatus(3);
						} else if (appObject.getAppStatus() != 1) {
							appObject.setAppStatus(2);
						} else {
							appObject.setAppStatus(1);
						}
					}
				}
			}
		}
	}

	/**
	 * 打开缓存目录中的列表文件，只读入本应用写入的类
	 */
	private static ObjectInputStream cacheReader(File saveDir) throws IOException {
		// resolveClass is called for each class descriptor in the stream, so any descriptor not
		// named AppObject, GiftObject or LotteryObject makes the read throw, and the calling
		// reader stops at that point.
		return new ObjectInputStream(new FileInputStream(saveDir)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!desc.getName().equals(AppObject.class.getName()) && !desc.getName().equals(GiftObject.class.getName())
						&& !desc.getName().equals(LotteryObject.class.getName())) {
					throw new InvalidClassException(desc.getName(), "not a saved list class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * 读入礼包列表
	 */
	static public void giftListReader(Map<String, GiftObject> giftObjMap,
			ArrayList<GiftObject> giftList, File saveDir) {
		try {
			ObjectInputStream dos = cacheReader(
					saveDir);
			// Reads the count written first by giftListWriterFun, then exactly that many objects.
			int num = dos.readInt();
			for (int i = 0; i < num; i++) {
				GiftObject giftObject = (GiftObject) dos.readObject();
				// Gifts are keyed by id; an id already in the map adds the existing instance to
				// the list and the freshly read copy is dropped.
				String key = giftObject.getId() + "";
				if (giftObjMap.containsKey(key)) {
					giftList.add(giftObjMap.get(key));
				} else {
					giftObjMap.put(key, giftObject);
					giftList.add(giftObject);
				}
			}
			dos.close();
		} catch (Exception e) {
			// Failures are only printed, so a missing or damaged file leaves the list with
			// whatever was added before the error.
			e.printStackTrace();
		}
	}

	/**
	 * 读入抽奖列表
	 */
	static public void lotListReader(Map<String, LotteryObject> lotObjMap,
			ArrayList<LotteryObject> lotList, File saveDir) {
		try {
			ObjectInputStream dos = cacheReader(
					saveDir);
			int num = dos.readInt();
			for (int i = 0; i < num; i++) {
				LotteryObject lotObject = (LotteryObject) dos.readObject();
				// Lottery entries are keyed by their lottery time, so two entries with the same
				// time collapse to the first one in the map.
				String key = lotObject.getLotteryTime() + "";
				if (lotObjMap.containsKey(key)) {
					lotList.add(lotObjMap.get(key));
				} else {
					lotObjMap.put(key, lotObject);
					lotList.add(lotObject);
				}
			}
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读入游戏列表
	 */
	static public void appListReader(Map<String, AppObject> appObjMap,
			ArrayList<AppObject> appList, File saveDir) {
		try {
			ObjectInputStream dos = cacheReader(
					saveDir);
			int num = dos.readInt();
			for (int i = 0; i < num; i++) {
				AppObject appObject = (AppObject) dos.readObject();
				// Apps are keyed by URL; detail is hidden on the read copy, but an instance
				// already in the map is added as it is.
				String key = appObject.getUrl();
				appObject.setIsShowDetail(false);
				if (appObjMap.containsKey(key)) {
					appList.add(appObjMap.get(key));
				} else {
					appObjMap.put(key, appObject);
					appList.add(appObject);
				}
			}
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读入游戏列表并检查状态
	 */
	static public void appListReader(Context ctx,
			Map<String, AppObject> appObjMap, ArrayList<AppObject> appList,
			File saveDir) {
		try {
			ObjectInputStream dos = cacheReader(
					saveDir);
			int num = dos.readInt();
			for (int i = 0; i < num; i++) {
				AppObject appObject = (AppObject) dos.readObject();
				String key = appObject.getUrl();
				appObject.setIsShowDetail(false);
				if (appObjMap.containsKey(key)) {
					LogTools.Logd("main", "status = "
							+ appObjMap.get(key).getAppStatus());
					// Unlike the other readers, this skips adding an app that the list already
					// contains, so reading into a filled list does not duplicate it.
					if (!appList.contains(appObjMap.get(key))) {
						appList.add(appObjMap.get(key));
					}
				} else {
					appObjMap.put(key, appObject);
					appList.add(appObject);
				}
			}
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even if reading failed, so whatever the list holds always gets refreshed statuses.
		checkStatus(ctx, appList);
	}

	/**
	 * 读取bool
	 */
	static public boolean boolReader(Context ctx, String key) {
		// A missing key or any error gives true, so flags read as set until written false.
		boolean result = true;
		try {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			result = preferences.getBoolean(key, true);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 写入bool
	 */
	static public void boolWriter(Context ctx, String key, boolean value) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously and blocks the calling thread until the preference is
		// stored.
		editor.commit();
	}

	/**
	 * 读取int
	 */
	static public int intReader(Context ctx, String key) {
		// A missing key or any error gives 0.
		int result = 0;
		try {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			result = preferences.getInt(key, 0);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 写入int
	 */
	static public void intWriter(Context ctx, String key, int value) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 读取String
	 */
	static public String StringReader(Context ctx, String key) {
		// A missing key or any error gives an empty string.
		String result = "";
		try {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			result = preferences.getString(key, "");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 写入String
	 */
	static public void StringWriter(Context ctx, String key, String value) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 获取目录文件大小
	 * 
	 * @param dir
	 * @return
	 */
	public static long getFileSize(File dir) {
		long dirSize = 0;
		// Directories are summed recursively over every nested file; a plain file returns its own
		// length.
		if (dir.isDirectory()) {
			File[] childFile = dir.listFiles();
			int fileNum = childFile.length;
			for (int i = 0; i < fileNum; i++) {
				if (childFile[i].isDirectory())
					dirSize += getFileSize(childFile[i]); // 递归调用继续统计
				else
					dirSize += childFile[i].length();
			}
		} else {
			dirSize = dir.length();
		}
		return dirSize;
	}
}
