/*
 * Drives the game centre in Robolectric through whole download journeys: a tap on a game's row or
 * detail button starts a download, and the test checks list rows, the detail button, the
 * notification, the badge, the saved APK against the server's bytes, the install intent and the
 * records StandInServer keeps. While waiting, the test pumps the looper and relays each service
 * intent the app sent into one MainService. The helpers share the fields app, main, service and
 * screens. Every test calls start first, because it sets app and main, which the other helpers
 * read.
 */
package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.installer;
import static com.ellemex.gamecenter.AppTestSupport.layout;
import static com.ellemex.gamecenter.AppTestSupport.listen;
import static com.ellemex.gamecenter.AppTestSupport.setUpPhone;
import static com.ellemex.gamecenter.AppTestSupport.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithString;
import com.ellemex.packageutil.PackageAddReceiver;
import com.ellemex.stub.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloading, installing and opening games from the home list, the detail page and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
	private Application app;
	private MainActivity main;
	/**
	 * Built from the first intent serve finds and reused for every later one, so each start
	 * command reaches the same service instance; null until then.
	 */
	private ServiceController<MainService> service;
	/**
	 * Controllers of the activities built by open, keyed by the activity, so back can finish the
	 * lifecycle of the one it closed.
	 */
	private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** A phone on Wi-Fi with room on its SD card and the given packages ("name:version"), then the app's start. */
	private void start(String... installed) throws Exception {
		// Set before anything else, since install, serve, notice and open all go through this
		// application.
		app = RuntimeEnvironment.getApplication();
		setUpPhone(true);
		for (String p : installed) {
			// Each argument is split at its colon, so "a.b:12" installs package a.b at version 12;
			// an argument without a colon throws ArrayIndexOutOfBoundsException.
			install(p.split(":")[0], Integer.parseInt(p.split(":")[1]));
		}
		main = startApp(false);
		// At least ten loaded games are needed before row and game can find the tests' games; idle
		// also relays service intents while it waits.
		idle("the home list", () -> DataCenter.getInstance().getAppObjList().size() >= 10);
	}

	/** What Android does when the app installs a package: the package with a launcher activity. */
	private void install(String pkg, int version) throws Exception {
		AppTestSupport.install(pkg, version);
		// The launcher activity is the package name plus ".Main", which is the component the
		// launch assertions compare against.
		ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		// A MAIN intent filter with the LAUNCHER category lets the package manager resolve a
		// launch intent for the package, so the app can start the game.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	/** Starts MainService for each intent the app sent it, as Android would. */
	private void serve() {
		Intent i;
		// getNextStartedService removes each intent it returns, so every queued start is handled
		// once and in the order it was sent.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(MainService.class, i).create();
			}
			// Flags 0 and start id 1 are passed for every intent; the id is not counted up.
			service.withIntent(i).startCommand(0, 1);
		}
	}

	private void idle(String what, BooleanSupplier condition) {
		// Waits up to 30000 ms and relays service intents before each check, so downloads can
		// progress while a test waits on them.
		AppTestSupport.idleUntil(what, 30000, () -> {
			serve();
			return condition.getAsBoolean();
		});
	}

	/**
	 * Depth-first search for the view with id app_name whose text equals name; it returns the
	 * first match in child order, or null. Any view with that id is cast to TextView.
	 */
	private static View find(View v, String name) {
		if (v.getId() == R.id.app_name && ((TextView) v).getText().toString().equals(name)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The list row of a game on a screen. */
	private static View row(Activity a, String name) {
		// The search starts at the name label and climbs to the direct child of the AdapterView,
		// which is the row; if the name is not laid out, find returns null and this line throws
		// NullPointerException.
		View v = find(layout(a, 4800), name);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static AppObject game(String name) {
		// Linear scan over all loaded games, returning the first with an equal name, or null.
		for (AppObject o : DataCenter.getInstance().getAppObjMap().values()) {
			if (o.getName().equals(name)) {
				return o;
			}
		}
		return null;
	}

	private static File apk(AppObject g) {
		// The finished download is expected at basePath/<game id>.apk.
		return new File(DataSaveComment.basePath, g.getId() + ".apk");
	}

	private static byte[] serverBytes(AppObject g) throws Exception {
		// Reads the game's file straight from the server URL, to compare with what the app saved.
		try (InputStream in = new URL(Global.g_base_url + g.getUrl()).openStream()) {
			return in.readAllBytes();
		}
	}

	private String badge() {
		TextView red = main.findViewById(R.id.red_point);
		// A hidden badge counts as "0", so the tests' Integer.parseInt always gets a number.
		return red.getVisibility() == View.VISIBLE ? red.getText().toString() : "0";
	}

	private String notice(AppObject g) {
		// The notification's id is the game's id parsed as an int. Its custom content view is
		// inflated to read its text line, and the lookup throws if no such notification is posted.
		View v = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(g.getId()))
				.contentView.apply(app, null);
		return text(v, R.id.content_view_text1);
	}

	/** Starts the screen the app last asked for, as Android would. */
	private <T extends Activity> T open(Class<T> screen) {
		Intent i;
		// Every queued activity start is consumed, and starts of other classes are dropped. The
		// first matching intent is built and set up.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
				ActivityController<T> c = Robolectric.buildActivity(screen, i).setup();
				screens.put(c.get(), c);
				return c.get();
			}
		}
		throw new AssertionError("no " + screen.getSimpleName() + " started");
	}

	/** The screen's back button, and Android ending the finished screen. */
	private void back(Activity screen) {
		screen.findViewById(R.id.back_btn).performClick();
		// The back button must finish the activity; only then does the test drive the lifecycle
		// down itself.
		assertTrue(screen.isFinishing());
		// Throws NullPointerException for an activity that was not opened through open.
		screens.get(screen).pause().stop().destroy();
	}

	@Test
	public void aDownloadShowsItsProgressThenAsksAndroidToInstallIt() throws Exception {
		start();
		AppObject game = game("三国志·群雄");
		row(main, "三国志·群雄").findViewById(R.id.cell).performClick();
		// peekNextStartedActivity leaves the queued start in place for open to take.
		idle("the detail page", () -> shadowOf(app).peekNextStartedActivity() != null);
		AppDetailActivity detail = open(AppDetailActivity.class);
		int badge = Integer.parseInt(badge());
		// The current count of download records, so the wait further down can look for one more.
		long downloads = records(game, "downloadState", 1);

		row(main, "三国志·群雄").findViewById(R.id.download_btn).performClick();
		List<String> seen = new ArrayList<>();
		// A one-element array, because a lambda cannot assign a local variable.
		double[] last = { 0 };
		idle("the end of the download", () -> {
			// A sample is taken only while the status is 1 and the percent has risen since the
			// last one, so each sample shows a new step. Status 3 ends the wait.
			if (game.getAppStatus() == 1 && game.getPercent() > last[0]) {
				last[0] = game.getPercent();
				// Each sample joins four values with "|": the row's percent, the detail button,
				// the notification line and the badge.
				seen.add(text(row(main, "三国志·群雄"), R.id.percent_text) + "|" + text(detail.getWindow().getDecorView(),
						R.id.download_btn) + "|" + notice(game) + "|" + badge());
			}
			return game.getAppStatus() == 3;
		});
		// The row, the detail button and the notification must each show a percent from 1% to 99%
		// at least once. The badge must stay one above its starting value; for example, a start of
		// 2 means every sample ends in "|3".
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("[1-9]\\d?%\\|.*")));
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches(".*\\|下载中[1-9]\\d?%\\|.*")));
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches(".*\\|三国志·群雄已下载  [1-9]\\d?%\\|.*")));
		assertTrue(seen.toString(), seen.stream().allMatch(s -> s.endsWith("|" + (badge + 1))));

		assertArrayEquals(serverBytes(game), Files.readAllBytes(apk(game).toPath()));
		// The intent from installer() must carry the saved APK's file URI and the Android
		// package-archive MIME type.
		Intent install = installer();
		assertEquals(Uri.fromFile(apk(game)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("安装", text(row(main, "三国志·群雄"), R.id.download_btn));
		assertEquals("三国志·群雄下载完成，点击安装", notice(game));
		idle("the download's record", () -> records(game, "downloadState", 1) > downloads);

		// 下载 once more, as a web page's or the shake's offer sends it: Android is asked to install the file
		MessageWithString again = new MessageWithString();
		again.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
		again.setString(game.getUrl());
		MessageCenter.getInstance().sendMessage(again);
		// No idling happens before this assertion, so the install request must already exist when
		// sendMessage returns, and the status must still be 3.
		assertEquals(Uri.fromFile(apk(game)), installer().getData());
		assertEquals(3, game.getAppStatus());
	}

	@Test
	public void aDownloadBegunOnTheDetailPageIsCountedListedAndPausedThere() throws Exception {
		start();
		AppObject game = game("神武西游");
		// The badge before the download, for comparison once progress shows.
		int badge = Integer.parseInt(badge());
		row(main, "神武西游").findViewById(R.id.cell).performClick();
		idle("the detail page", () -> shadowOf(app).peekNextStartedActivity() != null);
		TextView button = open(AppDetailActivity.class).findViewById(R.id.download_btn);
		button.performClick();
		// Waits until the detail button reads 下载中 followed by a percent from 1 to 99.
		idle("some progress", () -> button.getText().toString().matches("下载中[1-9]\\d?%"));
		assertEquals(String.valueOf(badge + 1), badge());
		main.findViewById(R.id.download_controller_button).performClick();
		DownloadControlActivity manager = open(DownloadControlActivity.class);
		assertEquals("下载中(1)", text(layout(manager, 4800), R.id.left_btn));
		assertEquals("暂停", text(row(manager, "神武西游"), R.id.app_open_button));

		// A second tap on the same detail button pauses the download. The button text changes at
		// once, but status 2 is only reached after waiting.
		button.performClick();
		assertEquals("继续", button.getText().toString());
		idle("the pause", () -> game.getAppStatus() == 2);
	}

	@Test
	public void aPausedDownloadGoesOnFromWhereItStoppedAndEndsWithTheSameBytes() throws Exception {
		start();
		AppObject game = game("神武西游");
		View button = row(main, "神武西游").findViewById(R.id.download_btn);
		button.performClick();
		// The tap happens only once the percent is strictly between 0 and 1. performClick returns
		// true when a listener ran, which ends the wait, so the button is tapped only once.
		idle("some progress, then a tap on 暂停", () -> game.getPercent() > 0 && game.getPercent() < 1 && button.performClick());
		idle("the pause", () -> game.getAppStatus() == 2);
		double paused = game.getPercent();
		View row = row(main, "神武西游");
		assertEquals("继续", text(row, R.id.download_btn));
		assertEquals("已暂停", text(row, R.id.download_state));
		// The pause must leave <id>.position under tempPath.
		assertTrue(new File(DataSaveComment.tempPath, game.getId() + ".position").exists());

		// 继续 at once, while the paused task may still be winding down
		row.findViewById(R.id.download_btn).performClick();
		List<Double> after = new ArrayList<>();
		// add always returns true, so every check records the percent before testing for status 3.
		idle("the end of the download", () -> after.add(game.getPercent()) && game.getAppStatus() == 3);
		// No sample may be below the paused percent; a resume that started again from zero would
		// fail here.
		assertTrue(after.toString(), after.stream().allMatch(p -> p >= paused));
		assertArrayEquals(serverBytes(game), Files.readAllBytes(apk(game).toPath()));
	}

	@Test
	public void whenAndroidReportsTheGameInstalledItSaysOpenDropsTheApkOpensAndEarnsPoints() throws Exception {
		start();
		AppObject game = game("快乐跑酷");
		row(main, "快乐跑酷").findViewById(R.id.cell).performClick();
		idle("the detail page", () -> shadowOf(app).peekNextStartedActivity() != null);
		AppDetailActivity detail = open(AppDetailActivity.class);
		row(main, "快乐跑酷").findViewById(R.id.download_btn).performClick();
		idle("the end of the download", () -> game.getAppStatus() == 3);
		// The install records so far; this count also decides below whether points are due.
		long installs = records(game, "installState", 1);
		int points = StandInServer.start().getPoints(Global.g_device_id);

		install(game.getPackageName(), game.getVersion());
		// Robolectric registers manifest receivers without their <data> scheme: deliver as Android does
		new PackageAddReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game.getPackageName())));
		// Status 5 is the state the test waits for after the package-added broadcast.
		idle("the install", () -> game.getAppStatus() == 5);
		assertEquals("打开", text(row(main, "快乐跑酷"), R.id.download_btn));
		assertEquals("打开", text(layout(detail, 4800), R.id.download_btn));
		assertFalse(apk(game).exists());
		idle("the install's record", () -> records(game, "installState", 1) > installs);
		// Five points are expected only if no install record existed before: with installs at 0
		// the total must be points + 5, and with installs at 1 or more it must stay at points.
		assertEquals(points + (installs > 0 ? 0 : 5), StandInServer.start().getPoints(Global.g_device_id));

		// The result is not used; this call comes before the tap on 打开, so the next started
		// activity that is checked is the game's launch.
		installer();
		row(main, "快乐跑酷").findViewById(R.id.download_btn).performClick();
		idle("the game's start", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(new ComponentName(game.getPackageName(), game.getPackageName() + ".Main"),
				shadowOf(app).getNextStartedActivity().getComponent());

		// a second game installed: the saved list of installed games holds each game once
		AppObject other = game("热血传奇");
		install(other.getPackageName(), other.getVersion());
		new PackageAddReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + other.getPackageName())));
		idle("the second install", () -> other.getAppStatus() == 5);
		// Two distinct games have been installed in this test, so the list must hold exactly two
		// entries.
		assertEquals(2, DataCenter.getInstance().getInstallList().size());
	}

	/** The stand-in's records of this phone's downloads or installs of a game. */
	private static long records(AppObject game, String state, int value) {
		// Counts the records whose gameId and mobileId match and whose named int field equals
		// value: downloads use downloadState 1, failures use downloadState -1 and installs use
		// installState 1.
		return StandInServer.start().getGameRecords().stream().filter(r -> r.getString("gameId").equals(game.getId())
				&& r.getString("mobileId").equals(Global.g_device_id) && r.getIntValue(state) == value).count();
	}

	@Test
	public void aGameInstalledAtTheSameOrANewerVersionOpensAndAnOlderOneOffersAnUpdate() throws Exception {
		// Three packages are installed at the given versions before the app starts. Each row's
		// button then depends on how that version compares with the game's listed version.
		start("com.ellemex.game.rxcq:12", "com.ellemex.game.lycq:9", "com.ellemex.game.sgzqx:14");
		assertEquals("打开", text(row(main, "热血传奇"), R.id.download_btn));
		assertEquals("打开", text(row(main, "蓝月传奇"), R.id.download_btn));
		assertEquals("更新", text(row(main, "三国志·群雄"), R.id.download_btn));
		row(main, "蓝月传奇").findViewById(R.id.download_btn).performClick();
		idle("the game's start", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(new ComponentName("com.ellemex.game.lycq", "com.ellemex.game.lycq.Main"),
				shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void theDownloadManagerListsPausesResumesInstallsAndDeletes() throws Exception {
		start("com.ellemex.game.sgzqx:14");
		AppObject game = game("蓝月传奇");
		row(main, "蓝月传奇").findViewById(R.id.download_btn).performClick();
		main.findViewById(R.id.download_controller_button).performClick();
		DownloadControlActivity manager = open(DownloadControlActivity.class);
		View root = layout(manager, 4800);
		assertEquals("下载中(1)", text(root, R.id.left_btn));
		assertEquals("已下载(0)", text(root, R.id.middle_btn));
		assertEquals("可更新(2)", text(root, R.id.right_btn));
		// Collects every MSG_GC_CTRL_DOWNLAD_STOPED message sent from here on; the wait below ends
		// at the first one.
		List<String> stops = listen("MSG_GC_CTRL_DOWNLAD_STOPED");
		View button = row(manager, "蓝月传奇").findViewById(R.id.app_open_button);
		assertEquals("暂停", text(row(manager, "蓝月传奇"), R.id.app_open_button));
		// The same single-tap trick as above: the pause is tapped once the percent is strictly
		// between 0 and 1.
		idle("some progress, then a tap on 暂停", () -> game.getPercent() > 0 && game.getPercent() < 1 && button.performClick());
		idle("the download's stop", () -> !stops.isEmpty());
		assertEquals("继续", text(row(manager, "蓝月传奇"), R.id.app_open_button));
		row(manager, "蓝月传奇").findViewById(R.id.app_open_button).performClick();
		idle("the end of the download", () -> game.getAppStatus() == 3);

		// The manager is laid out again so that its tab counts reflect the finished download.
		root = layout(manager, 4800);
		assertEquals("下载中(0)", text(root, R.id.left_btn));
		assertEquals("已下载(1)", text(root, R.id.middle_btn));

		back(manager);
		// The manager is reopened through the personal centre's download entry, and the finished
		// download must still be listed there.
		main.findViewById(R.id.main_per).performClick();
		open(PersonalCenterActivity.class).findViewById(R.id.download).performClick();
		manager = open(DownloadControlActivity.class);
		row(manager, "蓝月传奇").findViewById(R.id.app_open_button).performClick();
		idle("the install", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(apk(game)), installer().getData());

		// A long press asks before deleting; the dialog's right button confirms.
		row(manager, "蓝月传奇").performLongClick();
		idle("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_btn_right).performClick();
		// An empty finish list means the delete has gone through; the APK must be gone as well.
		idle("the delete", () -> DataCenter.getInstance().getAppFinishList().isEmpty());
		assertEquals("已下载(0)", text(layout(manager, 4800), R.id.middle_btn));
		assertFalse(apk(game).exists());

		manager.findViewById(R.id.right_btn).performClick();
		assertEquals("更新", text(row(manager, "三国志·群雄"), R.id.app_open_button));
	}

	@Test
	public void aMissingApkEndsInTheFailedStateAndCanBeStartedAgain() throws Exception {
		start();
		layout(main, 4800);
		XListView list = main.findViewById(R.id.app_list_view);
		long t = SystemClock.uptimeMillis();
		// A short upward drag on the list, from y 1000 to 900, is expected to load another page,
		// which the wait below checks for as twenty games.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 240, 900, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 240, 900, 0));
		idle("the second page", () -> DataCenter.getInstance().getAppObjList().size() >= 20);
		AppObject game = game("疯狂赛车");
		List<String> failures = listen("MSG_GC_CTRL_DOWNLAD_FAILED");
		String path = new URL(Global.g_base_url + game.getUrl()).getPath();
		// Requests for the game's file so far, to count the two that the starts below should add.
		int requests = StandInServer.start().hits(path);
		long failed = records(game, "downloadState", -1);

		row(main, "疯狂赛车").findViewById(R.id.download_btn).performClick();
		// The failure must send exactly one failure message and leave the game at status 2, the
		// same status as a pause.
		idle("the failure", () -> failures.size() == 1 && game.getAppStatus() == 2);
		assertEquals("继续", text(row(main, "疯狂赛车"), R.id.download_btn));
		assertEquals("您的网络不稳定，刚刚有一个游戏下载失败了>_<", ShadowToast.getTextOfLatestToast());
		assertFalse(apk(game).exists());
		idle("the failure's record", () -> records(game, "downloadState", -1) > failed);

		row(main, "疯狂赛车").findViewById(R.id.download_btn).performClick();
		idle("the second failure", () -> failures.size() == 2 && game.getAppStatus() == 2);
		// Each start asks the server for the file once, so two starts add exactly two hits on its
		// path.
		assertEquals(requests + 2, StandInServer.start().hits(path));
	}
}
