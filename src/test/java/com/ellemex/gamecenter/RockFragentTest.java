package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.BEGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.stub.StandInServer;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The 摇一摇 tab: a shake or its button asks the stand-in for a game, RockSelectDialog offers it, the ring shows the download. */
@RunWith(RobolectricTestRunner.class)
public class RockFragentTest {
	/**
	 * Set by start() and read by every helper, so start() must come first in each test.
	 */
	private MainActivity activity;

	/** Starts the app on a phone of its own (its own ANDROID_ID, so the stand-in has offered it nothing yet). */
	private void start(String phone, boolean wifi) {
		Context app = RuntimeEnvironment.getApplication();
		AppTestSupport.setUpPhone(wifi);
		// The accelerometer is added so that both the app and shake() find it through
		// getDefaultSensor.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "rock-" + phone);
		// Clearing the id first makes the wait below see the id this start produces, not one left
		// by an earlier test.
		Global.g_device_id = "";
		activity = AppTestSupport.startApp(false);
		AppTestSupport.idleUntil("a device id", 60000, () -> !Global.g_device_id.isEmpty());
	}

	private void tab(int id) {
		activity.findViewById(id).performClick();
		// Idling briefly lets the tab switch take effect before the next step.
		AppTestSupport.idleFor(100);
	}

