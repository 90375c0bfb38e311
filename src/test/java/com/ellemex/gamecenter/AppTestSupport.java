package com.ellemex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellemex.download.lib.DownLoadDataCenter;
import com.ellemex.download.lib.DownloadUtils;
import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.stub.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** What the tests share: starting the app as a phone does, the phone, and running the main looper until a state. */
public final class AppTestSupport {
	/** The action of the intents that start a game's download in MainService. */
	public static final String BEGIN = "com.ellemex.gamecenter.ACTION_DOWNLAD_BEGIN";

	private AppTestSupport() {
	}

	/** A new process against the stand-in, started by the launcher (see launch). */
	public static MainActivity startApp(boolean banner) {
		StandInServer.start();
		resetApp();
		return launch(launcher(), banner);
	}

	/** The launcher's intent for MainActivity. */
	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.ellemex.gamecenter", MainActivity.class.getName());
	}

	/** MainActivity started by intent, the first-run guide left with Back; waits for the home list (and banner). */
	public static MainActivity launch(Intent intent, boolean banner) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// On a first run MainActivity starts the guide. Later runs may start nothing.
		Intent guide = shadowOf(main).getNextStartedActivity();
		if (guide != null) {
			Robolectric.buildActivity(GuideActivity.class, guide).setup().get().onBackPressed();
		}
		idleUntil(banner ? "the home list and banner" : "the home list", 20000, () -> DataCenter.getInstance()
				.getAppObjList().size() > 0 && (!banner || DataCenter.getInstance().getBigImgObjList().size() > 0));
		return main;
	}

	/** The phone: SD card mounted with room for games, on Wi-Fi or else on a mobile network. */
	public static void setUpPhone(boolean wifi) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1<<20 blocks, with half of them free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(network(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE));
	}

	/** A connected network of this type. */
	public static NetworkInfo network(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	/** Android's record of an installed package. */
	public static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Lays the window out on the phone's 480x800 screen. */
	public static View layout(Activity a) {
		return layout(a, 800);
	}

	/** Lays the window out 480 wide and this high. */
	public static View layout(Activity a, int height) {
		View root = a.getWindow().getDecorView();
		// Exact specs make the window 480 wide whatever its content, so lists create rows and find
		// sees a measured tree.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
		return root;
	}

	/** Taps a view of a started activity and builds the activity it starts. */
	public static <T extends Activity> T tapToOpen(Activity from, View view, Class<T> cls) {
		view.performClick();
		// peek leaves the intent queued, so the get below still returns it.
		idleUntil(cls.getSimpleName(), 5000, () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if the first activity started is not cls, even if cls comes later.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The next activity the app starts, whatever it is. */
	public static Intent started(String what) {
		return started(what, 15000, i -> true);
	}

	/** The next activity of this class the app starts. */
	public static Intent started(Class<?> cls) {
		return started(cls.getSimpleName(), 5000, i -> i.getComponent() != null
				&& i.getComponent().getClassName().equals(cls.getName()));
	}

	/** The installer the app asks Android for: its next ACTION_VIEW. */
	public static Intent installer() {
		return started("the installer", 20000, i -> Intent.ACTION_VIEW.equals(i.getAction()));
	}

	/** Waits for the app to start an activity matching match, dropping the others started meanwhile. */
	public static Intent started(String what, long timeoutMs, Predicate<Intent> match) {
		return next(what, timeoutMs, match, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Waits for the app to start a service matching match, dropping the others started meanwhile. */
	public static Intent startedService(String what, long timeoutMs, Predicate<Intent> match) {
		return next(what, timeoutMs, match, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private static Intent next(String what, long timeoutMs, Predicate<Intent> match, Supplier<Intent> queue) {
		// An array, so the lambda can hand the match out.
		Intent[] found = new Intent[1];
		idleUntil(what, timeoutMs, () -> {
			// Drains the queue: intents that do not match are consumed and lost to later calls.
			for (Intent i; (i = queue.get()) != null;) {
				if (match.test(i)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The ids of the messages of these kinds the app sends from now on. */
	public static List<String> listen(String... msgIds) {
		List<String> got = new ArrayList<>();
		// Never unregistered, so the list keeps growing until the MessageCenter instance is
		// dropped.
		MessageListenerDelegate listener = new MessageListenerDelegate() {
			public void getMessage(BaseMessage msg) {
				got.add(msg.getMsgId());
			}

			public void onListenerExit() {
			}
		};
		for (String id : msgIds) {
			MessageCenter.getInstance().registerListener(listener, id);
		}
		return got;
	}

	/** Drops the app's singletons, so that a test starts like a new process. */
	public static void resetApp() {
		for (Class<?> c : new Class<?>[] { MessageCenter.class, DataCenter.class, NetCenter.class, TipCenter.class,
				DownloadUtils.class, DownLoadDataCenter.class }) {
			try {
				// Each class must keep its instance in a static m_inst field. Renaming it makes
				// every reset throw.
				Field f = c.getDeclaredField("m_inst");
				f.setAccessible(true);
				// With the field null, the next getInstance builds a fresh object.
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper until condition holds; fails after timeoutMs. */
	public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idles before each check, so posted work runs. The condition is checked once more
			// after the deadline passes, before failing.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Lets worker threads move on between rounds of the looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The pictures behind the banner's pages: the image views its pager's adapter pages through. */
	public static List<?> bannerPictures(Activity a) throws ReflectiveOperationException {
		// Reads the adapter's private list by reflection and depends on that field name.
		Field f = BannerPagerAdapter.class.getDeclaredField("m_big_imgview_list");
		f.setAccessible(true);
		return (List<?>) f.get(((ViewPager) a.findViewById(R.id.banner_pager)).getAdapter());
	}

	/** Runs the main looper for ms. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The timeout is 60 s past ms, so the time condition is met long before fail is reached.
		idleUntil(ms + " ms", ms + 60000, () -> System.currentTimeMillis() >= end);
	}

	/** The texts of the shown views under root, one a line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden views and everything under them are left out.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no line. Every other text ends with '\n', the last one included.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
