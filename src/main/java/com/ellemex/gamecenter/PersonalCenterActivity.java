/*
 * Shows the personal-center screen and keeps it in step with replies that arrive through
 * MessageCenter. onCreate registers this activity for six message ids, builds the views and click
 * handlers in init, then requests the user's points and recharge info from NetCenter. getMessage
 * dispatches on message id, updating labels, storing the update mode, starting an update download
 * or swapping in live handlers. mPoint and get_lottery_record are shared between getMessage and
 * the click handlers, and onDestroy removes the listener.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.message.lib.MessageWithString;
import com.lotuseed.android.Lotuseed;

import exception.logcatch.LogTools;

public class PersonalCenterActivity extends Activity implements MessageListenerDelegate{
	/**
	 * Maps the stored update-mode index to a label resource, so the index read from
	 * SAVED_KEY_UPDATE must be 0, 1 or 2; a stored 1, for example, shows personal_always.
	 */
	private int m_word_tip_arr[];
	private Context mContext;
	/**
	 * Last point text from MSG_GC_NET_GET_POINT; it stays null until that message arrives, and the
	 * lottery screen then gets no "point" extra.
	 */
	private String mPoint;
	/**
	 * Read only by init, which runs in onCreate before any refresh can set it, so the placeholder
	 * bonus handler is installed at that point.
	 */
	private boolean get_lottery_record = false;
	private RelativeLayout rechar_rela;
	private View rootView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.personal_layout_new);
		
		m_word_tip_arr = new int[]{R.string.personal_only_in_wifi, R.string.personal_always, R.string.personal_never};
		
		// Kept so the long-click handlers can look up the clipboard service.
		mContext = getApplicationContext();
		
		// Registration comes before init and the network requests, so replies to getPoint and
		// getRecharge are routed to getMessage.
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_POINT");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_SETTING_UPDATE");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_NO_UPDATE");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_CHANGE");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_LOTTERY_RECORD_REFRESH");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_RECHARGE_SHOW");
		
		// init must follow setContentView, because it finds views, and must follow m_word_tip_arr,
		// because it indexes that array.
		init();
		
		NetCenter.getInstance().getPoint();
		
		NetCenter.getInstance().getRecharge();
		
		TipCenter.getInstance(null).closeWaiting();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Runs each time the screen becomes visible; when the refresh message arrives, getMessage
		// replaces the bonus placeholder.
		NetCenter.getInstance().getLotteryRecord(1);
		
		DataCenter.getInstance().setLotListRefresh(true);
		DataCenter.getInstance().setLotListNetworking(true);
		
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    Lotuseed.onResume(this);
	    // Points TipCenter at this activity while it is in front; pauseTip in onPause reverses
	    // this.
	    TipCenter.getInstance(this).setTipInThis(this);
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	    Lotuseed.onPause(this);
	    TipCenter.getInstance(this).pauseTip(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops MessageCenter from delivering to an activity that has been destroyed.
		MessageCenter.getInstance().removeListener(this);
	}
	
	private void init()
	{
		// init also fills the auto-update label from the stored index, so an out-of-range stored
		// value fails here.
		rechar_rela = (RelativeLayout) findViewById(R.id.recharge);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		((TextView)findViewById(R.id.header_title)).setText(R.string.personal_center_title);
		((TextView)findViewById(R.id.auto_update_tip)).setText(m_word_tip_arr[DataSaveUtil.intReader(this, "SAVED_KEY_UPDATE")]);
		findViewById(R.id.check_update).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The waiting dialog opened here is closed in getMessage by either
				// MSG_GC_NET_NO_UPDATE or MSG_GC_NET_GET_SETTING_UPDATE.
				TipCenter.getInstance(null).showWaitingAlertDialog();
				NetCenter.getInstance().getSettingUpdate();
				Global.g_update_check = true;
			}
			
		});
		findViewById(R.id.auto_update).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The selector is seeded with the current index; the MSG_GC_CTRL_CHANGE branch of
				// getMessage stores and shows a new one.
				TipCenter.getInstance(null).showSelecter(DataSaveUtil.intReader(getApplicationContext(), "SAVED_KEY_UPDATE"));
			}
			
		});
		
		findViewById(R.id.feed_back).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), FeedMeActivity.class);
				PersonalCenterActivity.this.startActivity(i);
			}
			
		});
		findViewById(R.id.exchange).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), PointDetailActivity.class);
				PersonalCenterActivity.this.startActivity(i);
			}
			
		});
		findViewById(R.id.download).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// This static field is set before DownloadControlActivity starts.
				DownloadListAdapter.type = 1;
				Intent i = new Intent(getApplicationContext(), DownloadControlActivity.class);
				PersonalCenterActivity.this.startActivity(i);
			}
			
		});
		// Placeholder that shows a notice until the lottery record arrives; a later
		// setOnClickListener replaces it.
		if(!get_lottery_record)
			findViewById(R.id.bonus).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					TipCenter.getInstance(null).showAlertDialogWithOneBtn("温馨提示", "暂时未获取到抽奖记录", "我知道了", TipCenter.TIP_TYPE_EXIT);
				}
				
			});
	}
	
	@Override
	public void getMessage(BaseMessage message) {
		// Each branch casts the message to the subtype that its id carries, so a mismatched type
		// throws ClassCastException.
		if (message.getMsgId().equals("MSG_GC_NET_GET_POINT"))
		{
			LogTools.Logi("test", "get point message");
			mPoint = ((MessageWithString)message).getString();
			TextView tv = (TextView)findViewById(R.id.personal_point);
			// The label is the app_my_point text followed by the raw point string, for example
			// that prefix plus "120".
			tv.setText(getResources().getString(R.string.app_my_point) + mPoint);
		}
		else if(message.getMsgId().equals("MSG_GC_NET_NO_UPDATE"))
		{
			TipCenter.getInstance(null).closeWaiting();
		}
		else if(message.getMsgId().equals("MSG_GC_NET_GET_SETTING_UPDATE"))
		{
			TipCenter.getInstance(null).closeWaiting();
			MessageWithObject msg = (MessageWithObject) message;
			AppObject appObject = (AppObject)msg.getObject();
			// The version id is saved before the download message is sent, which carries the new
			// version's URL.
			Global.updateVersionId = appObject.getId();
			MessageWithString msgToSend = new MessageWithString();
			msgToSend.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
			msgToSend.setString(appObject.getUrl());
			MessageCenter.getInstance().sendMessage(msgToSend);
			
			TipCenter.getInstance(null).showAlertDialogWithOneBtn("温馨提示", "新版本已开始下载，下载完成后请按提示安装！", "我知道了", TipCenter.TIP_TYPE_NORMAL);
		}
		else if (message.getMsgId().equals("MSG_GC_CTRL_CHANGE")) {
			MessageWithInt msg = (MessageWithInt)message;
			int idx = msg.getInt();
			// The index is saved so that the next init shows the same label, and it must be 0 to 2
			// to index m_word_tip_arr.
			DataSaveUtil.intWriter(this, "SAVED_KEY_UPDATE", idx);
			((TextView)findViewById(R.id.auto_update_tip)).setText(m_word_tip_arr[idx]);
		} else if(message.getMsgId().equals("MSG_GC_NET_GET_LOTTERY_RECORD_REFRESH")){
			get_lottery_record = true;
			// Replaces the placeholder handler, so from now on a tap opens LotteryRecordActivity.
			findViewById(R.id.bonus).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(getApplicationContext(), LotteryRecordActivity.class);
					if(mPoint!=null)
						i.putExtra("point", mPoint);
					PersonalCenterActivity.this.startActivity(i);
				}
				
			});
		} else if(message.getMsgId().equals("MSG_GC_NET_GET_RECHARGE_SHOW")){
			// Reveals the recharge section and attaches long-press handlers that copy fixed text
			// to the clipboard and show a toast.
			rechar_rela.setVisibility(View.VISIBLE);
			findViewById(R.id.recharge_qq).setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View arg0) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
							mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText("1234567890");
					TipCenter.getInstance(null).showToast("客服QQ已复制到剪贴板");
					// Returning false leaves the long press unconsumed, so a normal click can
					// still be dispatched afterwards.
					return false;
				}
				
			});
			findViewById(R.id.recharge_url).setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View arg0) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
							mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText("www.gamesite.example");
					TipCenter.getInstance(null).showToast("官网地址已复制到剪贴板");
					return false;
				}
				
			});
		}
	}

	@Override
	public void onListenerExit() {
		
	}
}
