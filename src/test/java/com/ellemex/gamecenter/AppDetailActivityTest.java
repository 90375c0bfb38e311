/*
 * Opens AppDetailActivity the three ways the app does: tapping a home list row, tapping the
 * banner, and sending an intent that names a game id. Each page's text is checked against the
 * server's data. find walks the shown view tree for an id and a line of text, and texts flattens
 * shown text to one line per view. The layout calls make list and pager children exist before they
 * are searched. The gift tests open the gift tab, wait for its rows and drive an exchange through
 * the confirm and answer dialogs, reading point balances from StandInServer.
 */
package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.layout;
import static com.ellemex.gamecenter.AppTestSupport.startApp;
import static com.ellemex.gamecenter.AppTestSupport.tapToOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The game detail page as the home list, the banner and a link open it; its gift tab and gift exchange. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

	/** The first shown view under v with this id and, if text is given, a descendant showing that text. */
	static View find(View v, int id, String text) {
		// A hidden view hides its whole subtree, so nothing under it can match.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// texts ends every line with a newline, so this needs a shown line that ends in text. A
		// name that is the tail of a longer line also matches.
		if (v.getId() == id && (text == null || AppTestSupport.texts(v).contains(text + "\n"))) {
			return v;
		}
		// Depth-first in child order, and the first match wins. The instanceof test in the
		// condition ends the loop at once for leaves.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), id, text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Scrolls the home list to the game's row and taps it. */
	static AppDetailActivity openFromHomeRow(MainActivity main, String name) {
		ListView list = (ListView) find(layout(main), R.id.app_list_view, null);
		View row = null;
		// A ListView makes views only for rows on screen. Each position is therefore selected and
		// the window laid out again, until a cell showing the name exists. If none does, row stays
		// null.
		for (int p = 0; row == null && p < list.getCount(); p++) {
			list.setSelection(p);
			row = find(layout(main), R.id.cell, name);
		}
		return tapToOpen(main, row, AppDetailActivity.class);
	}

	static Dialog tapForDialog(View view) {
		// Compared by identity: the wait ends once the latest dialog differs from the one that was
		// latest before the click.
		Dialog before = ShadowDialog.getLatestDialog();
		view.performClick();
		AppTestSupport.idleUntil("a dialog", 10000, () -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText(Dialog d) {
		return AppTestSupport.texts(d.getWindow().getDecorView());
	}

	private static void assertShowsGame(AppDetailActivity page, String name, String size, String downloads,
			String version, String qq, String rec, String description) {
		// Waits until all three screenshots have drawables and the icon's drawable is 8 wide. An
		// empty screenshot row passes the loop but fails the count of 3.
		AppTestSupport.idleUntil("icon and screenshots of " + name, 10000, () -> {
			ViewGroup shots = (ViewGroup) page.findViewById(R.id.hor_linear);
			for (int i = 0; i < shots.getChildCount(); i++) {
				if (((ImageView) shots.getChildAt(i)).getDrawable() == null) {
					return false;
				}
			}
			return shots.getChildCount() == 3
					&& ((ImageView) page.findViewById(R.id.game_icon)).getDrawable().getIntrinsicWidth() == 8;
		});
		String texts = AppTestSupport.texts(layout(page));
		// Each expected string must end a shown line. The version, requirement and QQ lines
		// include their labels.
		for (String s : new String[] { name, size, downloads, "版本：" + version, "系统要求：Android 2.3及以上",
				"官方交流群（QQ）：" + qq, rec, description }) {
			assertTrue(s + " in\n" + texts, texts.contains(s + "\n"));
		}
		// The rating row must hold exactly five star views.
		assertEquals(5, ((ViewGroup) page.findViewById(R.id.star_layout)).getChildCount());
	}

	@Test
	public void aHomeRowABannerPictureAndALinkByIdOpenTheGamesPageAndBackClosesIt() {
		MainActivity main = startApp(true);
		AppDetailActivity page = openFromHomeRow(main, "热血传奇");
		assertShowsGame(page, "热血传奇", "0.18M", "下载：128万+", "1.2.0", "300112817", "热血传奇，角色扮演精品，万人在玩",
				"热血传奇：经典角色扮演手游，打怪升级、组队副本、攻城掠地，与兄弟们一起称霸天下。");
		page.findViewById(R.id.back_btn).performClick();
		assertTrue(page.isFinishing());

		ViewPager banner = (ViewPager) find(layout(main), R.id.banner_pager, null);
		// Reads the game DataCenter lists at the pager's current position, then taps the pager's
		// first child and expects that game's name on the page.
		String bannerGame = DataCenter.getInstance().getBigImgObjList().get(banner.getCurrentItem()).getName();
		page = tapToOpen(main, banner.getChildAt(0), AppDetailActivity.class);
		assertEquals(bannerGame, ((TextView) page.findViewById(R.id.game_name)).getText().toString());

		// 坦克联盟 is only on the "猜你喜欢" page, so in no list the app has loaded
		assertEquals(null, DataCenter.getInstance().getObjById("130"));
		// Built straight from an intent, as a link by id is. The game is in no loaded list, so the
		// page can show it only by fetching id 130.
		page = Robolectric.buildActivity(AppDetailActivity.class, new Intent(main, AppDetailActivity.class)
				.putExtra("getAppBy", 3).putExtra("getById", true).putExtra("gameId", "130")).setup().get();
		assertShowsGame(page, "坦克联盟", "0.22M", "下载：38万+", "1.1.0", "300145210", "坦克联盟，动作竞速精品，新鲜上架",
				"坦克联盟：极致速度与爽快操作，挑战自我、刷新纪录。");
		page.findViewById(R.id.back_btn).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aScreenshotOpensFullScreenAndATapOrBackClosesIt() {
		AppDetailActivity page = openFromHomeRow(startApp(true), "热血传奇");
		View frame = page.findViewById(R.id.big_shot_frame);
		ViewGroup shots = (ViewGroup) page.findViewById(R.id.hor_linear);
		ViewPager pager = (ViewPager) page.findViewById(R.id.big_screen_shot);

		// Tapping the second screenshot shows the full-screen frame, whose pager holds all three
		// shots.
		shots.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		// Laid out so the pager has page views to tap.
		layout(page);
		pager.getChildAt(0).performClick();
		assertEquals(View.GONE, frame.getVisibility());

		shots.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, frame.getVisibility());
		// Back while the frame shows closes only the frame; the page does not finish.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, frame.getVisibility());
		assertFalse(page.isFinishing());
	}

	@Test
	public void theGiftTabListsTheGamesGiftsFromTheServer() {
		AppDetailActivity page = openFromHomeRow(startApp(true), "屠龙传奇");
		page.findViewById(R.id.gift).performClick();
		ListView gifts = (ListView) page.findViewById(R.id.gift_list);
		// Both an adapter and a count of 2 rows are waited for, since the list is filled from the
		// server's answer.
		AppTestSupport.idleUntil("the gift list", 10000, () -> gifts.getAdapter() != null && gifts.getCount() == 2);
		// Laid out first so the list has row views for texts to read. The stock number is left out
		// of the match.
		String texts = AppTestSupport.texts(layout(page).findViewById(R.id.gift_list));
		assertTrue(texts, texts.contains("屠龙传奇见面礼\n屠龙刀碎片×10、金币×5000\n所需积分：0\n库存："));
		assertTrue(texts, texts.contains("屠龙传奇至尊礼包\n神装宝箱×1、元宝×888、VIP3体验卡\n所需积分：100\n库存："));
	}

	/** Opens the gift tab of a game's page and waits for the row of one of its gifts. */
	private static View giftRow(AppDetailActivity page, String keyName) {
		page.findViewById(R.id.gift).performClick();
		ListView list = (ListView) page.findViewById(R.id.gift_list);
		// Waits until some gift name shows. It then picks the row with a whole line equal to
		// keyName that follows another line of the same row.
		AppTestSupport.idleUntil(keyName, 10000, () -> find(layout(page), R.id.gift_name, null) != null);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains("\n" + keyName + "\n")) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(keyName + " not in " + AppTestSupport.texts(list));
	}

	private static String stock(AppDetailActivity page) {
		// The first shown left_num view in layout order, whose text reads "库存：N/3".
		return ((TextView) find(layout(page), R.id.left_num, null)).getText().toString();
	}

	@Test
	public void exchangingAGiftShowsItsCodeAndTakesItsPoints() {
		AppDetailActivity page = openFromHomeRow(startApp(true), "三国志·群雄");
		// start() is called again to get the server object whose point balances are read and
		// compared.
		StandInServer server = StandInServer.start();
		// Waits until the device holds at least the 5 points the confirm dialog asks for.
		AppTestSupport.idleUntil("5 points", 10000, () -> server.getPoints(Global.g_device_id) >= 5);
		int points = server.getPoints(Global.g_device_id);
		View row = giftRow(page, "三国志·群雄将军礼包");
		String stock = stock(page);

		Dialog confirm = tapForDialog(row.findViewById(R.id.exchange_btn));
		assertEquals("兑换礼包\n确定用5积分兑换三国志·群雄将军礼包吗？\n取消\n兑换\n", dialogText(confirm));
		Dialog answer = tapForDialog(confirm.findViewById(R.id.alert_btn_right));
		// The last two digits of the code may vary, so the answer is matched by pattern.
		assertTrue(dialogText(answer), dialogText(answer).matches("兑换成功\n激活码：SGQX-A8F3-01\\d\\d\n确定\n"));
		assertEquals(points - 5, server.getPoints(Global.g_device_id));
		// Parses the stock shown before the exchange, e.g. "库存：2/3" gives 2, then waits for
		// "库存：1/3".
		int left = Integer.parseInt(stock.replaceAll("库存：(\\d+)/3", "$1"));
		AppTestSupport.idleUntil("the new stock", 10000, () -> stock(page).equals("库存：" + (left - 1) + "/3"));
	}

	@Test
	public void aRefusedExchangeShowsTheServersReasonAndTakesNothing() {
		AppDetailActivity page = openFromHomeRow(startApp(true), "屠龙传奇");
		StandInServer server = StandInServer.start();
		int points = server.getPoints(Global.g_device_id);
		// The precondition for the refusal: fewer points than the 100 this gift needs.
		assertTrue(points < 100);
		View row = giftRow(page, "屠龙传奇至尊礼包");

		Dialog confirm = tapForDialog(row.findViewById(R.id.exchange_btn));
		Dialog answer = tapForDialog(confirm.findViewById(R.id.alert_btn_right));
		assertEquals("兑换失败\n积分不足，需要100积分\n确定\n", dialogText(answer));
		// The refused exchange leaves the balance unchanged.
		assertEquals(points, server.getPoints(Global.g_device_id));
	}
}
