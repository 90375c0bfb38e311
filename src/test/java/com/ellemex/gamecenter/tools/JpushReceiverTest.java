package com.ellemex.gamecenter.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.ellemex.gamecenter.AppDetailActivity;
import com.ellemex.gamecenter.AppTestSupport;
import com.ellemex.gamecenter.MainActivity;
import com.ellemex.stub.StandInServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A tapped push notice: the JPush SDK broadcasts NOTIFICATION_OPENED with the notice's extras. */
@RunWith(RobolectricTestRunner.class)
public class JpushReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent open(String extras) {
		// Category and package are both the app's own, and the notice id is fixed at 7; the extras
		// string goes in EXTRA_EXTRA and may be null.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extras)
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
		// Robolectric delivers broadcasts on the main looper, so it is idled before the started
		// activity is read.
		ShadowLooper.idleMainLooper();
		// Returns null if the receiver started nothing, and the caller's getComponent then throws.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aNoticeWithAGameIdOpensItsDetailPageAndOneWithoutOpensTheMainWindow() {
		StandInServer.start();
		AppTestSupport.resetApp();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy(); // a process the tap starts: MainActivity has not run
		}
		// A notice for game 102.
		Intent detail = open("{\"gameId\":\"102\"}");
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		AppDetailActivity page = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
		AppTestSupport.idleUntil("the game's details", 15000,
				() -> AppTestSupport.texts(page.getWindow().getDecorView()).contains("蓝月传奇"));

		assertEquals(MainActivity.class.getName(), open("{\"msgType\":\"news\"}").getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), open(null).getComponent().getClassName()); // a notice with no extras
	}
}
