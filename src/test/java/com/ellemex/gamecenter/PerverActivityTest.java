package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.installer;
import static com.ellemex.gamecenter.AppTestSupport.layout;
import static com.ellemex.gamecenter.AppTestSupport.setUpPhone;
import static com.ellemex.gamecenter.AppTestSupport.startApp;
import static com.ellemex.gamecenter.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.stub.StandInServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.maxwin.view.XListView;

/** 猜你喜欢, opened from the home list's tile: channel 19's banner and games (15 games: pages of 10 and 5). */
@RunWith(RobolectricTestRunner.class)
public class PerverActivityTest {
	/**
	 * Both fields are set only by openFromHomeTile; every helper below that reads page fails if it
	 * has not run.
	 */
	private MainActivity main;
	private PerverActivity page;

	/** Starts the app, waits for the home list and taps its 猜你喜欢 tile. */
	private PerverActivity openFromHomeTile(boolean down) {
		main = startApp(false);
		AppTestSupport.idleUntil("the home tiles", 5000, () -> layout(main).findViewById(R.id.nav_package) != null);
		if (down) {
			StandInServer.stop();
		}
		main.findViewById(R.id.nav_package).performClick();
		// setup() takes the activity through create, start and resume, so the page has already
		// sent its first requests when it is returned.
		page = Robolectric.buildActivity(PerverActivity.class, started(PerverActivity.class)).setup().get();
		return page;
	}

	private XListView list() {
		// Each lookup first runs layout(page), so callers read children laid out for the page's
		// latest data.
		layout(page);
		return (XListView) page.findViewById(R.id.app_list_view);
	}

