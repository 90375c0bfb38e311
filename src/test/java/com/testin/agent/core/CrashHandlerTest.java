/*
 * Simulates two process starts, offline then online, each ending with MainActivity having
 * installed the agent's crash handler as the default, and throws on a fresh thread after each. It
 * expects every crash to reach the recording handler installed beforehand, and the offline report
 * to reach StandInServer only after the online start.
 */
package com.testin.agent.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ellemex.gamecenter.AppTestSupport;
import com.ellemex.gamecenter.MainActivity;
import com.ellemex.stub.StandInServer;
import com.testin.agent.TestinAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash reports: MainActivity's TestinAgent.init makes CrashHandler the default handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	private final List<Throwable> platform = new ArrayList<>();

	/** A new process: the agent not yet started, the platform's handler the default one. */
	private void startProcess(boolean network) throws Exception {
		// TestinAgent.init returns at once while sStarted is true, so both statics are cleared to
		// let the second start install a handler again.
		for (Class<?> c : new Class<?>[] { TestinAgent.class, CrashHandler.class }) {
			Field f = c.getDeclaredField(c == TestinAgent.class ? "sStarted" : "instance");
			f.setAccessible(true);
			f.set(null, c == TestinAgent.class ? (Object) false : null);
		}
		// Stands in for the platform's handler; the test expects the agent's handler, installed
		// later, to pass each throwable on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));
		NetworkInfo info = network ? AppTestSupport.network(ConnectivityManager.TYPE_WIFI) : null;
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		AppTestSupport.resetApp();
		Robolectric.buildActivity(MainActivity.class).create();
		// The agent starts on its own thread, so the test idles until the default handler has been
		// replaced.
		AppTestSupport.idleUntil("the crash handler", 10000,
				() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
	}

	private static void crash(String what) throws InterruptedException {
		Thread t = new Thread(() -> {
			throw new IllegalStateException(what);
		});
		t.start();
		// The default handler runs on the dying thread, so join also waits for the handler to
		// finish before the asserts run.
		t.join();
	}

	private static int reportsWith(String what) {
		int n = 0;
		for (Object r : StandInServer.start().getCrashReports()) {
			n += String.valueOf(r).contains("IllegalStateException: " + what) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void anUncaughtExceptionIsReportedThenHandedOnAndOneWithoutNetworkGoesWithTheNext() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			StandInServer.start();
			startProcess(false);
			crash("离线时崩溃");
			assertEquals(1, platform.size()); // handed on to the platform's handler
			assertEquals(0, reportsWith("离线时崩溃")); // kept on the phone

			startProcess(true);
			crash("在线时崩溃");
			assertEquals(2, platform.size());
			AppTestSupport.idleUntil("both reports", 10000, () -> reportsWith("离线时崩溃") > 0 && reportsWith("在线时崩溃") > 0);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
