/*
 * Runs a game's download through DownloadUtils against StandInServer and checks it only through
 * what reaches MessageCenter and the disk. loadGame builds a fresh app state, registers one
 * listener that files progress, stop and failure messages into three lists, and waits until the
 * named game appears in DataCenter's list. The tests stop a download, resume it and compare the
 * result with the server's bytes; let a missing APK fail; and run SegmentationDownloadFile
 * directly over a position file written by hand. A finished download shows up as a stop message
 * after progress has reached 1.0.
 */
package com.ellemex.download.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import com.ellemex.gamecenter.AppTestSupport;
import com.ellemex.gamecenter.Global;
import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithKeyValue;
import com.ellemex.message.lib.MessageWithString;
import com.ellemex.stub.StandInServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** A game's download as MainService runs it: DownloadUtils → BatchDownloadFile → DownLoadDataCenter. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Message payloads in arrival order. JUnit makes a new test object for each test, so every
	 * test starts with empty lists.
	 */
	private final List<Double> progress = new ArrayList<>();
	private final List<String> stopped = new ArrayList<>();
	private final List<String> failed = new ArrayList<>();

	/**
	 * Order matters: the server is started and the singletons are dropped before DataCenter and
	 * DownLoadDataCenter are initialised, so no listener or list from an earlier test survives.
	 */
	private AppObject loadGame(String name) {
		StandInServer.start();
		AppTestSupport.resetApp();
		Application app = RuntimeEnvironment.getApplication();
		DataCenter.getInstance().init(app);
		DownLoadDataCenter.getInstance().initInService(app);
		TipCenter.getInstance(null);
		MessageListenerDelegate listener = new MessageListenerDelegate() {
			public void getMessage(BaseMessage msg) {
				// Only three ids are registered below, so a message that is neither progress nor
				// stop carries the failure id.
				if (msg.getMsgId().equals("MSG_GC_CTRL_DOWNLADING")) {
					progress.add((Double) ((MessageWithKeyValue) msg).getValue());
				} else if (msg.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_STOPED")) {
					stopped.add(((MessageWithString) msg).getString());
				} else {
					failed.add(((MessageWithString) msg).getString());
				}
			}

			public void onListenerExit() {
			}
		};
		MessageCenter.getInstance().registerListener(listener, "MSG_GC_CTRL_DOWNLADING");
		MessageCenter.getInstance().registerListener(listener, "MSG_GC_CTRL_DOWNLAD_STOPED");
		MessageCenter.getInstance().registerListener(listener, "MSG_GC_CTRL_DOWNLAD_FAILED");
		// Requests pages 1 to 3 and waits up to 15 s for the game. If it never appears, idleUntil
		// fails the test, so the null below is reached only if the list has since lost the game.
		for (int page = 1; page <= 3; page++) {
			NetCenter.getInstance().getAppList(page);
		}
		AppTestSupport.idleUntil(name + " in the list", 15000, () -> {
			for (AppObject o : DataCenter.getInstance().getAppObjList()) {
				if (o.getName().equals(name)) {
					return true;
				}
			}
			return false;
		});
		for (AppObject o : DataCenter.getInstance().getAppObjList()) {
			if (o.getName().equals(name)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * The reference copy: the whole body the server serves at this URL.
	 */
	private static byte[] serverBytes(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * The full URL is fetched and the game id names the file in dir. The relative URL is what the
	 * stop and failure messages carry, as the asserts on stopped.get(0) and failed.get(0) check.
	 */
	private static void download(AppObject game, File dir) {
		DownloadUtils.getInstance().download(Global.g_base_url + game.getUrl(), game.getId(), dir.getPath(), 2,
				game.getUrl(), false);
	}

	@Test
	public void downloadStopsKeepingItsPositionAndResumesToTheSameBytes() throws Exception {
		AppObject game = loadGame("三国志·群雄");
		File dir = Files.createTempDirectory("dl").toFile();
		File apk = new File(dir, game.getId() + ".apk");
		File position = new File(dir, "tmp/" + game.getId() + ".position");

		download(game, dir);
		AppTestSupport.idleUntil("some progress", 15000, () -> !progress.isEmpty());
		// Stops after the first progress message, so the APK is partial: the position file in tmp
		// must remain and the last fraction must be below 1.0.
		DownloadUtils.getInstance().stopDownload(game.getId());
		AppTestSupport.idleUntil("the stop", 15000, () -> !stopped.isEmpty());
		assertTrue(position.exists());
		assertTrue(progress.get(progress.size() - 1) < 1.0);
		long partial = apk.length();

		// Cleared so that the next stop message and the progress values read belong to the resumed
		// run.
		progress.clear();
		stopped.clear();
		download(game, dir);
		AppTestSupport.idleUntil("the end", 30000, () -> !stopped.isEmpty());
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
		// A finished run removes the position file. partial > 0 shows that the resume began from a
		// non-empty file.
		assertFalse(position.exists());
		assertTrue(partial > 0);
		assertArrayEquals(serverBytes(Global.g_base_url + game.getUrl()), Files.readAllBytes(apk.toPath()));
		assertEquals(game.getUrl(), stopped.get(0));
		assertTrue(failed.isEmpty());
	}

	@Test
	public void aMissingApkEndsInTheFailedState() throws Exception {
		AppObject game = loadGame("疯狂赛车");
		File dir = Files.createTempDirectory("dl").toFile();
		download(game, dir);
		AppTestSupport.idleUntil("the failure", 15000, () -> !failed.isEmpty());
		assertEquals(game.getUrl(), failed.get(0));
		assertFalse(new File(dir, game.getId() + ".apk").exists());

		// a failure arriving for a game no longer in the app map is dropped
		Message gone = new Message();
		// A hand-built failure message: what marks a failure, and the url key names a file whose
		// game is not in the app map.
		gone.what = DownLoadDataCenter.HANDLER_MSG_FAILED;
		gone.getData().putString("url", "apk/0/gone.apk");
		DownLoadDataCenter.getInstance().sendMessage(gone);
		// Idles 100 ms so the handler has run before failed is counted again.
		AppTestSupport.idleFor(100);
		assertEquals(1, failed.size());
	}

	@Test
	public void aSegmentedDownloadWhosePositionFileSaysCompleteEndsFinished() throws Exception {
		AppObject game = loadGame("三国志·群雄");
		DataCenter.getInstance().getAppObjMap().put(game.getId(), game); // its messages name the file, not the url
		File dir = Files.createTempDirectory("dl").toFile();
		String url = Global.g_base_url + game.getUrl();
		// Writes the whole APK plus a .apk.position file holding two longs, both the full length,
		// which the test name calls complete.
		long length = serverBytes(url).length;
		Files.write(new File(dir, game.getId() + ".apk").toPath(), serverBytes(url));
		new File(dir, "tmp").mkdirs();
		try (DataOutputStream pos = new DataOutputStream(
				new FileOutputStream(new File(dir, "tmp/" + game.getId() + ".apk.position")))) {
			pos.writeLong(length);
			pos.writeLong(length);
		}
		// run() executes on the test thread. Its messages reach the listener only once the main
		// looper is idled below.
		new SegmentationDownloadFile(new DownloadInfo(url, game.getId(), dir.getPath(), 1, game.getUrl(), false)).run();
		AppTestSupport.idleUntil("the stop", 5000, () -> !stopped.isEmpty());
		assertTrue(failed.isEmpty());
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
	}
}
