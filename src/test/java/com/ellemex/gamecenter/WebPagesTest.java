package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ellemex.download.lib.DownloadUtils;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.uilib.ProgressWebView;
import com.ellemex.stub.StandInServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The web pages: the 分类 and 专题 tabs, 最新/推荐/排行, topic and H5 pages. A WebView renders nothing here: each
 * screen is checked by what it loads and by handing its WebViewClient the links the stand-in's page carries.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * The URL the 分类 tab (tab 1) loads.
	 */
	private static final String CATEGORY = "http://portal.example/gamehall/categoryGames";
	/**
	 * The URL the 专题 tab (tab 2) loads; one test points its fragment at a missing page by
	 * replacing gameSubjects in it.
	 */
	private static final String SUBJECTS = "http://portal.example/gamehall/gameSubjects";
	private MainActivity main;

	@Before
	public void startApp() {
		main = AppTestSupport.startApp(false);
		AppTestSupport.idleUntil("the home tiles", 20000, () -> main.findViewById(R.id.nav_newest) != null);
	}

	/** The hrefs of a page as the stand-in serves it. */
	private static List<String> hrefs(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		String html;
		try (InputStream in = c.getInputStream()) {
			// readAllBytes reads the whole body before it is decoded as UTF-8.
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> list = new ArrayList<>();
		// Captures the value of each double-quoted href attribute, in page order; single-quoted or
		// unquoted hrefs are not matched.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	/** The first link of the shown page that starts with prefix, or leads to that page of its host. */
	private static String link(WebView web, String prefix) throws Exception {
		for (String h : hrefs(shadowOf(web).getLastLoadedUrl())) {
			if (h.startsWith(prefix) || h.contains("/gamehall/" + prefix)) {
				return h;
			}
		}
		// The page has no matching link, which fails the test naming the page.
		throw new AssertionError("no " + prefix + " link on " + shadowOf(web).getLastLoadedUrl());
	}

	private static Intent nextStarted() {
		// Each call removes one intent from the application's queue and returns null once the
		// queue is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Hands the WebView's client a link, as a tap on it would. */
	private static void tap(WebView web, String href) {
		// Empties the queue so that the started call which follows sees only the intent from this
		// tap.
		while (nextStarted() != null) {
		}
		// The client must return true, meaning it handled the link itself; a link it passes back
		// to the view to load fails here.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href));
	}

	/** The WebView has loaded its last URL: it enters the history, and the clients hear of it. */
	private static void loaded(WebView web) {
		String url = shadowOf(web).getLastLoadedUrl();
		// The URL becomes a history entry, so a later link can be loaded on top of it and Back can
		// return to it.
		shadowOf(web).pushEntryToHistory(url);
		// Full progress is reported before onPageFinished, the order in which a device's WebView
		// reports them.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	/**
	 * Back on the page: a device's WebView, focused by the tap, hands the key to its OnKeyListener (Robolectric's
	 * WebView takes no focus and drops keys, so the listener is handed the key here).
	 */
	private static boolean back(WebView web) throws Exception {
		// mListenerInfo is View's private holder of its listeners and is read by reflection. If
		// the view has no listeners it is null, and the next lookup throws.
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object listeners = info.get(web);
		Field key = listeners.getClass().getDeclaredField("mOnKeyListener");
		key.setAccessible(true);
		// Returns whether the page's key listener consumed Back.
		return ((View.OnKeyListener) key.get(listeners)).onKey(web, KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		// The activity class is loaded by the name in the intent's component, so whatever screen
		// was started is built; setup() runs it up to resumed.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	private WebView tab(int index) {
		// Indexes 0 to 2 map to the three tab buttons; any other index throws.
		main.findViewById(new int[] { R.id.tab_rb_1, R.id.tab_rb_2, R.id.tab_rb_3 }[index]).performClick();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The tab click must switch the pager at once; there is no wait before this check.
		assertEquals(index, pager.getCurrentItem());
		// The fragment comes from the pager's adapter, and its view holds the page's WebView.
		return (WebView) ((MyViewPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.mywebview);
	}

	/** Taps a nav tile of the home list and opens the screen it starts. */
	private Activity tile(int id) throws Exception {
		// Empties the started-activity queue so that started reads the tile's own screen.
		while (nextStarted() != null) {
		}
		main.findViewById(id).performClick();
		// The started intent is built into its activity and returned resumed.
		return open(started("the tile's screen")).get();
	}

	private WebView page(int tileId) throws Exception {
		return (WebView) tile(tileId).findViewById(R.id.mywebview);
	}

	/** The topic page of the 专题 tab's first subject. */
	private WebView topic() throws Exception {
		// Tab 2 is the 专题 tab, whose page lists the subjects.
		WebView theme = tab(2);
		tap(theme, link(theme, "subjectGames?id="));
		// The topic screen keeps its WebView under topic_webview, not mywebview.
		return (WebView) open(started("the topic page")).get().findViewById(R.id.topic_webview);
	}

	/** A finger drags the page down and lets go. */
	private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
		long t = SystemClock.uptimeMillis();
		// A down at y 10, moves from 30 to 490 in 40 px steps (13 moves) and an up at 500 make the
		// pull.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 500; y += 40) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
		// The pull must have been long enough to start refreshing before the finger lifts.
		assertTrue(swipe.isRefreshing());
		// 300 ms is given for the spinner's animation to run.
		AppTestSupport.idleFor(300);
		// the spinner's animation has run; Robolectric's animation runner skips View.onAnimationEnd, which a
		// device's draw calls at its end and which tells the refresh listener
		Method end = swipe.getChildAt(1).getClass().getMethod("onAnimationEnd");
		// getMethod finds only public methods, so the child at index 1 must declare a public
		// onAnimationEnd, or NoSuchMethodException fails the pull.
		end.setAccessible(true);
		end.invoke(swipe.getChildAt(1));
	}

	/** The detail screen the link opened shows the game of the link's id. */
	private static void detailShown(Intent detail, String href) throws Exception {
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The game is looked up in DataCenter's map by the gameUrl extra, so the tap must have put
		// it there first.
		AppObject game = DataCenter.getInstance().getAppObjMap().get(detail.getStringExtra("gameUrl"));
		// The id is the text after the first colon; for example, appdetail:101 gives 101.
		assertEquals(href.substring(href.indexOf(':') + 1), game.getId());
		ActivityController<Activity> screen = open(detail);
		String name = ((TextView) screen.get().findViewById(R.id.game_name)).getText().toString();
		// The name is read first; the screen is then taken through pause, stop and destroy before
		// the loop opens the next one.
		screen.pause().stop().destroy();
		assertEquals(game.getName(), name);
	}

	@Test
	public void tabsLoadTheirPagesAndPullDownReloads() throws Exception {
		String[] urls = { CATEGORY, SUBJECTS };
		// i is 1 for the 分类 tab and 2 for the 专题 tab; urls is indexed from 0, hence i - 1.
		for (int i = 1; i <= 2; i++) {
			WebView web = tab(i);
			assertEquals(urls[i - 1], shadowOf(web).getLastLoadedUrl());
			hrefs(urls[i - 1]);
			int reloads = shadowOf(web).getReloadInvocations();
			pullDown((SwipeRefreshLayout) web.getParent());
			// A pull-down reloads the page exactly once.
			assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
			loaded(web);
			// After the page has finished loading, the spinner stops.
			assertFalse(((SwipeRefreshLayout) web.getParent()).isRefreshing());
		}
	}

	@Test
	public void navTilesOpenNewestAdviceRankAndGuessYouLike() throws Exception {
		// Four tiles, but urls holds only three entries; the fourth tile (猜你喜欢) is checked by its
		// title alone, hence the i < 3 guard.
		int[] tiles = { R.id.nav_newest, R.id.nav_advice, R.id.nav_sort, R.id.nav_package };
		String[] titles = { "最新游戏", "精品推荐", "排行榜", "猜你喜欢" };
		String[] urls = { "http://portal.example/newgames.html", "http://gamehall-host.example/gamehall/recGames",
				"http://gamehall.example/gamehall/rankGames" };
		for (int i = 0; i < 4; i++) {
			Activity screen = tile(tiles[i]);
			assertEquals(titles[i], ((TextView) screen.findViewById(R.id.header_title)).getText().toString());
			if (i < 3) {
				assertEquals(urls[i], shadowOf((WebView) screen.findViewById(R.id.mywebview)).getLastLoadedUrl());
				hrefs(urls[i]);
				assertTrue(AppTestSupport.texts(screen.findViewById(R.id.back_btn)).contains("返回"));
				// The screen's back button finishes it, so the next tile opens from the main
				// window.
				screen.findViewById(R.id.back_btn).performClick();
				assertTrue(screen.isFinishing());
			}
		}
	}

	@Test
	public void appdetailLinksOpenThatGamesDetail() throws Exception {
		// Each of these five pages must carry an appdetail: link, and each link opens that game's
		// detail screen.
		for (WebView web : Arrays.asList(tab(1), page(R.id.nav_newest), page(R.id.nav_advice), page(R.id.nav_sort),
				topic())) {
			String href = link(web, "appdetail:");
			tap(web, href);
			detailShown(started("the detail of " + href), href);
		}
	}

	@Test
	public void qihoLinksOpenTheStandInsQihooGame() throws Exception {
		StandInServer server = StandInServer.start();
		// Only these three pages are expected to carry a qihoappdetail: link.
		for (WebView web : Arrays.asList(tab(1), page(R.id.nav_advice), page(R.id.nav_sort))) {
			String href = link(web, "qihoappdetail:");
			// The request count for this game's path is taken first; for qihoappdetail:77, the
			// path ends in /id/77.
			int asked = server.hits("/gamehall/api/qiho/game/5/id/" + href.substring(href.indexOf(':') + 1));
			tap(web, href);
			detailShown(started("the 360 detail of " + href), href);
			assertEquals(asked + 1, server.hits("/gamehall/api/qiho/game/5/id/" + href.substring(href.indexOf(':') + 1)));
		}
	}

	@Test
	public void downloadLinksStartThatGamesDownload() throws Exception {
		AppTestSupport.setUpPhone(true); // on Wi-Fi, with a mounted card that has room for games
		// One service is created for the whole test and handed each page's command in turn.
		MainService downloads = Robolectric.buildService(MainService.class).create().get();
		for (WebView web : Arrays.asList(page(R.id.nav_newest), page(R.id.nav_advice), page(R.id.nav_sort), topic())) {
			List<String> links = hrefs(shadowOf(web).getLastLoadedUrl());
			// Only download: links are kept, in page order.
			links.removeIf(h -> !h.startsWith("download:"));
			String href = links.get(links.size() - 1); // the last one: another game on each page
			tap(web, href);
			// Any started service is accepted; its action is checked on the next line, within a
			// 15000 ms wait.
			Intent service = AppTestSupport.startedService("the download of " + href, 15000, i -> true);
			assertEquals(AppTestSupport.BEGIN, service.getAction());
			AppObject game = DataCenter.getInstance().getAppObjMap().get(service.getStringExtra("url"));
			assertEquals(href.substring(href.indexOf(':') + 1), game.getId());
			// Right after the tap, the game has status 1 and is in the download list, before the
			// service has run.
			assertEquals(1, game.getAppStatus());
			assertTrue(DataCenter.getInstance().getAppDownloadList().contains(game));
			// Robolectric does not run started services, so the command is handed to the service
			// here.
			downloads.onStartCommand(service, 0, 1);
			AppTestSupport.idleUntil("the bytes of " + game.getName(), 15000, () -> game.getPercent() > 0);
			// This game's download is stopped before the next page starts another one.
			DownloadUtils.getInstance().stopDownload(game.getId());
		}
	}

	@Test
	public void topicAndH5LinksOpenThosePages() throws Exception {
		// Each of these five pages must carry both a subjectGames link and an h5Games link.
		for (WebView web : Arrays.asList(tab(1), tab(2), page(R.id.nav_newest), page(R.id.nav_advice),
				page(R.id.nav_sort))) {
			String topic = link(web, "subjectGames");
			tap(web, topic);
			Intent shown = started(topic);
			assertEquals(TopicWebActivity.class.getName(), shown.getComponent().getClassName());
			Activity topicPage = open(shown).get();
			assertEquals("专题", ((TextView) topicPage.findViewById(R.id.header_title)).getText().toString());
			// The topic screen loads exactly the tapped link.
			assertEquals(topic, shadowOf((WebView) topicPage.findViewById(R.id.topic_webview)).getLastLoadedUrl());
			hrefs(topic);

			// The same page is tapped again for its H5 link; tap empties the queue of the topic
			// screen's start first.
			String h5 = link(web, "h5Games");
			tap(web, h5);
			shown = started(h5);
			assertEquals(WebGameActivity.class.getName(), shown.getComponent().getClassName());
			WebView h5Web = (WebView) open(shown).get().findViewById(R.id.h5game_webview);
			assertEquals(h5, shadowOf(h5Web).getLastLoadedUrl());
			hrefs(h5);
		}
	}

	@Test
	public void otherLinksLoadInPlaceAndBackGoesBack() throws Exception {
		// The topic page is opened first, then the category tab, which supplies the link for the
		// H5 page.
		WebView topic = topic();
		WebView category = tab(1);
		tap(category, link(category, "h5Games"));
		WebView h5 = (WebView) open(started("the H5 page")).get().findViewById(R.id.h5game_webview);
		// Each pair is a page and the prefix of a link that must load in place. On the H5 page,
		// h5Games?id= picks a link to another game of the same screen.
		for (Object[] c : new Object[][] { { topic, "subjectGames" }, { h5, "h5Games?id=" } }) {
			WebView web = (WebView) c[0];
			// The current page is made a history entry, so Back has something to return to.
			loaded(web);
			String first = web.getUrl();
			String other = link(web, (String) c[1]);
			tap(web, other);
			assertEquals(other, shadowOf(web).getLastLoadedUrl());
			// No activity was started: the link loaded in the same view.
			assertEquals(null, nextStarted());
			loaded(web);
			assertEquals(other, web.getUrl());
			// The key listener must consume Back and step the view back to the first URL.
			assertTrue(back(web));
			assertEquals(first, web.getUrl());
		}
	}

	/** The refresh button under the "no network" picture loads the page again. */
	private static void refreshLoadsAgain(WebView web, View root) {
		// Counted before the click, so exactly one reload is expected.
		int reloads = shadowOf(web).getReloadInvocations();
		root.findViewById(R.id.net_refresh).performClick();
		assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
		// After the click, the no-network picture is hidden and the page's container is shown
		// again, with no wait in between.
		assertEquals(View.GONE, root.findViewById(R.id.frame_netless).getVisibility());
		assertEquals(View.VISIBLE, ((View) web.getParent()).getVisibility());
	}

	@Test
	public void themeShowsNoNetworkOn404OrLoadErrorAndRefreshLoadsAgain() throws Exception {
		WebView web = tab(2);
		// Two levels up from the WebView is the fragment view that holds both the refresh layout
		// and the no-network frame.
		View root = (View) web.getParent().getParent();
		View netless = root.findViewById(R.id.frame_netless);
		assertEquals(View.GONE, netless.getVisibility());
		// the page goes missing on the stand-in: the HEAD check of a pull-down is answered 404
		Field url = ThemeFragent.class.getDeclaredField("gameHallUrl");
		url.setAccessible(true);
		Object theme = ((MyViewPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(2);
		url.set(theme, SUBJECTS.replace("gameSubjects", "noSuchSubjects"));
		pullDown((SwipeRefreshLayout) web.getParent());
		// The HEAD check runs asynchronously, so the test waits for the picture.
		AppTestSupport.idleUntil("the no-network picture", 15000, () -> netless.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ((View) web.getParent()).getVisibility());
		// The real URL is restored first, so the refresh below targets an existing page.
		url.set(theme, SUBJECTS);
		refreshLoadsAgain(web, root);

		// the load fails for want of network
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
				SUBJECTS);
		// A load error shows the no-network picture at once, with no wait.
		assertEquals(View.VISIBLE, netless.getVisibility());
		refreshLoadsAgain(web, root);
	}

	@Test
	public void h5PageShowsAndBackCloses() throws Exception {
		WebView category = tab(1);
		String h5 = link(category, "h5Games");
		tap(category, h5);
		Activity screen = open(started("the H5 page")).get();
		WebView web = (WebView) screen.findViewById(R.id.h5game_webview);
		assertEquals(h5, shadowOf(web).getLastLoadedUrl());
		// The H5 page links to its own games with the tapped URL as their prefix.
		assertTrue(link(web, "h5Games?id=").startsWith(h5));
		ProgressWebView page = (ProgressWebView) web;
		// A progress of 40 shows the bar at that value.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, page.progressbar.getVisibility());
		assertEquals(40, page.progressbar.getProgress());
		loaded(web);
		// Once loading has finished, the bar is hidden and the page is shown.
		assertEquals(View.GONE, page.progressbar.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		// the game's script calls alert(): it is answered, so the script goes on
		boolean[] answered = { false };
		// The chrome client must return true and confirm the result; confirming calls the lambda,
		// which sets the flag.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, h5, "Game over", new JsResult(r -> answered[0] = true)));
		assertTrue(answered[0]);
		tap(web, "appdetail:101?from=h5"); // a detail link whose id is not a plain number is left alone
		screen.findViewById(R.id.back_btn).performClick();
		assertTrue(screen.isFinishing());
	}
}
