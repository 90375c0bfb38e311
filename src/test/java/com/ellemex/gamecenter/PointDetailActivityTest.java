package com.ellemex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The exchange records (personal centre → 兑换记录): the phone's codes with their games. */
@RunWith(RobolectricTestRunner.class)
public class PointDetailActivityTest {

	private static Intent download(MainActivity main) {
		for (Intent i : shadowOf(main.getApplication()).getAllStartedServices()) {
			if ("com.ellemex.gamecenter.ACTION_DOWNLAD_BEGIN".equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void theRecordsListThePhonesCodesATapCopiesOneAndTheGamesButtonDownloadsIt() {
		MainActivity main = AppDetailActivityTest.startApp();
		// the phone gets the 热血传奇 gift (0 points), or has it already
		List<String> answers = new ArrayList<>();
		MessageListenerDelegate listener = new MessageListenerDelegate() {
			public void getMessage(BaseMessage msg) {
				answers.add(msg.getMsgId());
			}

			public void onListenerExit() {
			}
		};
		MessageCenter.getInstance().registerListener(listener, "MSG_GC_NET_EXCHANGE_GIFT_SUCCESS");
		MessageCenter.getInstance().registerListener(listener, "MSG_GC_NET_EXCHANGE_GIFT_FAILED");
		NetCenter.getInstance().getGift(1);
		AppTestSupport.idleUntil("the exchange", 10000, () -> !answers.isEmpty());

		PersonalCenterActivity personal = AppDetailActivityTest.tapToOpen(main,
				AppDetailActivityTest.layout(main).findViewById(R.id.main_per), PersonalCenterActivity.class);
		PointDetailActivity records = AppDetailActivityTest.tapToOpen(personal,
				AppDetailActivityTest.layout(personal).findViewById(R.id.exchange), PointDetailActivity.class);
		View cell = null;
		ViewGroup list = (ViewGroup) records.findViewById(R.id.list);
		AppTestSupport.idleUntil("the records", 10000, () -> AppTestSupport.texts(list).contains("热血传奇新手礼包\n"));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains("热血传奇新手礼包\n")) {
				cell = list.getChildAt(i);
			}
		}
		TextView code = (TextView) cell.findViewById(R.id.activation_code);
		assertTrue(code.getText().toString(), code.getText().toString().matches("RXCQ-7K2M-000\\d（点击复制）"));

		code.performClick();
		AppTestSupport.idleUntil("the toast", 5000, () -> ShadowToast.getLatestToast() != null);
		assertEquals("复制成功，您可以到相应游戏兑换该礼包。", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) records.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code.getText().toString().replace("（点击复制）", ""),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// on Wi-Fi, with room on the card, the game's button starts its download
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		TextView button = (TextView) cell.findViewById(R.id.app_open_button);
		assertEquals("下载", button.getText().toString());
		button.performClick();
		assertEquals("暂停", button.getText().toString());
		AppTestSupport.idleUntil("the download service", 5000, () -> download(main) != null);
		assertEquals("apk/101/com.ellemex.game.rxcq.apk", download(main).getStringExtra("url"));
	}
}
