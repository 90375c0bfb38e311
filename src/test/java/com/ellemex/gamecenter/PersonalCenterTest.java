/*
 * Runs the personal centre and the screens reached from it in Robolectric against StandInServer:
 * points from the first login, an install and a gift exchange; the update check; the auto-update
 * choice; feedback; lottery records; and the links to gift records and download management. Each
 * test calls startApp first, which sets main and server for the helpers. tapMine then finds the
 * PersonalCenterActivity start that the 我的 tap queued and builds it. tearDown sets
 * Global.g_version back to 20, which one test raises to 21, and clears Global.g_update_check.
 */
package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.install;
import static com.ellemex.gamecenter.AppTestSupport.installer;
import static com.ellemex.gamecenter.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.packageutil.PackageAddReceiver;
import com.ellemex.stub.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The personal centre, opened with the main window's 我的 button (main_per), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {
	/**
	 * The running StandInServer, read for points, feedback and request counts.
	 */
	private StandInServer server;
	private MainActivity main;

	@After
	public void tearDown() {
		Global.g_version = 20;
		Global.g_update_check = false;
	}

	private void startApp() {
		main = AppTestSupport.startApp(false);
		server = StandInServer.start();
	}

	private ActivityController<PersonalCenterActivity> tapMine() {
		main.findViewById(R.id.main_per).performClick();
		// Only the builder is returned, so each caller chooses how far to drive the lifecycle; the
		// lottery test stops before visible.
		return Robolectric.buildActivity(PersonalCenterActivity.class, started(PersonalCenterActivity.class));
	}

	private PersonalCenterActivity openMine() {
		return tapMine().setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns empty text when no dialog was shown or the latest one is closed, so a wait for a
		// dialog's text cannot match a dismissed one.
		return d == null || !d.isShowing() ? "" : AppTestSupport.texts(d.getWindow().getDecorView());
	}

	private static void waitForDialog(String text) {
		AppTestSupport.idleUntil("a dialog saying " + text, 15000, () -> dialogText().contains(text));
	}

	private static void waitForToast(String text) {
		AppTestSupport.idleUntil("a toast saying " + text, 15000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String clipboard() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The first item of the primary clip; this throws if nothing has been copied.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** 返回, then the lifecycle the system runs on a finished page. */
	private static void back(ActivityController<? extends Activity> c) {
		c.get().findViewById(R.id.back_btn).performClick();
		assertTrue(c.get().isFinishing());
		// The back button must finish the page; only then is its lifecycle driven down to destroy.
		c.pause().stop().destroy();
	}

	private ActivityController<PersonalCenterActivity> pointsShown(int points) {
		ActivityController<PersonalCenterActivity> c = tapMine().setup();
		// Waits up to 15 s for the label to read 我的积分： followed by the number; for example, 15
		// gives "我的积分：15".
		AppTestSupport.idleUntil(points + " points", 15000, () -> text(c.get(), R.id.personal_point).equals("我的积分：" + points));
		return c;
	}

	@Test
	public void showsThePointsAsTheStandInComputesThemAndTheRechargePanel() throws Exception {
		StandInServer.stop(); // a stand-in that has not seen this phone today: its first login earns points
		startApp();
		waitForToast("积分+10");
		String dev = Global.g_device_id;
		// The first login must credit exactly 10 points on the server's side.
		assertEquals(10, server.getPoints(dev));
		ActivityController<PersonalCenterActivity> c = pointsShown(10);
		PersonalCenterActivity mine = c.get();
		AppTestSupport.idleUntil("the recharge panel", 15000, () -> mine.findViewById(R.id.recharge).getVisibility() == View.VISIBLE);
		// A long press on each recharge line copies its text to the clipboard.
		mine.findViewById(R.id.recharge_qq).performLongClick();
		assertEquals("1234567890", clipboard());
		mine.findViewById(R.id.recharge_url).performLongClick();
		assertEquals("www.gamesite.example", clipboard());
		back(c);

		// a game of the list gets installed: the stand-in adds 5 points once
		install("com.ellemex.game.sgzqx", 0);
		new PackageAddReceiver().onReceive(RuntimeEnvironment.getApplication(), // the system's broadcast
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ellemex.game.sgzqx")));
		waitForToast("恭喜您在精品游戏大厅通过下载游戏获得了5积分，快去看看吧！");
		// The 10 points from the login plus 5 for the install give 15.
		back(pointsShown(15));

		// a gift exchange takes its keyPoint (key 2 costs 5)
		NetCenter.getInstance().getGift(2);
		// 15 points minus the 5 the gift costs leaves 10; the test waits for the server's count to
		// drop before checking the screen.
		AppTestSupport.idleUntil("the exchange", 15000, () -> server.getPoints(dev) == 10);
		pointsShown(10);
	}

	@Test
	public void checkUpdateWithANewerVersionDownloadsTheGameCentreAndOffersToInstallIt() {
		startApp();
		AppTestSupport.setUpPhone(true);
		// Any finished or partial download of build 100 is removed, so the service fetches the
		// whole file.
		new File(DataSaveComment.basePath, "100.apk").delete();
		new File(DataSaveComment.tempPath, "100.position").delete();
		PersonalCenterActivity mine = openMine();
		mine.findViewById(R.id.check_update).performClick();
		waitForDialog("新版本已开始下载，下载完成后请按提示安装！");
		assertEquals("100", Global.updateVersionId);
		// The check queues a MainService start carrying the file's url. This test runs the service
		// itself, since nothing else here relays service intents.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("apk/100/com.ellemex.gamecenter.apk", service.getStringExtra("url"));
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
		Intent install = installer();
		assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("/100.apk"));
		// The saved file must be exactly 220 KiB, which is 225280 bytes.
		assertEquals(220 * 1024, new File(install.getData().getPath()).length());
	}

	@Test
	public void checkUpdateAtTheNewestVersionSaysItIsTheLatest() {
		startApp();
		PersonalCenterActivity mine = openMine();
		Global.g_version = 21; // as a game centre of the stand-in's newest build
		mine.findViewById(R.id.check_update).performClick();
		waitForDialog("当前已是最新版本");
		// No queued service start means that no download was begun.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void autoUpdateOffersThreeChoicesAndKeepsTheChosenOne() {
		startApp();
		ActivityController<PersonalCenterActivity> c = tapMine().setup();
		PersonalCenterActivity mine = c.get();
		mine.findViewById(R.id.auto_update).performClick();
		waitForDialog("仅在WiFi下\n");
		// The dialog shows the three choices on separate lines, in this order.
		assertTrue(dialogText().contains("仅在WiFi下\n总是\n从不\n"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		AppTestSupport.idleUntil("the choice shown", 5000, () -> text(mine, R.id.auto_update_tip).equals("总是"));
		back(c);
		// A freshly opened personal centre still shows 总是, so the choice outlives the closed
		// screen.
		assertEquals("总是", text(openMine(), R.id.auto_update_tip));
	}

	private FeedMeActivity openFeedback() {
		openMine().findViewById(R.id.feed_back).performClick();
		return Robolectric.buildActivity(FeedMeActivity.class, started(FeedMeActivity.class)).setup().get();
	}

	@Test
	public void feedbackWithContactAndTextIsStoredThenThanksAndCloses() {
		startApp();
		FeedMeActivity feed = openFeedback();
		int before = server.getFeedback().size();
		// nanoTime makes the content unique, so the stored entry can be told apart from earlier
		// ones.
		String content = "下载太慢了 " + System.nanoTime();
		((TextView) feed.findViewById(R.id.conetent)).setText(content);
		((TextView) feed.findViewById(R.id.qq)).setText("123456");
		feed.findViewById(R.id.re).performClick();
		waitForToast("反馈完成！感谢您的宝贵意见");
		assertEquals(before + 1, server.getFeedback().size());
		// The new entry is expected at index before, appended after the entries that existed when
		// the test began.
		assertEquals(content, server.getFeedback().get(before).getString("content"));
		assertEquals("123456", server.getFeedback().get(before).getString("qq"));
		// Two seconds of main-looper time let the screen's own delayed close run after the toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(feed.isFinishing());
	}

	@Test
	public void feedbackWithAnEmptyFieldSaysSoAndSendsNothing() {
		startApp();
		FeedMeActivity feed = openFeedback();
		// Counts the requests to the feedback endpoint, so the test can show that neither
		// empty-field tap sent one.
		int before = server.hits("/gamehall/api/feedback");
		feed.findViewById(R.id.re).performClick();
		waitForToast("反馈内容不能为空");
		((TextView) feed.findViewById(R.id.conetent)).setText("闪退");
		feed.findViewById(R.id.re).performClick();
		waitForToast("联系方式容不能为空");
		assertEquals(before, server.hits("/gamehall/api/feedback"));
		assertTrue(feed.findViewById(R.id.re).isEnabled());
		assertFalse(feed.isFinishing());
	}

	@Test
	@Config(qualifiers = "h320dp") // a screen too short for a page of records
	public void lotteryRecordsOpenOnceTheListHasArrivedAndPageAtTheEnd() throws Exception {
		startApp();
		// The lifecycle stops short of visible so the tap can come before the lottery list has
		// arrived; visible follows the tap.
		ActivityController<PersonalCenterActivity> c = tapMine().create().start().postCreate(null).resume();
		c.get().findViewById(R.id.bonus).performClick(); // before the lottery list has been handled
		c.visible();
		waitForDialog("暂时未获取到抽奖记录");
		ShadowDialog.getLatestDialog().dismiss();
		PersonalCenterActivity mine = c.get();
		// Waits until the lottery list request is done and the points label holds more than its
		// five-character prefix 我的积分：.
		AppTestSupport.idleUntil("points and the lottery list", 15000, () -> !DataCenter.getInstance().isLotListNetworking()
				&& text(mine, R.id.personal_point).length() > 5);
		String points = text(mine, R.id.personal_point);
		mine.findViewById(R.id.bonus).performClick();
		ActivityController<LotteryRecordActivity> rc = Robolectric.buildActivity(LotteryRecordActivity.class,
				started(LotteryRecordActivity.class)).setup();
		LotteryRecordActivity record = rc.get();
		assertEquals(points, text(record, R.id.lottery_point));

		String url = Global.g_base_url + "api/chou/plate/list/" + Global.g_device_id + "/";
		// Pages 1 and 2 are read straight from the server, to compare with what the screen shows.
		JSONArray first = JSON.parseArray(get(url + 1));
		JSONArray second = JSON.parseArray(get(url + 2));
		ListView list = (ListView) record.findViewById(R.id.lottery_list);
		// Only the first page is loaded while the list has not been scrolled to its end.
		assertEquals(first.size(), list.getCount());
		assertFalse(DataCenter.getInstance().isLotListNetworking()); // the screen's end not reached yet
		assertEquals(first.getJSONObject(0).getString("prizeName") + "\n" + first.getJSONObject(0).getString("time") + "\n",
				AppTestSupport.texts(list.getChildAt(0)));

		View root = record.getWindow().getDecorView();
		// Each round selects the last row and forces a measure and a layout, so the list's scroll
		// handling runs. Rounds repeat until the data centre reports the last page.
		AppTestSupport.idleUntil("the last page", 15000, () -> { // the user scrolls to the end, and again
			list.setSelection(list.getCount() - 1);
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
			return DataCenter.getInstance().isLotListLast();
		});
		// Both pages together make up the list, and its text ends with the time of the second
		// page's last record.
		assertEquals(first.size() + second.size(), list.getCount());
		assertTrue(AppTestSupport.texts(list).endsWith(second.getJSONObject(second.size() - 1).getString("time") + "\n"));
		back(rc);
	}

	private static String get(String url) throws Exception {
		// Reads the whole response body and decodes it as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void giftRecordsAndDownloadManagementOpenTheirPagesAndBackCloses() {
		startApp();
		ActivityController<PersonalCenterActivity> c = tapMine().setup();
		PersonalCenterActivity mine = c.get();
		mine.findViewById(R.id.exchange).performClick();
		// The gift records page is only built from the queued intent; nothing on it is checked.
		Robolectric.buildActivity(PointDetailActivity.class, started(PointDetailActivity.class)).setup();
		mine.findViewById(R.id.download).performClick();
		DownloadControlActivity downloads = Robolectric.buildActivity(DownloadControlActivity.class,
				started(DownloadControlActivity.class)).setup().get();
		assertEquals("下载管理", text(downloads, R.id.header_title));
		// The personal centre's own back button must still finish it after both pages were opened.
		back(c);
	}
}
