package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.BEGIN;
import static com.ellemex.gamecenter.AppTestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.stub.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import me.maxwin.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SearchActivity as the user reaches it from the running main window, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * The toast text that both the last page of results and an empty result end with; two tests
	 * wait for it to become the latest toast.
	 */
	private static final String END = "已经加载到最后了~~";
	private MainActivity main;
	private SearchActivity search;
	private XListView list;
	/**
	 * Filled by AppTestSupport.listen with each MSG_GC_NET_GET_KEYWORD message, so a non-empty
	 * list means the hot words have arrived.
	 */
	private List<String> hotWordMessages;

	@Before
	public void startMain() {
		StandInServer.start();
		AppTestSupport.resetApp();
		AppTestSupport.setUpPhone(true);
		// Registered before launch, so the keyword message that launching brings about is not
		// missed.
		hotWordMessages = AppTestSupport.listen("MSG_GC_NET_GET_KEYWORD");
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger works this phone
		main = AppTestSupport.launch(AppTestSupport.launcher(), false);
	}

	/** The main window's search button, or a touch on its search box. */
	private void openSearch(boolean byBox) {
		// start asserts that the intent's keywordList contains 传奇, which can only hold once the
		// keyword answer has been received.
		AppTestSupport.idleUntil("the hot words", 10000, () -> !hotWordMessages.isEmpty());
		if (byBox) {
			// Only an ACTION_DOWN at (5, 5) is sent, with no ACTION_UP; the test expects that
			// single down event to start the search screen.
			main.findViewById(R.id.content).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		} else {
			main.findViewById(R.id.serch_btn).performClick();
		}
		// getNextStartedActivity removes the intent from the shadow's queue, so a second
		// openSearch in the same test reads only its own start.
		start(shadowOf(main).getNextStartedActivity());
	}

	private void start(Intent i) {
		assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("keywordList").contains("传奇"));
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// for the lookups that follow.
		search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
		list = search.findViewById(R.id.app_list);
	}

	private List<String> hotWords() {
		List<String> words = new ArrayList<>();
		// All eight keyword slots must be visible; a hidden slot fails the assertion instead of
		// adding stale text.
		for (int id : new int[] { R.id.keyword1, R.id.keyword2, R.id.keyword3, R.id.keyword4, R.id.keyword5,
				R.id.keyword6, R.id.keyword7, R.id.keyword8 }) {
			TextView v = search.findViewById(id);
			assertEquals(View.VISIBLE, v.getVisibility());
			words.add(v.getText().toString());
		}
		return words;
	}

	private int games() {
		// Header views are counted by getCount, so they are subtracted; a list holding only its
		// headers reports 0 games.
		return list.getCount() - list.getHeaderViewsCount();
	}

	/** Waits until the list shows n games. */
	private void awaitGames(int n) {
		// Both conditions are needed: the list is GONE while hot words show, and it can be visible
		// before the answer fills it. layout afterwards lays out the rows so that row() finds
		// child views.
		AppTestSupport.idleUntil(n + " games", 10000, () -> list.getVisibility() == View.VISIBLE && games() == n);
		layout(search);
	}

	private void type(String word) {
		((EditText) search.findViewById(R.id.search_edit)).setText(word);
	}

	private View row(int position) {
		// ListView children cover only the visible rows, so the index is shifted. For example,
		// with 1 header, position 13 and first visible position 10, the child index is 1 + 13 - 10
		// = 4.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	/** A finger dragging the list up by 500 px. */
	private void dragUp() {
		// The list is laid out first so it has a size, and touches inside it reach it.
		layout(search);
		// Every event shares the timestamp t, so the gesture takes no time in the event stream.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
		// Moves go from 580 down to 100 in 20 px steps (25 moves), after a down at 600, which
		// makes the 500 px upward drag.
		for (int y = 580; y >= 100; y -= 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 100, 0));
		layout(search);
	}

	@Test
	public void opensWithHotWordsAndIconsThatChangeAndOpenTheirGame() {
		openSearch(true);
		assertEquals(Arrays.asList("传奇", "三国", "消消乐", "跑酷", "仙侠", "捕鱼", "斗地主", "塔防"), hotWords());
		TableRow icons = search.findViewById(R.id.search_rec_icon_row1);
		TableRow icons2 = search.findViewById(R.id.search_rec_icon_row2);
		// The recommended icons arrive later and are split over two rows, so the wait is on their
		// combined count of 10.
		AppTestSupport.idleUntil("the icons", 10000, () -> icons.getChildCount() + icons2.getChildCount() == 10);

		search.findViewById(R.id.key_change).performClick();
		// After key_change, four other words come first, and the former first four follow them.
		assertEquals(Arrays.asList("赛车", "麻将", "西游", "武侠", "传奇", "三国", "消消乐", "跑酷"), hotWords());
		View before = icons.getChildAt(0);
		// StandInServer.start() returns the server, whose request count is taken here so that
		// exactly one more request is expected after the tap.
		int asked = StandInServer.start().hits("/gamehall/api/game/search/rec/");
		search.findViewById(R.id.icon_change).performClick();
		// New icons replace the row's children, so a different first child shows that the answer
		// has been applied.
		AppTestSupport.idleUntil("new icons", 10000, () -> icons.getChildAt(0) != before);
		assertEquals(asked + 1, StandInServer.start().hits("/gamehall/api/game/search/rec/"));
		assertEquals(10, icons.getChildCount() + icons2.getChildCount());

		icons.getChildAt(0).performClick(); // the most downloaded game
		Intent detail = AppTestSupport.started("a new screen");
		// The first icon's game id passed to the detail screen.
		assertEquals("125", detail.getStringExtra("gameId"));
		AppDetailActivity page = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
		TextView name = page.findViewById(R.id.game_name);
		// The detail page fills its name asynchronously, so the test waits for non-empty text.
		AppTestSupport.idleUntil("the detail page", 10000, () -> name.getText().length() > 0);
		assertEquals("斗地主大师", name.getText().toString());
	}

	@Test
	public void searchesByHotWordKeyboardAndButtonAndAResultOpensAndDownloads() {
		openSearch(false);
		search.findViewById(R.id.keyword3).performClick(); // 消消乐
		search.findViewById(R.id.trace_root_view).performClick(); // a tap beside the box: no view has the focus
		awaitGames(1);
		String shown = AppTestSupport.texts(row(0));
		// texts joins a row's texts with newlines: the button label, the game name, then its size.
		assertTrue(shown, shown.startsWith("下载\n开心消消乐\n0.09M\n"));

		row(0).findViewById(R.id.cell).performClick();
		Intent detail = AppTestSupport.started("a new screen");
		AppDetailActivity page = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
		assertEquals("开心消消乐", ((TextView) page.findViewById(R.id.game_name)).getText().toString());

		// The first search result is taken before the download tap, so its status can be watched
		// after the service runs.
		AppObject game = DataCenter.getInstance().getSearchAppObjList().get(0);
		row(0).findViewById(R.id.download_btn).performClick();
		// Waits up to 5000 ms for a started service intent whose action is BEGIN.
		Intent download = AppTestSupport.startedService("the download", 5000, i -> BEGIN.equals(i.getAction()));
		assertEquals(game.getUrl(), download.getStringExtra("url"));
		// Robolectric records startService without running the service, so MainService is built
		// here and handed the command.
		Robolectric.buildService(MainService.class, download).create().startCommand(0, 1);
		// the row's 安装 can wait for the next refresh: the list drops refreshes closer than 500 ms
		AppTestSupport.idleUntil("the download", 20000, () -> game.getAppStatus() == 3);

		// Setting text alone does not search; the editor action on the next line does.
		type("三国");
		((EditText) search.findViewById(R.id.search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitGames(1);
		// The second search replaces the list with one 三国 result.
		assertTrue(AppTestSupport.texts(row(0)).startsWith("下载\n三国志·群雄\n"));

		type("传奇");
		search.findViewById(R.id.search_text).performClick(); // the 搜索 beside the box
		// A 传奇 search fills the first page with 10 games.
		awaitGames(10);
		assertTrue(AppTestSupport.texts(row(0)).startsWith("下载\n热血传奇\n0.18M\n"));
		// The first row's hor_linear holds three children.
		assertEquals(3, ((LinearLayout) row(0).findViewById(R.id.hor_linear)).getChildCount());
		assertTrue(AppTestSupport.texts(row(1)).startsWith("下载\n蓝月传奇\n"));
	}

	@Test
	public void reachingTheEndLoadsTheNextPagesThenSaysItIsTheLast() {
		openSearch(false);
		type("传奇");
		// search_btn is a different control from the search_text tapped in the previous test; both
		// start a search.
		search.findViewById(R.id.search_btn).performClick();
		awaitGames(10);
		// Each poll drags again until the second page brings the total from 10 to 14 games.
		AppTestSupport.idleUntil("the second page", 10000, () -> {
			dragUp();
			return games() == 14;
		});
		// Dragging continues until the end-of-list toast appears; the next assertion checks that
		// it added no games.
		AppTestSupport.idleUntil("the end", 10000, () -> {
			dragUp();
			return END.equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(14, games());
		// The last visible position is the list's last item, so the list is scrolled to its
		// bottom.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// row(13) is the fourteenth and last game, which is visible after the drags.
		assertTrue(AppTestSupport.texts(row(13)).startsWith("下载\n至尊传奇\n0.17M\n"));
	}

	@Test
	public void noMatchShowsNoGamesAndClearingShowsTheHotWords() {
		openSearch(false);
		type("没有这个游戏");
		search.findViewById(R.id.search_btn).performClick();
		// A search with no match also ends with the end-of-list toast, while the list stays
		// visible and empty.
		AppTestSupport.idleUntil("the answer", 10000, () -> END.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0, games());

		// Clearing the box switches back to the hot words with no wait in between, so the switch
		// happens within setText.
		type("");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_keyword).getVisibility());
		assertEquals("传奇", hotWords().get(0));
	}

	@Test
	public void shortcutsCloseSearchAndSwitchTheMainTab() {
		// The main window's pager, read later to see which tab the shortcuts selected.
		android.support.v4.view.ViewPager pager = main.findViewById(R.id.pager);
		openSearch(false);
		search.findViewById(R.id.search_ctrl_left).performClick();
		// The left shortcut selects pager item 2 and finishes the search screen.
		AppTestSupport.idleUntil("the 专题 tab", 5000, () -> pager.getCurrentItem() == 2);
		assertTrue(search.isFinishing());

		// The hot words have already arrived, so the wait in openSearch passes at once and only
		// the new start is read.
		openSearch(false);
		search.findViewById(R.id.search_ctrl_right).performClick();
		AppTestSupport.idleUntil("the 摇一摇 tab", 5000, () -> pager.getCurrentItem() == 3);
		assertTrue(search.isFinishing());
	}

	@Test
	public void backClosesSearch() {
		openSearch(false);
		// The back button finishes the screen directly, without waiting on the looper.
		search.findViewById(R.id.search_back_btn).performClick();
		assertTrue(search.isFinishing());
	}
}

