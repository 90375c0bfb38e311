/*
 * Starts each background job from the intent Android would deliver, then checks its effects on
 * notifications, started services and activities, preferences and the disk. phone gives a fresh
 * process against StandInServer on a phone with storage and the chosen network. Receivers are
 * looked up in the manifest and called on new instances, the update check starts from the intent
 * saved in the scheduled alarm, and each deep link is first resolved to its activity.
 * startedDownloads drains the application's started-service queue, so each call sees only
 * downloads begun since the previous call. Covered: the update notice, Wi-Fi cache downloads and
 * their ready notice, clearing a full cache, deep links and the desktop shortcut.
 */
package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.BEGIN;
import static com.ellemex.gamecenter.AppTestSupport.install;
import static com.ellemex.gamecenter.AppTestSupport.launch;
import static com.ellemex.gamecenter.AppTestSupport.launcher;
import static com.ellemex.gamecenter.AppTestSupport.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.stub.StandInServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs that run without the user on a screen, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * The test's application; the notification manager's shadow holds every notice the jobs post.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A new process on a phone with room on its SD card, on Wi-Fi or not. */
	private void phone(boolean wifi) {
		// The server is started and the singletons are dropped before the phone's storage and
		// network are set.
		StandInServer.start();
		AppTestSupport.resetApp();
		AppTestSupport.setUpPhone(wifi);
	}

	/** As Android hands a broadcast to a manifest receiver: a new receiver object for each broadcast. */
	private void deliverWifiConnected() throws Exception {
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI));
		// Each manifest receiver for the action is created through its no-argument constructor and
		// called directly with the application.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	private List<Intent> startedDownloads() {
		List<Intent> begun = new ArrayList<>();
		Intent i;
		// Drains the whole started-service queue and keeps only download starts; anything else
		// started meanwhile is dropped.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (BEGIN.equals(i.getAction())) {
				begun.add(i);
			}
		}
		return begun;
	}

	@Test
	public void theAlarmsUpdateCheckNotifiesBadgesAndOpensTheUpdateTab() throws Exception {
		phone(false);
		// Installed at version 10, so the server's newer build of this game counts as an update.
		install("com.ellemex.game.rxcq", 10);
		MainActivity main = launch(launcher(), false);
		// The update check runs from the intent saved in the PendingIntent of the alarm the launch
		// scheduled.
		Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(GetUpdateInfoService.class, alarm).create().startCommand(0, 1);
		AppTestSupport.idleUntil("the update notice", 15000, () -> shadowOf(nm).size() > 0);

		// the stand-in has newer builds of 热血传奇 (10 → 12) and of the game center itself (20 → 21)
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The title names the first game in DataCenter's update list. The badge shows the same
		// count, 2, as the text.
		String first = DataCenter.getInstance().getAppUpdateInfoList().get(0).getName();
		assertEquals(first + "等游戏有新版本了", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您有2款游戏可以更新，点击查看", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("2", ((TextView) main.findViewById(R.id.red_point)).getText().toString());

		// Sending the notice's PendingIntent and idling must open DownloadControlActivity with
		// DownloadListAdapter.type set to 2 and the update count shown.
		n.contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadControlActivity.class.getName(), opened.getComponent().getClassName());
		DownloadControlActivity manager = Robolectric.buildActivity(DownloadControlActivity.class, opened).setup().get();
		assertEquals(2, DownloadListAdapter.type);
		assertTrue(AppTestSupport.texts(manager.getWindow().getDecorView()).contains("可更新(2)"));
	}

	@Test
	public void wifiPreDownloadsIntoTheCacheOnceADayAndTheReadyNoticeInstallsFromIt() throws Exception {
		phone(true);
		launch(launcher(), true);
		deliverWifiConnected();
		List<Intent> begun = new ArrayList<>();
		// addAll returns true only when this pass added a start. The wait therefore ends on a pass
		// that adds one and brings the total to at least 2.
		AppTestSupport.idleUntil("two downloads", 15000, () -> begun.addAll(startedDownloads()) && begun.size() >= 2);
		// One MainService handles every begun intent in turn, and each intent must be marked as a
		// cache download.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
		for (Intent i : begun) {
			assertTrue(i.getBooleanExtra("isCacheDownload", false));
			service.withIntent(i).startCommand(0, 1);
		}
		deliverWifiConnected(); // the same day: nothing more
		File cache = new File(DataSaveComment.cacheDownload);
		// Each pass moves the main looper's clock on by a day. The wait ends once a notice exists
		// and the toUpdateVersion100 flag reads false.
		AppTestSupport.idleUntil("the ready notice", 30000, () -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.DAYS); // it is scheduled for the evening
			return shadowOf(nm).size() > 0 && !DataSaveUtil.boolReader(app, "toUpdateVersion100");
		});
		// The cached files have the server's sizes: 186 KiB is 190464 bytes and 220 KiB is 225280
		// bytes.
		assertEquals(186 * 1024, new File(cache, "101.apk").length());
		assertEquals(220 * 1024, new File(cache, "100.apk").length());
		// The second broadcast began no download, and no install screen opened by itself.
		assertTrue(startedDownloads().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity()); // no install prompt

		// 热血传奇 is the first banner game; the game center's own build gets no notice
		assertEquals(1, shadowOf(nm).size());
		// The notice is looked up by its id, 5 * 10000 + 101 = 50101.
		Notification n = shadowOf(nm).getNotification(5 * 10000 + 101);
		assertEquals("热血传奇已在WiFi下为您下载完成，点击安装", n.extras.getString(Notification.EXTRA_TITLE));
		n.contentIntent.send();
		ShadowLooper.idleMainLooper();
		// Tapping the notice asks Android to view the cached 101.apk.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(cache, "101.apk")), install.getData());
	}

	@Test
	public void aFullCacheFolderIsClearedInsteadOfDownloading() throws Exception {
		phone(true);
		// Only created, not set up, so only the activity's creation step runs.
		Robolectric.buildActivity(MainActivity.class).create();
		File cache = new File(DataSaveComment.cacheDownload);
		cache.mkdirs();
		// setLength makes a 101 MiB file without writing any data.
		try (RandomAccessFile big = new RandomAccessFile(new File(cache, "99.apk"), "rw")) {
			big.setLength(101L * 1024 * 1024);
		}
		Date today = new Date();
		// Date months count from 0, so this stores the previous month's index, which is -1 in
		// January.
		DataSaveUtil.intWriter(app, "lastMonthCacheSizeFull", today.getMonth() - 1); // last cleared a month ago
		deliverWifiConnected();
		// The job deletes the cache folder itself, so the wait is for the folder to vanish.
		AppTestSupport.idleUntil("the cleared folder", 10000, () -> !cache.exists());
		// The day of the month of the clearing is stored, and no download starts in its place.
		assertEquals(today.getDate(), DataSaveUtil.intReader(app, "lastTimeCacheSizeFull"));
		assertTrue(startedDownloads().isEmpty());
	}

	@Test
	public void aDeepLinkFetchesTheGameByPackageAndDownloadsItUnlessInstalled() {
		phone(true);
		install("com.ellemex.game.hlby", 25);
		launch(launcher(), false);
		// Drained so that only starts caused by the links are seen below.
		startedDownloads(); // set aside what the start itself began
		Intent installed = new Intent(Intent.ACTION_VIEW, Uri.parse("gamecenter://game/com.ellemex.game.hlby"));
		ResolveInfo handler = app.getPackageManager().resolveActivity(installed, 0);
		assertEquals(ActivityToUriView.class.getName(), handler.activityInfo.name);
		ActivityToUriView link = Robolectric.buildActivity(ActivityToUriView.class, installed).setup().get();
		// The link activity starts MainActivity and finishes at once.
		assertTrue(link.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
		// Waits for the game fetched by package to enter DataCenter's map. It is installed at
		// version 25, so no download may start.
		AppTestSupport.idleUntil("the linked game", 15000, () -> game("com.ellemex.game.hlby") != null);
		ShadowLooper.idleMainLooper();
		assertTrue(startedDownloads().isEmpty());

		// This package is not installed, so the link must begin a download whose url extra is the
		// fetched game's URL.
		Robolectric.buildActivity(ActivityToUriView.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("gamecenter://game/com.ellemex.game.ddzds"))).setup();
		List<Intent> begun = new ArrayList<>();
		// Ends as soon as any download start arrives.
		AppTestSupport.idleUntil("the download", 15000, () -> begun.addAll(startedDownloads()));
		assertEquals(game("com.ellemex.game.ddzds").getUrl(), begun.get(0).getStringExtra("url"));

		// a game of the home list: its listed object takes the answer and is the one that downloads
		AppObject listed = game("com.ellemex.game.swxy");
		Robolectric.buildActivity(ActivityToUriView.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("gamecenter://game/com.ellemex.game.swxy"))).setup();
		begun.clear();
		AppTestSupport.idleUntil("the listed game's download", 15000, () -> begun.addAll(startedDownloads()));
		// The listed object itself stays in the map, and its status is now 1.
		assertSame(listed, game("com.ellemex.game.swxy"));
		assertEquals(1, listed.getAppStatus());
	}

	/**
	 * A linear search of the app map by package name, giving null when no game has that package.
	 */
	private static AppObject game(String pkg) {
		for (AppObject o : DataCenter.getInstance().getAppObjMap().values()) {
			if (pkg.equals(o.getPackageName())) {
				return o;
			}
		}
		return null;
	}

	private List<Intent> shortcuts() {
		List<Intent> list = new ArrayList<>();
		// Every broadcast sent so far in this test, filtered to shortcut requests.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
				list.add(i);
			}
		}
		return list;
	}

	@Test
	public void theFirstStartAddsTheDesktopShortcutOnce() {
		phone(false);
		// Two creations in one process must send only one shortcut request.
		Robolectric.buildActivity(MainActivity.class).create();
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(1, shortcuts().size());
		Intent shortcut = shortcuts().get(0);
		assertEquals("游戏中心", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut carries the app's name and an intent for MainActivity.
		assertEquals(MainActivity.class.getName(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT))
				.getComponent().getClassName());
	}

	@Test
	public void onMiuiTheFirstStartAddsNoShortcut() throws Exception {
		phone(false);
		// A temporary system root whose build.prop holds a MIUI version property.
		File system = Files.createTempDirectory("system").toFile();
		Files.write(new File(system, "build.prop").toPath(), "ro.miui.ui.version.name=V6\n".getBytes());
		// Environment's root folder is swapped by reflection for the creation only. The finally
		// block restores it so later tests see the real one.
		Field root = Environment.class.getDeclaredField("DIR_ANDROID_ROOT");
		root.setAccessible(true);
		Object before = root.get(null);
		root.set(null, system);
		try {
			Robolectric.buildActivity(MainActivity.class).create();
		} finally {
			root.set(null, before);
		}
		// With that property present, the first start sends no shortcut request.
		assertTrue(shortcuts().isEmpty());
	}
}