	private void shake() {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// A single sample with a large x value and gravity's 9.8 on z; the tests rely on one such
		// sample being taken as a shake on the rock tab.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 24f, 3f, 9.8f })
				.setTimestamp(System.nanoTime()).build());
	}

	private static int rockAsks() {
		return StandInServer.start().hits("/gamehall/api/game/rock/");
	}

	/** Waits for the stand-in's answer to one more ask and for the offer dialog it brings. */
	private Dialog offer(int asksBefore) {
		// The ask count must be exactly one higher, so an extra request leaves the wait unmet
		// until it times out.
		AppTestSupport.idleUntil("the offer", 30000, () -> rockAsks() == asksBefore + 1
				&& ShadowDialog.getLatestDialog() instanceof RockSelectDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void toast(int asksBefore, int text) {
		String expected = activity.getString(text);
		AppTestSupport.idleUntil(expected, 30000, () -> rockAsks() == asksBefore + 1
				&& expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String timesLeft(int n) {
		// For n = 2 this gives rock_times_begin, then "2", then rock_times_end.
		return activity.getString(R.string.rock_times_begin) + n + activity.getString(R.string.rock_times_end);
	}

	/** Plays the system's part: hands the download the app started to MainService. */
	private void runDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		AppTestSupport.idleUntil("the download service's start", 30000,
				() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i -> BEGIN.equals(i.getAction())));
		// One service is created and each BEGIN intent found is passed to its onStartCommand with
		// start id 1.
		MainService service = Robolectric.buildService(MainService.class).create().get();
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (BEGIN.equals(intent.getAction())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}

	@Test
	public void aShakeOffersAGameAndItsDownloadFillsTheRingUntilItEnds() {
		start("download", true);
		tab(R.id.tab_rb_4);
		int asks = rockAsks();
		shake();
		Dialog dialog = offer(asks);
		String name = ((TextView) dialog.findViewById(R.id.rock_game)).getText().toString();
		ImageView icon = (ImageView) dialog.findViewById(R.id.rock_icon);
		// The wait for the loaded icon comes before the confirm tap.
		AppTestSupport.idleUntil("the game's icon", 30000, () -> icon.getDrawable() instanceof BitmapDrawable);

		dialog.findViewById(R.id.alert_btn_right).performClick();
		assertFalse(dialog.isShowing());
		runDownloadService();
		// The first entry of the download list is the game the dialog named.
		AppObject game = DataCenter.getInstance().getAppDownloadList().get(0);
		assertEquals(name, game.getName());
		HoloCircularProgressBar ring = (HoloCircularProgressBar) activity.findViewById(R.id.holoCircularProgressBar);
		AppTestSupport.idleUntil("the ring moving", 30000, () -> ring.getProgress() > 0);
		String percent = text(R.id.rock_game_percent);
		assertEquals(activity.getString(R.string.game_detail_page_downloading), percent.replaceAll("\\d+%$", ""));
		// The percent text is the downloading label plus digits and %, and the ring's 0 to 1
		// progress times 100 must match those digits within 1; for example 0.42 and 42%.
		assertEquals(ring.getProgress() * 100, Integer.parseInt(percent.replaceAll("\\D", "")), 1);

		// At status 3 the ring goes back to 0 and the tab returns to its phone picture.
		AppTestSupport.idleUntil("the end of the download", 60000, () -> game.getAppStatus() == 3);
		AppTestSupport.idleUntil("the ring reset", 5000, () -> ring.getProgress() == 0);
		assertEquals(View.GONE, activity.findViewById(R.id.rock_game_percent).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rock_game_icon).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circle_background_with_phone).getVisibility());
	}

	@Test
	public void theButtonOffersAGameAndCancelClosesTheDialogDownloadingNothing() {
		start("cancel", true);
		tab(R.id.tab_rb_4);
		int asks = rockAsks();
		activity.findViewById(R.id.rock_btn).performClick();
		Dialog dialog = offer(asks);
		// While the offer is open the tab shows the game's icon.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rock_game_icon).getVisibility());

		dialog.findViewById(R.id.alert_btn_left).performClick();
		AppTestSupport.idleFor(500);
		assertFalse(dialog.isShowing());
		// Cancel starts no BEGIN service and adds nothing to the download list.
		assertTrue(shadowOf(activity.getApplication()).getAllStartedServices().stream()
				.noneMatch(i -> BEGIN.equals(i.getAction())));
		assertTrue(DataCenter.getInstance().getAppDownloadList().isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.rock_game_icon).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circle_background_with_phone).getVisibility());
	}

	@Test
	public void eachOfferUsesOneOfTheDaysThreeTriesAndTheNextDayThereAreThreeAgain() {
		start("tries", true);
		tab(R.id.tab_rb_4);
		assertEquals(timesLeft(3), text(R.id.rock_left_times));
		for (int left = 2; left >= 0; left--) {
			int asks = rockAsks();
			shake();
			// Two samples before the answer still make one ask; offer() would not be met if they
			// made two.
			shake(); // a shake's next sample, before the answer: one ask, one try
			offer(asks).findViewById(R.id.alert_btn_left).performClick();
			// The counter drops as each offer arrives: 2, then 1, then 0.
			assertEquals(timesLeft(left), text(R.id.rock_left_times));
			AppTestSupport.idleUntil("the dialog's answer", 5000,
					() -> activity.findViewById(R.id.rock_game_icon).getVisibility() == View.GONE);
		}
		int asks = rockAsks();
		shake();
		// A fourth shake only shows the used-up toast, and half a second later the ask count is
		// unchanged.
		AppTestSupport.idleUntil("the used-up message", 30000,
				() -> activity.getString(R.string.rock_times_use_over).equals(ShadowToast.getTextOfLatestToast()));
		AppTestSupport.idleFor(500);
		assertEquals(asks, rockAsks());

		// a day passes: the last shake's date, as the app saved it, is yesterday's
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		DataSaveUtil.StringWriter(activity, "lastRockTime", yesterday);
		shake();
		offer(asks);
		assertEquals(timesLeft(2), text(R.id.rock_left_times));
	}

	@Test
	public void whenTheStandInHasNothingLeftForThePhoneAShakeSaysSo() throws Exception {
		start("used-up", true);
		// the stand-in has already offered this phone every game
		String ask = Global.g_base_url + "api/game/rock/" + Global.g_channel_id + "/" + Global.g_device_id;
		String answer;
		do {
			try (InputStream in = new URL(ask).openStream()) {
				answer = new String(in.readAllBytes(), "UTF-8");
			}
		} while (!answer.contains("\"6\""));
		tab(R.id.tab_rb_4);
		int asks = rockAsks();
		shake();
		toast(asks, R.string.rock_times_use_over);
		assertFalse(ShadowDialog.getLatestDialog() instanceof RockSelectDialog);
		// An answer with nothing to offer uses no try.
		assertEquals(timesLeft(3), text(R.id.rock_left_times));
	}

	@Test
	public void aGameAlreadyDownloadedOrInstalledIsNotOffered() {
		start("had", true);
		// a new phone is offered the stand-in's games in their list order, the home list's order
		AppObject first = DataCenter.getInstance().getAppObjList().get(0);
		AppObject second = DataCenter.getInstance().getAppObjList().get(1);
		assertTrue(clickDownload(activity.getWindow().getDecorView(), first.getName()));
		AppTestSupport.idleUntil("the download", 30000, () -> DataCenter.getInstance().getAppDownloadList().contains(first));
		AppTestSupport.install(second.getPackageName(), second.getVersion());

		tab(R.id.tab_rb_4);
		for (int i = 0; i < 2; i++) {
			// Clearing the toast each round keeps the second wait from matching the first round's
			// toast.
			ShadowToast.reset();
			int asks = rockAsks();
			shake();
			toast(asks, R.string.rock_get_nothing);
		}
		assertFalse(ShadowDialog.getLatestDialog() instanceof RockSelectDialog);
		assertEquals(timesLeft(3), text(R.id.rock_left_times));
	}

	/** Taps 下载 on the list row showing the game's name. */
	private static boolean clickDownload(View v, String name) {
		// A depth-first search from the view given that taps the download button of the first cell
		// whose app_name matches; performClick returns true when the button has a click listener.
		if (v.getId() == R.id.cell && name.equals(((TextView) v.findViewById(R.id.app_name)).getText().toString())) {
			return v.findViewById(R.id.download_btn).performClick();
		}
		// The instanceof check in the loop's condition makes plain views end the search at once
		// with false.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickDownload(((ViewGroup) v).getChildAt(i), name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void withoutWifiTheAppAsksFirstAndGoingOnShakes() {
		start("mobile", false);
		tab(R.id.tab_rb_4);
		int asks = rockAsks();
		shake();
		AppTestSupport.idleUntil("the network question", 30000, () -> ShadowDialog.getLatestDialog() != null
				&& AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
						.contains(activity.getString(R.string.rock_not_wifi_hint)));
		Dialog question = ShadowDialog.getLatestDialog();
		shake(); // the shake goes on while the question is open
		AppTestSupport.idleFor(500);
		assertEquals(asks, rockAsks());
		assertSame(question, ShadowDialog.getLatestDialog());
		// After 取消, the next shake shows the question again as a new dialog, still with no ask.
		question.findViewById(R.id.alert_btn_left).performClick(); // 取消, then a shake asks again
		AppTestSupport.idleFor(500);
		shake();
		AppTestSupport.idleUntil("the question again", 30000, () -> ShadowDialog.getLatestDialog() != question
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals(asks, rockAsks());
		// Going on from the question makes the one ask that brings the offer.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_right).performClick();
		offer(asks);
	}

	@Test
	public void onOtherTabsShakingDoesNothing() {
		start("other-tabs", true);
		int asks = rockAsks();
		// Shakes before the rock tab is opened and after moving to tab_rb_2 make no ask and open
		// no offer dialog.
		shake();
		tab(R.id.tab_rb_4);
		tab(R.id.tab_rb_2);
		shake();
		AppTestSupport.idleFor(1000);
		assertEquals(asks, rockAsks());
		assertFalse(ShadowDialog.getLatestDialog() instanceof RockSelectDialog);
	}
}
