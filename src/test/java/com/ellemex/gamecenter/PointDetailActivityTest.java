/*
 * Robolectric tests of the exchange-record page, reached from MainActivity through
 * PersonalCenterActivity's exchange entry. recordOfTheRxcqGift asks NetCenter for gift 1, waits
 * for either answer, opens the records and returns the 热血传奇新手礼包 cell. The first test checks the
 * copy-to-clipboard tap and the 下载 button, and the second installs an older version first so the
 * same button reads 更新.
 */
package com.ellemex.gamecenter;

import static com.ellemex.gamecenter.AppTestSupport.BEGIN;
import static com.ellemex.gamecenter.AppTestSupport.layout;
import static com.ellemex.gamecenter.AppTestSupport.listen;
import static com.ellemex.gamecenter.AppTestSupport.setUpPhone;
import static com.ellemex.gamecenter.AppTestSupport.startApp;
import static com.ellemex.gamecenter.AppTestSupport.tapToOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellemex.gamecenter.net.NetCenter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The exchange records (personal centre → 兑换记录): the phone's codes with their games. */
@RunWith(RobolectricTestRunner.class)
public class PointDetailActivityTest {

	/** The app started, the 热血传奇 gift (0 points) got or already had, the records opened: that gift's cell. */
	private static View recordOfTheRxcqGift() {
		MainActivity main = startApp(true);
		// The listener is set up before getGift so the answer cannot be missed; a failure message
		// also ends the wait, which lets the cell come from a gift the phone already had.
		List<String> answers = listen("MSG_GC_NET_EXCHANGE_GIFT_SUCCESS", "MSG_GC_NET_EXCHANGE_GIFT_FAILED");
		NetCenter.getInstance().getGift(1);
		AppTestSupport.idleUntil("the exchange", 10000, () -> !answers.isEmpty());

		PersonalCenterActivity personal = tapToOpen(main, layout(main).findViewById(R.id.main_per),
				PersonalCenterActivity.class);
		PointDetailActivity records = tapToOpen(personal, layout(personal).findViewById(R.id.exchange),
				PointDetailActivity.class);
		View cell = null;
		ViewGroup list = (ViewGroup) records.findViewById(R.id.list);
		AppTestSupport.idleUntil("the records", 10000, () -> AppTestSupport.texts(list).contains("热血传奇新手礼包\n"));
		// If several cells show the gift, the last one found is returned; null if none matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains("热血传奇新手礼包\n")) {
				cell = list.getChildAt(i);
			}
		}
		return cell;
	}

	@Test
	public void theRecordsListThePhonesCodesATapCopiesOneAndTheGamesButtonDownloadsIt() {
		View cell = recordOfTheRxcqGift();
		TextView code = (TextView) cell.findViewById(R.id.activation_code);
		// The code shows as RXCQ-7K2M-000 plus one digit, with the copy hint appended.
		assertTrue(code.getText().toString(), code.getText().toString().matches("RXCQ-7K2M-000\\d（点击复制）"));

		code.performClick();
		AppTestSupport.idleUntil("the toast", 5000, () -> ShadowToast.getLatestToast() != null);
		assertEquals("复制成功，您可以到相应游戏兑换该礼包。", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) cell.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the code without the hint, e.g. a label RXCQ-7K2M-0003（点击复制） copies
		// as RXCQ-7K2M-0003.
		assertEquals(code.getText().toString().replace("（点击复制）", ""),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// on Wi-Fi, with room on the card, the game's button starts its download
		setUpPhone(true);
		TextView button = (TextView) cell.findViewById(R.id.app_open_button);
		assertEquals("下载", button.getText().toString());
		button.performClick();
		assertEquals("暂停", button.getText().toString());
		// Only an intent with the BEGIN action counts; its url extra is the game's package path.
		assertEquals("apk/101/com.ellemex.game.rxcq.apk", AppTestSupport.startedService("the download service", 5000,
				i -> BEGIN.equals(i.getAction())).getStringExtra("url"));
	}

	@Test
	public void aGameInstalledAtAnOlderVersionOffersItsUpdate() {
		// The older install and the phone set-up are done before the records open, so the cell's
		// button is bound as 更新 from the start.
		AppTestSupport.install("com.ellemex.game.rxcq", 10);
		setUpPhone(true);
		TextView button = (TextView) recordOfTheRxcqGift().findViewById(R.id.app_open_button);
		assertEquals("更新", button.getText().toString());
		button.performClick();
		assertEquals("apk/101/com.ellemex.game.rxcq.apk", AppTestSupport.startedService("the download service", 5000,
				i -> BEGIN.equals(i.getAction())).getStringExtra("url"));
	}
}
