package com.ellemex.gamecenter.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellemex.gamecenter.AppTestSupport;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.stub.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request/answer path: NetCenter → JSONServerUtil → NetHandler → MessageCenter → DataCenter. */
@RunWith(RobolectricTestRunner.class)
public class NetPathTest {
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
		AppTestSupport.idleUntil("list and banner", 15000, () -> refreshes.size() >= 2);

		assertEquals(10, data.getAppObjList().size());
		assertEquals(5, data.getBigImgObjList().size());
		assertEquals("热血传奇", data.getAppObjList().get(0).getName());
		assertTrue(data.getAppObjMap().containsKey(data.getAppObjList().get(0).getUrl()));
		assertEquals(2, data.getListNum());

		NetCenter.getInstance().getAppList(2);
		NetCenter.getInstance().getAppList(3);
		AppTestSupport.idleUntil("pages 2 and 3", 15000, () -> refreshes.size() >= 4);
		assertEquals(28, data.getAppObjList().size());
		List<String> before = names(data.getAppObjList());

		NetCenter.getInstance().getAppList(4);
		AppTestSupport.idleUntil("the page past the end", 15000, data::isMainListLast);
		assertEquals(before, names(data.getAppObjList()));
		assertEquals(4, refreshes.size());
	}
}