	private static void drag(ListView list, float fromY, float toY) {
		// One DOWN at fromY, ten MOVEs at even steps and one UP, all at x 200 and 120 ms in all.
		// For 200 to 700 the moves land at 250, 300 … 700, a pull-down; 700 to 200 is a drag
		// upwards.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 200,
					fromY + (toY - fromY) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, toY, 0));
	}

	/** Scrolls to the list's end and drags on upwards, as a user reaching the end does. */
	private void toTheEnd() {
		XListView list = list();
		// The last item is selected first, so the drag that follows starts with the list already
		// at its end.
		list.setSelection(list.getCount() - 1);
		drag(list(), 700, 200);
	}

	/** The shown row of a game, found by its name. */
	private View row(String name) {
		XListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only the children now on screen are searched, and those without an app_name view are
			// skipped; a game scrolled out of view gives null.
			TextView n = (TextView) list.getChildAt(i).findViewById(R.id.app_name);
			if (n != null && n.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private String detailOpened() {
		// This builds the detail page from the intent that started(AppDetailActivity.class)
		// returns and reads its game_name, which shows which game the last tap opened.
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, started(AppDetailActivity.class))
				.setup().get();
		return ((TextView) detail.findViewById(R.id.game_name)).getText().toString();
	}

	@Test
	public void showsChannel19BannerAndGamesAndOpensTheirDetailsAndDownloads() {
		openFromHomeTile(false);
		AppTestSupport.idleUntil("the list", 15000, () -> list().getAdapter() != null);
		String shown = AppTestSupport.texts(layout(page));
		// the banner shows its first picture's title at once
		assertTrue(shown, shown.startsWith("返回\n猜你喜欢\n热血传奇，角色扮演精品，万人在玩\n下载\n热血传奇\n0.18M\n热血传奇，角色扮演精品，万人在玩\n下载\n三国志·群雄\n"));
		// The channel's banner data holds three pictures.
		assertEquals(3, DataCenter.getInstance().getPerverBigImgObjList().size());

		// the banner turns by itself (first after 6 s): title and dot follow the picture
		ViewGroup banner = (ViewGroup) page.findViewById(R.id.banner_pager);
		TextView title = (TextView) page.findViewById(R.id.banner_title);
		AppTestSupport.idleUntil("the banner to turn", 15000,
				() -> title.getText().toString().equals("仙剑情缘，角色扮演精品，新鲜上架"));
		// Once the title has moved to the second picture, these two checks fix which dot is
		// enabled.
		assertFalse(page.findViewById(R.id.banner_dot2).isEnabled());
		assertTrue(page.findViewById(R.id.banner_dot1).isEnabled());
		layout(page);
		View picture = null;
		// The pager's children carry their AppObject as a tag; if none is named 仙剑情缘, picture
		// stays null and the click throws.
		for (int i = 0; i < banner.getChildCount(); i++) {
			if (((AppObject) banner.getChildAt(i).getTag()).getName().equals("仙剑情缘")) {
				picture = banner.getChildAt(i);
			}
		}
		picture.performClick();
		assertEquals("仙剑情缘", detailOpened());

		row("三国志·群雄").findViewById(R.id.cell).performClick();
		assertEquals("三国志·群雄", detailOpened());

		// a row's button: the download runs in MainService and ends with the installer
		setUpPhone(true);
		// Any 109.apk or 109.position left from an earlier run is removed, so the download begins
		// from nothing.
		new File(DataSaveComment.basePath, "109.apk").delete();
		new File(DataSaveComment.tempPath, "109.position").delete();
		TextView button = (TextView) row("快乐跑酷").findViewById(R.id.download_btn);
		button.performClick();
		// The label changes as soon as the button is tapped, before any service has run.
		assertEquals("暂停", button.getText().toString());
		// The test plays the system's part: it waits for a started service intent and hands it to
		// a new MainService.
		Robolectric.buildService(MainService.class, AppTestSupport.startedService("the download service", 5000, i -> true))
				.create().startCommand(0, 1);
		Intent install = installer();
		assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("/109.apk"));
		// After the installer intent, the game's status in DataCenter is 3.
		assertEquals(3, DataCenter.getInstance().getObjById("109").getAppStatus());
	}

	@Test
	public void pullDownReloadsThisPagesBannerAndListAndTheEndLoadsTheNextPageUntilTheLast() throws Exception {
		StandInServer server = StandInServer.start();
		openFromHomeTile(false);
		AppTestSupport.idleUntil("the list", 15000, () -> list().getAdapter() != null);
		// These counts already include the requests made while opening, so the checks below
		// compare against them.
		int homeBanner = server.hits("/gamehall/api/game/5/0");
		int banner = server.hits("/gamehall/api/game/19/0");
		int first = server.hits("/gamehall/api/game/19/1");

		drag(list(), 200, 700);
		AppTestSupport.idleUntil("the reload", 15000, () -> server.hits("/gamehall/api/game/19/1") > first
				&& !DataCenter.getInstance().isPerverRefresh());
		// A pull-down asks for the channel's banner again but not the home banner (5/0), and it
		// replaces the list with one page of 10 rather than adding to it.
		assertEquals(banner + 1, server.hits("/gamehall/api/game/19/0"));
		assertEquals(homeBanner, server.hits("/gamehall/api/game/5/0"));
		assertEquals(10, DataCenter.getInstance().getPerverAppObjList().size());
		// the banner row, bound again by the reload, keeps one picture a banner
		assertEquals(3, AppTestSupport.bannerPictures(page).size());

		int third = server.hits("/gamehall/api/game/19/3");
		toTheEnd();
		// The second page adds 5 rows, 10 + 5 = 15; the wait also requires the page's networking
		// flag to be clear before the next drag.
		AppTestSupport.idleUntil("page 2", 15000, () -> DataCenter.getInstance().getPerverAppObjList().size() == 15
				&& !DataCenter.getInstance().isPerverNetworking());
		toTheEnd();
		AppTestSupport.idleUntil("page 3, empty: the last", 15000, () -> DataCenter.getInstance().isPerverLast());
		// The empty third page is asked for exactly once and adds nothing.
		assertEquals(third + 1, server.hits("/gamehall/api/game/19/3"));
		assertEquals(15, DataCenter.getInstance().getPerverAppObjList().size());
		XListView list = list();
		list.setSelection(list.getCount() - 1);
		String shown = AppTestSupport.texts(list());
		assertTrue(shown, shown.endsWith("象棋大师\n0.05M\n象棋大师，棋牌精品，万人在玩\n"));
	}

	@Test
	public void withTheStandInDownItShowsTheNoNetworkPictureAndBackCloses() {
		try {
			openFromHomeTile(true);
			View parent = page.findViewById(R.id.perver_parent_relative);
			AppTestSupport.idleUntil("the no-network picture", 10000, () -> parent.getBackground() != null
					&& shadowOf(parent.getBackground()).getCreatedFromResId() == R.drawable.netless);
			// The adapter is never set when loading fails.
			assertNull(list().getAdapter());
		} finally {
			StandInServer.start();
		}
		page.findViewById(R.id.back_btn).performClick();
		assertTrue(page.isFinishing());
	}
}
