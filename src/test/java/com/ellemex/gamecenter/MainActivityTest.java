package com.ellemex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.JSONServerUtil;
import com.ellemex.stub.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app started by its launcher intent: first-run guide, main window and tabs, the home tab's list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String LIST = "/gamehall/api/game/5/";
	private static final int[] TABS = { R.id.tab_rb_1, R.id.tab_rb_2, R.id.tab_rb_3, R.id.tab_rb_4 };

	private static ActivityController<MainActivity> launch() {
		AppTestSupport.resetApp();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(MainActivity.class, AppTestSupport.launcher()).setup();
	}

	/** A first start, the guide left with Back. */
	private static MainActivity startPastGuide() {
		MainActivity a = launch().get();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		guide.onBackPressed();
		assertTrue(guide.isFinishing());
		return a;
	}

	/** A finger drag with a pause before lifting (no fling). */
	private static void swipe(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x1, y1, 0));
		AppTestSupport.idleFor(50);
	}

	private static void dragUntil(String what, View list, boolean up, BooleanSupplier done) {
		float x = list.getWidth() / 2f, top = 20, bottom = list.getHeight() - 20;
		AppTestSupport.idleUntil(what, 30000, () -> {
			if (done.getAsBoolean()) {
				return true;
			}
			swipe(list, x, up ? bottom : top, x, up ? top : bottom);
			return false;
		});
	}

	private static boolean checkedOnly(MainActivity a, int tab) {
		for (int i = 0; i < TABS.length; i++) {
			if (((RadioButton) a.findViewById(TABS[i])).isChecked() != (i == tab)) {
				return false;
			}
		}
		return ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem() == tab;
	}

	@Test
	public void firstRunShowsTheGuideThenTheMainWindowWithItsTabsAndASecondStartShowsNoGuide() {
		StandInServer.start();
		ActivityController<MainActivity> first = launch();
		MainActivity a = first.get();
		ViewPager tabs = (ViewPager) a.findViewById(R.id.pager);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		assertNull(tabs.getAdapter());

		// three pages, the dots follow the swipes; tapping the last page enters
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll);
		assertEquals(3, pages.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			swipe(pages, pages.getWidth() - 20, 100, 20, 100);
		}
		assertEquals(2, pages.getCurrentItem());
		assertEquals(Color.WHITE, ((ColorDrawable) dots.getChildAt(2).getBackground()).getColor());
		assertEquals(Color.GRAY, ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
		for (int i = 0; i < pages.getChildCount(); i++) {
			ImageView page = (ImageView) pages.getChildAt(i);
			if (shadowOf(page.getDrawable()).getCreatedFromResId() == R.drawable.guide3) {
				page.performClick();
			}
		}
		assertTrue(guide.isFinishing());
		AppTestSupport.idleUntil("the main window", 5000, () -> tabs.getAdapter() != null);

		// four tabs: each button shows its page, and a swipe checks the button of the page it shows
		assertEquals(4, tabs.getAdapter().getCount());
		assertEquals("首页分类专题摇一摇", ((TextView) a.findViewById(TABS[0])).getText() + ""
				+ ((TextView) a.findViewById(TABS[1])).getText() + ((TextView) a.findViewById(TABS[2])).getText()
				+ ((TextView) a.findViewById(TABS[3])).getText());
		assertTrue(checkedOnly(a, 0));
		// (below the home banner, which keeps horizontal swipes to itself)
		swipe(tabs, tabs.getWidth() - 20, tabs.getHeight() - 40, 20, tabs.getHeight() - 40);
		assertTrue(checkedOnly(a, 1));
		for (int i : new int[] { 2, 3, 0, 1 }) {
			a.findViewById(TABS[i]).performClick();
			AppTestSupport.idleFor(50);
			assertTrue(checkedOnly(a, i));
		}

		// a second start of the app keeps its preferences: no guide, straight to the main window
		first.pause().stop().destroy();
		MainActivity second = launch().get();
		AppTestSupport.idleUntil("the main window", 20000,
				() -> ((ViewPager) second.findViewById(R.id.pager)).getAdapter() != null);
		assertNull(shadowOf(second).getNextStartedActivity());
		assertTrue(checkedOnly(second, 0));
	}

	@Test
	public void homeListShowsTheChannelGamesPagesToTheEndAndReloadsOnPullDown() throws Exception {
		StandInServer server = StandInServer.start();
		int pastEnd = server.hits(LIST + "4");
		MainActivity a = startPastGuide();
		AppTestSupport.idleUntil("the home list", 20000, () -> a.findViewById(R.id.app_list_view) != null
				&& ((XListView) a.findViewById(R.id.app_list_view)).getChildCount() > 3);
		XListView list = (XListView) a.findViewById(R.id.app_list_view);

		// the stand-in's channel-5 games, its banner games and their texts
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/data/gamehall.json")), "UTF-8"));
		Map<String, String> games = new LinkedHashMap<>();
		List<String> bannerTexts = new ArrayList<>();
		for (Object o : data.getJSONArray("games")) {
			JSONObject g = (JSONObject) o;
			if (g.getJSONArray("channels").contains(5)) {
				games.put(g.getString("name"), g.getString("recText"));
			}
			if (g.getJSONArray("banner").contains(5)) {
				bannerTexts.add(g.getString("recText"));
			}
		}

		// banner with a title and one lit dot of five, the four nav tiles, then the game rows
		assertTrue(bannerTexts.contains(((TextView) a.findViewById(R.id.banner_title)).getText().toString()));
		int lit = 0;
		for (int id : new int[] { R.id.banner_dot1, R.id.banner_dot2, R.id.banner_dot3, R.id.banner_dot4, R.id.banner_dot5 }) {
			lit += a.findViewById(id).isEnabled() ? 0 : 1;
		}
		assertEquals(1, lit);
		assertTrue(AppTestSupport.texts(list).contains("最新\n推荐\n排行\n猜你喜欢\n"));
		ImageView icon = (ImageView) list.findViewById(R.id.app_icon);
		AppTestSupport.idleUntil("an icon through the image loader", 20000, () -> icon.getDrawable() instanceof BitmapDrawable);

		// reaching the end loads the next page until a page comes back empty; the rows cover every game
		Map<String, String> rows = new LinkedHashMap<>();
		dragUntil("the page past the end", list, true, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView name = (TextView) row.findViewById(R.id.app_name);
				if (name != null) {
					String size = ((TextView) row.findViewById(R.id.size_text_view)).getText().toString();
					String button = ((TextView) row.findViewById(R.id.download_btn)).getText().toString();
					assertTrue(size + button, size.endsWith("M") && button.length() == 2);
					rows.put(name.getText().toString(), ((TextView) row.findViewById(R.id.description_text_view)).getText().toString());
				}
			}
			return server.hits(LIST + "4") > pastEnd;
		});
		AppTestSupport.idleUntil("the last-page note", 15000, () -> "已经加载到最后了~~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(new ArrayList<>(games.entrySet()), new ArrayList<>(rows.entrySet()));
		swipe(list, list.getWidth() / 2f, list.getHeight() - 20, list.getWidth() / 2f, 20);
		AppTestSupport.idleFor(500);
		assertEquals(pastEnd + 1, server.hits(LIST + "4"));
		assertEquals(0, server.hits(LIST + "5"));

		// a pull down at the top reloads the first page
		int firstPage = server.hits(LIST + "1");
		dragUntil("the pull-down", list, false, () -> server.hits(LIST + "1") > firstPage);
		// one page of ten under the pull header, the banner and the nav tiles
		AppTestSupport.idleUntil("the reloaded list", 20000, () -> list.getCount() == 10 + 3);
		assertEquals("热血传奇", ((TextView) list.findViewById(R.id.app_name)).getText().toString());
		// the banner row, bound again on each scroll and reload, keeps one picture a banner
		assertEquals(DataCenter.getInstance().getBigImgObjList().size(), AppTestSupport.bannerPictures(a).size());
	}

	@Test
	public void withTheServerDownTheHomeTabShowsItsNoNetworkPictureAndFillsWhenItIsBack() {
		StandInServer.stop();
		try {
			MainActivity a = startPastGuide();
			// the screen's own 2 s timer, well before JSONServerUtil gives up (3 retries, 10 s apart)
			AppTestSupport.idleUntil("the no-network picture", 8000, () -> background(a) == R.drawable.netless);
			assertNull(((XListView) a.findViewById(R.id.app_list_view)).getAdapter());

			// the server back: the retried requests fill the list (and none is left to answer into a later test)
			StandInServer.start();
			AppTestSupport.idleUntil("the retried requests", 40000, () -> {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t instanceof JSONServerUtil) {
						return false;
					}
				}
				return true;
			});
			AppTestSupport.idleUntil("the list", 5000, () -> background(a) == R.drawable.background_grey);
			assertFalse(DataCenter.getInstance().getAppObjList().isEmpty());
		} finally {
			StandInServer.start();
		}
	}

	private static int background(MainActivity a) {
		View home = a.findViewById(R.id.main_parent_relative);
		return home == null ? 0 : shadowOf(home.getBackground()).getCreatedFromResId();
	}
}
