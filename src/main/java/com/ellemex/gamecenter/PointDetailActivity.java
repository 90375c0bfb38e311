/*
 * Lists gift activation codes with an action button for each gift's game. onCreate registers for
 * MSG_GC_NET_GET_GIFT_DETAIL before requesting the details, and getMessage appends one inflated
 * row per GiftObject to R.id.list. A tap on a row's code copies it. A tap on its button sends a
 * download-control message chosen by the game's status, and onDestroy unregisters the listener.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.GiftObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.message.lib.MessageWithString;
import com.lotuseed.android.Lotuseed;

import exception.logcatch.LogTools;

import java.util.ArrayList;

public class PointDetailActivity extends Activity implements MessageListenerDelegate
{
	/**
	 * The constructor only writes a log line.
	 */
	public PointDetailActivity() {
		super();
		LogTools.Logv("main", "AndroidFragment init");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_detail_fragent);
		
		// Registration comes before getGiftDetail, so the reply reaches getMessage.
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GIFT_DETAIL");   
		
		init();
		
		NetCenter.getInstance().getGiftDetail();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    Lotuseed.onResume(this);
	    TipCenter.getInstance(this).setTipInThis(this);
	}
	
	@Override
	public void onPause()
	{
		Lotuseed.onPause(this);
		TipCenter.getInstance(this).pauseTip(this);
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onDestroy()
	{
	    // Unregisters before super.onDestroy, so no message is delivered during teardown.
	    MessageCenter.getInstance().removeListener(this);
	    super.onDestroy();
	}
	
	private void init()
	{	
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

	@Override
	public void getMessage(BaseMessage message)
	{
		if(message.getMsgId().equals("MSG_GC_NET_GET_GIFT_DETAIL"))
		{
			// The payload must be an ArrayList of GiftObject; rows are appended in list order, and
			// the waiting indicator closes only after every row is added.
			ArrayList<GiftObject> giftList = (ArrayList<GiftObject>)((MessageWithObject)message).getObject();
			for(int i=0; i<giftList.size(); i++)
			{
				GiftObject gift = giftList.get(i);
				createCell(gift);
			}
			TipCenter.getInstance(null).closeWaiting();
		}
	}

	@Override
	public void onListenerExit() {
		
	}
	
	private void createCell(GiftObject gift)
	{
		// Inflated without a parent; the row is attached to R.id.list at the end of this method.
		RelativeLayout cell = (RelativeLayout) View.inflate(this, R.layout.gift_detail_item_layout, null);
		if(gift != null)
		{
			AppObject appObject = gift.getGameObj();
			// Returning here skips the addView below, so a gift without a game object gets no row.
			if(appObject == null)
				return;
			TextView name = (TextView)cell.findViewById(R.id.name);
			TextView activationCode = (TextView)cell.findViewById(R.id.activation_code);
			TextView appOpenButton = (TextView)cell.findViewById(R.id.app_open_button);
			name.setText(gift.getKeyName());
			activationCode.setText(gift.getKey()+getResources().getString(R.string.exchange_recoeds_copy));
			// The tag keeps the bare key, so a tap copies only the key: for key "ABC" the label is
			// "ABC" plus the copy hint, but "ABC" is copied.
			activationCode.setTag(gift.getKey());
			activationCode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View btn) {
					String str = (String) btn.getTag();
					Global.placeTextOnClipboard(PointDetailActivity.this, str);
					TipCenter.getInstance(null).showToast("复制成功，您可以到相应游戏兑换该礼包。");
				}
			});
			Drawable drawable = null;
			// The label and icon show the action for each status: 0 download, 1 pause, 2 continue,
			// 3 install, 4 update, 5 open.
			switch(appObject.getAppStatus())
			{
				case 0:
					appOpenButton.setText(R.string.list_item_download);
					drawable = getResources().getDrawable(R.drawable.begin);
					break;
				case 1:
					appOpenButton.setText(R.string.list_item_pause);
					drawable = getResources().getDrawable(R.drawable.stop);
					break;
				case 2:
					appOpenButton.setText(R.string.list_item_continue);
					drawable = getResources().getDrawable(R.drawable.restart);
					break;
				case 3:
					appOpenButton.setText(R.string.list_item_install);
					drawable = getResources().getDrawable(R.drawable.install);
					break;
				case 4:
					appOpenButton.setText(R.string.list_item_update);
					drawable = getResources().getDrawable(R.drawable.update);
					break;
				case 5:
					appOpenButton.setText(R.string.list_item_open);
					drawable = getResources().getDrawable(R.drawable.open);
					break;	
			}
			// setCompoundDrawables draws using the drawable's bounds, so the bounds are set to its
			// minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			appOpenButton.setCompoundDrawables(null, drawable, null, null);
			// The AppObject is kept in the tag so the shared listener can recover it from the
			// clicked view.
			appOpenButton.setTag(appObject); 
			appOpenButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View btn) {
					AppObject appObject = (AppObject)btn.getTag();
					TextView btnClicked = (TextView)btn;
					Drawable drawable;
					MessageWithString msg = new MessageWithString();
					String path = appObject.getUrl();
					// The branch follows the status at click time: 0, 2 and 4 send DOWNLAD_BEGIN
					// and switch to the pause look, 1 sends DOWNLAD_STOP and shows continue, and 3
					// and 5 send DOWNLAD_OPEN.
					switch(appObject.getAppStatus())
					{
						case 0:
						case 2:
						case 4:
							btnClicked.setText(R.string.list_item_pause);
							drawable = btn.getResources().getDrawable(R.drawable.stop);
							LogTools.Logv("main", appObject.getName());
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							btnClicked.setCompoundDrawables(null, drawable, null, null);
							break;
						case 1:
							btnClicked.setText(R.string.list_item_continue);
							drawable = btn.getResources().getDrawable(R.drawable.restart);
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							btnClicked.setCompoundDrawables(null, drawable, null, null);
							break;
						case 3:
							drawable = btn.getResources().getDrawable(R.drawable.install);
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							btnClicked.setCompoundDrawables(null, drawable, null, null);
							break;
						case 5:
							drawable = btn.getResources().getDrawable(R.drawable.open);
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							btnClicked.setCompoundDrawables(null, drawable, null, null);
							break;
					}
				}
			});
		}
		// The list container is looked up from the activity on every call, so each row is appended
		// after the rows already added.
		LinearLayout listLayout = (LinearLayout)PointDetailActivity.this.findViewById(R.id.list);
		listLayout.addView(cell);
	}
}
