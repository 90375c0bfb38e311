package com.ellemex.gamecenter.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.ellemex.gamecenter.AppTestSupport;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request/answer path: NetCenter → JSONServerUtil → NetHandler → MessageCenter → DataCenter. */
@RunWith(RobolectricTestRunner.class)
public class NetPathTest {
	/**
	 * One entry per refresh message, so its size counts how many answers were applied.
	 */
	private List<String> refreshes;

	@Before
	public void setUp() {
		StandInServer.start();
		AppTestSupport.resetApp();
		DataCenter.getInstance().init(RuntimeEnvironment.getApplication());
		refreshes = AppTestSupport.listen("MSG_GC_CTRL_LIST_REFLASH");
	}

	private static List<String> names(List<AppObject> list) {
		List<String> names = new ArrayList<>();
		for (AppObject o : list) {
			names.add(o.getName());
		}
		return names;
	}

	@Test
	public void homeListAndBannerFillFromTheServerAndAPagePastTheEndChangesNothing() {
		DataCenter data = DataCenter.getInstance();
		NetCenter.getInstance().getBigImg();
		NetCenter.getInstance().getAppList(1);
		// Two requests were made, so at least two refreshes mean both the banner and the list have
		// arrived.
		AppTestSupport.idleUntil("list and banner", 15000, () -> refreshes.size() >= 2);

		assertEquals(10, data.getAppObjList().size());
		assertEquals(5, data.getBigImgObjList().size());
		assertEquals("热血传奇", data.getAppObjList().get(0).getName());
		assertTrue(data.getAppObjMap().containsKey(data.getAppObjList().get(0).getUrl()));
		assertEquals(2, data.getListNum());

		NetCenter.getInstance().getAppList(2);
		NetCenter.getInstance().getAppList(3);
		AppTestSupport.idleUntil("pages 2 and 3", 15000, () -> refreshes.size() >= 4);
		// Pages 2 and 3 are appended after page 1, giving 28 games in all.
		assertEquals(28, data.getAppObjList().size());
		List<String> before = names(data.getAppObjList());

		NetCenter.getInstance().getAppList(4);
		// The wait is on isMainListLast rather than a refresh, because the page past the end sends
		// none; the count stays at 4 below.
		AppTestSupport.idleUntil("the page past the end", 15000, data::isMainListLast);
		assertEquals(before, names(data.getAppObjList()));
		assertEquals(4, refreshes.size());
	}

	@Test
	public void aRefusedOrUnansweredRequestEndsAndAnAnswerThatIsNoNumberIsIgnored() throws Exception {
		List<String> failures = AppTestSupport.listen("MSG_GC_NET_NO_NETWORK");
		new JSONServerUtil("http://gamehall-server.example/gamehall/api/no/such", new JSONObject(), new NetHandler(),
				NetHandler.id_get_app_list, JSONServerUtil.METHOD_GET).start();
		AppTestSupport.idleUntil("the failure of a 404", 5000, () -> failures.size() == 1);

		// a request nobody waits for, its three retries spent: it ends
		JSONServerUtil upload = new JSONServerUtil("http://unknown-host.example/", new JSONObject(), null,
				NetHandler.id_game_data_upload, JSONServerUtil.METHOD_GET);
		// timeoutTimes is private and is set to 3 by reflection, so the retries are already spent.
		Field tries = JSONServerUtil.class.getDeclaredField("timeoutTimes");
		tries.setAccessible(true);
		tries.setInt(upload, 3);
		upload.start();
		// The thread gets up to 5000 ms; it must have ended by then.
		upload.join(5000);
		assertFalse(upload.isAlive());

		// An empty string and a missing payload go to a handler that expects a number; the test
		// passes if idling the looper throws nothing.
		new NetHandler().obtainMessage(NetHandler.id_get_recharge_show, "").sendToTarget();
		new NetHandler().obtainMessage(NetHandler.id_get_recharge_show).sendToTarget();
		AppTestSupport.idleFor(100);
	}

	/** A class the app never saves, which says when it is read. */
	static class Foreign implements Serializable {
		/**
		 * Static because readObject sets it on the deserialized instance, which the test never
		 * sees.
		 */
		static boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	@Test
	public void aSavedListReadsBackAndACacheFileOfAnotherClassIsRefused() throws Exception {
		File file = Files.createTempFile("list", ".dat").toFile();
		ArrayList<AppObject> saved = new ArrayList<>();
		saved.add(new AppObject());
		saved.get(0).setName("热血传奇");
		// The list is written and then read back into a fresh list and map.
		DataSaveUtil.appListWriterFun(file, saved);
		ArrayList<AppObject> read = new ArrayList<>();
		DataSaveUtil.appListReader(new HashMap<>(), read, file);
		assertEquals(List.of("热血传奇"), names(read));

		// The file is overwritten with a count of 1 followed by an object of a class the app never
		// saves.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeInt(1);
			out.writeObject(new Foreign());
		}
		read.clear();
		DataSaveUtil.appListReader(new HashMap<>(), read, file);
		// The reader refused the object before deserializing it, so readObject never ran and
		// nothing was added.
		assertFalse(Foreign.read);
		assertTrue(read.isEmpty());

		// The file name is the URL's last path segment.
		assertEquals("file", DataSaveUtil.getFileName("http://gamehall.example/apk/file"));
	}
}
