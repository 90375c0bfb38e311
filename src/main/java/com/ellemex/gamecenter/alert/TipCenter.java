/*
 * Shows toasts, a waiting dialog, and one- and two-button alerts from one shared instance, and
 * turns button presses into MessageCenter messages chosen by an integer tip type. The public show
 * methods pack their arguments into a Message for a MyHandler bound to the main looper, so they
 * can be called from any thread. handleMessage then picks an activity and calls a private
 * showAlert. m_tmp_ctx, when set, takes precedence over the activity given to the first
 * getInstance. The lottery form stores the entered fields, validates them, and leads into a
 * confirm alert whose right button uploads them.
 */
package com.ellemex.gamecenter.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellemex.gamecenter.R;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithString;

import exception.logcatch.LogTools;

public class TipCenter {
	/**
	 * Tip types are stored as button tags and compared on click to choose which message, if any,
	 * to send; a type with no branch only dismisses.
	 */
	public static final int TIP_TYPE_EXIT = -1;
	public static final int TIP_TYPE_NORMAL = 0;
	public static final int TIP_TYPE_UPDATE = 1;
	public static final int TIP_TYPE_DELETE_ITME = 2;
	public static final int TIP_TYPE_DOWNLOAD = 3;
	public static final int TIP_TYPE_EXCHANGE_GIFT = 4;
	public static final int TIP_TYPE_CONFIRM_INFO = 5;
	public static final int TIP_TYPE_NOT_ABANDON_PRIZE = 6;

	public static final int TIP_TYPE_NOT_WIFI_DOANLOAD = 7;
	public static final int TIP_TYPE_GOTO_DETAIL_DOANLOAD = 8;

	public static final int TIP_TYPE_UPDATE_INSTALL = 9;
	public static final int TIP_TYPE_DOWNLOAD_NET_STATE = 10;

	/**
	 * Sets the shared instance's temporary activity, which then takes precedence for every dialog
	 * and toast; a null argument leaves the current one in place.
	 */
	public void setTipInThis(Activity ctx){
		if(ctx!=null){
			m_inst.m_tmp_ctx = ctx;
		}
		LogTools.Logd("main","start_tip");
	}
	
	/**
	 * Clears the temporary activity only when the caller passes the same one, so pausing an older
	 * activity does not drop a newer one; after clearing, m_ctx is used.
	 */
	public void pauseTip(Context ctx){
		if(ctx==m_tmp_ctx){
			m_tmp_ctx = null;
			LogTools.Logd("main","stop_tip");
		}
	}
	
	/**
	 * Runs on the calling thread rather than through MyHandler, so it must be called on the main
	 * thread; the dialog shows itself when constructed.
	 */
	public void showSelecter(int seleted){
		Context ctx;
		if(m_tmp_ctx!=null){
			ctx = m_tmp_ctx;
		}else{
			ctx = m_ctx;
		}
		new SelectAlertDialog(ctx, seleted);
	}
	
	/**
	 * Read only when the right button of a TIP_TYPE_DOWNLOAD alert is clicked, and shared by all
	 * alerts, so a later showDownLoadTip overwrites it.
	 */
	private String url = null;

	/**
	 * Each call creates a MyHandler bound to the main looper, so the toast is built on the main
	 * thread; what=1 selects the toast branch.
	 */
	public void showToast(String msg) {
		Message strMsg = new Message();
		strMsg.what = 1;
		strMsg.obj = msg;
		MyHandler handler = new MyHandler();
		handler.sendMessage(strMsg);
	}
	
	public void showWaitingAlertDialog() {
		Message strMsg = new Message();
		strMsg.what = 4;
		MyHandler handler = new MyHandler();
		handler.sendMessage(strMsg);
	}
	
	public void showAlertDialogWithOneBtn(String title, String message, String btnTxt, int type){
		// Only one exit alert can be pending at a time: m_is_error blocks further exit requests
		// until the exit button's click handler clears it.
		if(type==TIP_TYPE_EXIT){
			if(m_is_error){
				return;
			}
			m_is_error = true;
		}
		MyHandler handler = new MyHandler();
		Message strMsg = new Message();
		strMsg.what = 2;
		strMsg.getData().putString("title", title);
		strMsg.getData().putString("message", message);
		strMsg.getData().putString("btnTxt", btnTxt);
		strMsg.getData().putInt("type", type);
		handler.sendMessage(strMsg);
	}
	
	public void showAlertDialogWithTwoBtn(String title, String message, String btnTxtLeft, String btnTxtRight, int type){
		MyHandler handler = new MyHandler();
		Message strMsg = new Message();
		strMsg.what = 3;
		strMsg.getData().putString("title", title);
		strMsg.getData().putString("message", message);
		strMsg.getData().putString("btnTxtLeft", btnTxtLeft);
		strMsg.getData().putString("btnTxtRight", btnTxtRight);
		strMsg.getData().putInt("type", type);
		handler.sendMessage(strMsg);
	}
	
	/**
	 * url is assigned after the message is posted, but it is read only when the right button is
	 * clicked, so it is in place by then.
	 */
	public void showDownLoadTip(String title, String message, String btnTxtLeft, String btnTxtRight, int type,String url){
		showAlertDialogWithTwoBtn(title, message, btnTxtLeft, btnTxtRight, type);
		this.url = url;
	}

	/**
	 * Handles the one-button alert; its message text is parsed as HTML, while the two-button
	 * variant sets it as plain text.
	 */
	private void showAlert(String title, String message, String btnTxt, int type) {
		Context ctx;
		if(m_tmp_ctx!=null){
			ctx = m_tmp_ctx;
		}else{
			ctx = m_ctx;
		}
		if(ctx!=null){
			View alertView = LayoutInflater.from(ctx).inflate(R.layout.one_btn_alert_layout, null); 
			final AlertDialog ad = new AlertDialog.Builder(ctx).create();
			ad.setView(alertView); 
			// Back is consumed without dismissing, so the button is the only way to close this
			// alert.
			ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						return true;
					default:
						return false;
					}
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			ad.setCancelable(false);

			if (title != null) {
				((TextView) alertView.findViewById(R.id.alert_title)).setText(title);
			}

			if (message != null) {
				((TextView) alertView.findViewById(R.id.alert_message)).setText(Html.fromHtml(message));
			}
			TextView quitBtn = (TextView) alertView.findViewById(R.id.alert_quit_button);
			quitBtn.setText(btnTxt);
			quitBtn.setTag(type);
			
			quitBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ad.dismiss();
					// Exit sends the exit message and allows exit alerts again; NOT_ABANDON_PRIZE
					// sends a lottery-over message with 0; UPDATE_INSTALL asks for installation;
					// any other type only dismisses.
					if((Integer)arg0.getTag()==TIP_TYPE_EXIT){
						BaseMessage msg = new BaseMessage();
		                msg.setMsgId("MSG_GC_CTRL_EXIT");
		                MessageCenter.getInstance().sendMessage(msg);
		                
		                m_is_error = false;
					}else if((Integer)arg0.getTag()==TIP_TYPE_NOT_ABANDON_PRIZE){
						MessageWithInt msg = new MessageWithInt();
						msg.setMsgId("MSG_GC_CTRL_LOTTERY_OVER");
						msg.setInt(0);
						MessageCenter.getInstance().sendMessage(msg);
					}else if((Integer)arg0.getTag()==TIP_TYPE_UPDATE_INSTALL){
						BaseMessage msg = new BaseMessage();
						msg.setMsgId("MSG_GC_CTRL_INSTALL_UPDATE");
						MessageCenter.getInstance().sendMessage(msg);
					}
				}
			});
			ad.setInverseBackgroundForced(true);
			
			// show can throw, for example when the activity's window is gone; the exception is
			// printed and the alert is not shown.
			try{
				ad.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reached only from MyHandler, which has already checked that an activity is available, so ctx
	 * is not checked here.
	 */
	private void showAlert(final String title, final String message, final String btnTxtLeft, final String btnTxtRight, final int type){
		Context ctx;
		if(m_tmp_ctx!=null){
			ctx = m_tmp_ctx;
		}else{
			ctx = m_ctx;
		}
		View alertView = LayoutInflater.from(ctx).inflate(R.layout.two_btn_alert_layout, null); 
		final AlertDialog ad = new AlertDialog.Builder(ctx).create();
		ad.setView(alertView); 
		// Unlike the one-button alert, Back dismisses this one without sending any message.
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					ad.dismiss();
					return true;
				default:
					return false;
				}
			}
		});
		ad.setCancelable(false);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		// The dismiss listener fires on every dismissal, whether from either button or from Back,
		// so the sensor registration message is sent whenever this alert closes.
		if(type==TIP_TYPE_NOT_WIFI_DOANLOAD){
			ad.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					BaseMessage msg = new BaseMessage();
					msg.setMsgId("MSG_GC_CTRL_REG_SENSOR");
					MessageCenter.getInstance().sendMessage(msg);
				}
			});
		}
		
		if (title != null) {
			((TextView) alertView.findViewById(R.id.alert_title)).setText(title);
		}

		if (message != null) {
			((TextView) alertView.findViewById(R.id.alert_message)).setText(message);
		}
		TextView btnLeft = (TextView) alertView.findViewById(R.id.alert_btn_left);
		btnLeft.setText(btnTxtLeft);
		btnLeft.setTag(type);
		
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ad.dismiss();
				// The left button acts only for TIP_TYPE_CONFIRM_INFO, sending a lottery-over
				// message with 0; every other type only dismisses.
				if((Integer)arg0.getTag()==TIP_TYPE_CONFIRM_INFO){
					MessageWithInt msg = new MessageWithInt();
					msg.setMsgId("MSG_GC_CTRL_LOTTERY_OVER");
					msg.setInt(0);
					MessageCenter.getInstance().sendMessage(msg);
				}
			}
		});
		TextView btnRight = (TextView) alertView.findViewById(R.id.alert_btn_right);
		btnRight.setText(btnTxtRight);
		btnRight.setTag(type);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ad.dismiss();
				// Each type maps to one message. url and the three lottery fields are read at
				// click time, not when the alert was built. TIP_TYPE_NOT_WIFI_DOANLOAD and
				// TIP_TYPE_DOWNLOAD_NET_STATE send the same message id.
				if((Integer)arg0.getTag()==TIP_TYPE_UPDATE){
					BaseMessage msg = new BaseMessage();
					msg.setMsgId("MSG_GC_CTRL_UPDATE");
					MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_DELETE_ITME){
					BaseMessage msg = new BaseMessage();
					msg.setMsgId("MSG_GC_DELETE_ITEM");
					MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_DOWNLOAD){
					MessageWithString msg = new MessageWithString();
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN_WITH_WIFI_CLOSED");
					msg.setString(url);
					MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_EXCHANGE_GIFT){
					BaseMessage msg = new BaseMessage();
					msg.setMsgId("MSG_GC_CTRL_TO_EXCHANGE_GIFT");
					MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_CONFIRM_INFO){
					MessageWithString msg = new MessageWithString();
					msg.setMsgId("MSG_GC_NET_UPLOAD_LOTTERY_INFO");
					// The fields are joined with commas; for example, name "a", phone "b" and
					// loter_qq "c" are sent as "a,b,c".
					msg.setString(loter_name+","+loter_phone+","+loter_qq);
					MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_NOT_ABANDON_PRIZE){
					MessageWithInt msg = new MessageWithInt();
					msg.setMsgId("MSG_GC_CTRL_LOTTERY_OVER");
					msg.setInt(0);
					MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_NOT_WIFI_DOANLOAD){
					BaseMessage msg = new BaseMessage();
	    			msg.setMsgId("MSG_GC_CTRL_NOT_WIFI_DOWNLOAD");
	    	        MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_GOTO_DETAIL_DOANLOAD){
					BaseMessage msg = new BaseMessage();
	    			msg.setMsgId("MSG_GC_CTRL_GOTO_APP_DETAIL");
	    	        MessageCenter.getInstance().sendMessage(msg);
				}else if((Integer)arg0.getTag()==TIP_TYPE_DOWNLOAD_NET_STATE){
					BaseMessage msg = new BaseMessage();
	    			msg.setMsgId("MSG_GC_CTRL_NOT_WIFI_DOWNLOAD");
	    	        MessageCenter.getInstance().sendMessage(msg);
				}
			}
		});
		ad.setInverseBackgroundForced(true);
		// Any exception from show is discarded without being printed.
		try{
			ad.show();
		}catch(Exception e){
		}
	}
	
	/**
	 * m_ctx comes from the first getInstance call, and m_tmp_ctx overrides it whenever it is
	 * non-null. m_is_error stays true while an exit alert is pending.
	 */
	private Activity m_ctx;
	private Activity m_tmp_ctx;
	private boolean m_is_error;
	
	private static TipCenter m_inst;
	private WaitingAlertDialog m_waiting;
	
	private TipCenter(Activity ctx){
		m_ctx = ctx;
		m_is_error = false;
	}
	
	/**
	 * Creates the instance on the first call only, so a later call with a different activity keeps
	 * the first one until close resets m_inst.
	 */
	public static TipCenter getInstance(Activity ctx){
		if(m_inst==null){
			m_inst = new TipCenter(ctx);
		}
		
		return m_inst;
	}
	
	// Runs on the main thread: 1 toast, 2 one-button alert, 3 two-button alert, 4 waiting dialog
	public class MyHandler extends Handler {
		/**
		 * Binding to the main looper lets handlers be created on any thread while handleMessage
		 * always runs on the main thread.
		 */
		public MyHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Activity ctx;
			if(m_tmp_ctx!=null){
				ctx = m_tmp_ctx;
			}else{
				ctx = m_ctx;
			}
			// Messages that arrive when no activity is set, or when it is finishing, are dropped,
			// so a post made during teardown shows nothing.
			if(ctx==null||ctx.isFinishing()){
				return;
			}
			if (msg.what == 1) {
		    	Toast toast = Toast.makeText(ctx, (String)msg.obj, Toast.LENGTH_SHORT);  
		    	toast.setGravity(Gravity.CENTER, 0, 0);

			    toast.show();
			} else if(msg.what == 2){
				showAlert(msg.getData().getString("title"), msg.getData().getString("message"), msg.getData().getString("btnTxt"), msg.getData().getInt("type"));
			} else if(msg.what == 3){
				showAlert(msg.getData().getString("title"), msg.getData().getString("message"), msg.getData().getString("btnTxtLeft"), msg.getData().getString("btnTxtRight"), msg.getData().getInt("type"));
			} else if (msg.what==4){
				// Closing the current waiting dialog first means at most one is tracked; the new
				// one replaces the reference.
				closeWaiting();
				m_waiting = new WaitingAlertDialog(ctx);
			}
		}
	};
	
	
	/**
	 * Resetting m_inst makes the next getInstance build a fresh instance with a new activity. This
	 * object's activities are cleared too, so messages still queued for its handlers are dropped
	 * by the null check in handleMessage.
	 */
	public void close(){
		closeWaiting();
		m_tmp_ctx = null;
		m_ctx = null;
		m_inst = null;
		m_tmp_ctx = null;
	}
	
	/**
	 * Errors from dismiss are ignored and the reference is cleared anyway; with no waiting dialog
	 * the call does nothing.
	 */
	public void closeWaiting(){
		if(m_waiting!=null){
			try{
				m_waiting.dismiss();
			}catch(Exception e){}
			m_waiting = null;
		}
	}
	
	public static String key = "";
	/**
	 * Filled in by the lottery form's confirm button and read later by the CONFIRM_INFO
	 * right-button branch, so they hold the last submitted values.
	 */
	private String loter_name = "";
	private String loter_phone = "";
	private String loter_qq = "";
	
	/**
	 * prizeId must parse as an integer, or Integer.parseInt throws NumberFormatException. The
	 * dialog is built here directly rather than through MyHandler, so this must be called on the
	 * main thread.
	 */
	public void showLotteryAlert(String prizeId){
		Context ctx;
		if(m_tmp_ctx!=null){
			ctx = m_tmp_ctx;
		}else{
			ctx = m_ctx;
		}
		if(ctx!=null){
			View alertView = LayoutInflater.from(ctx).inflate(R.layout.catch_lottery, null); 
			final AlertDialog ad = new AlertDialog.Builder(ctx).create();
			ad.setView(alertView); 
			// Back and the close image both dismiss the form and show a NOT_ABANDON_PRIZE
			// two-button alert; its right button sends lottery-over with 0.
			ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						ad.dismiss();
						showAlertDialogWithTwoBtn("提示", "要放弃奖品吗", "放弃奖品", "回去填信息", TIP_TYPE_NOT_ABANDON_PRIZE);
						return true;
					default:
						return false;
					}
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			ad.setCancelable(false);
			TextView prize_text = (TextView)alertView.findViewById(R.id.prize_text);
			Button confirm_btn = (Button) alertView.findViewById(R.id.confirm_btn);
			final EditText name_edit = (EditText) alertView.findViewById(R.id.loter_name);
			final EditText phone_edit = (EditText) alertView.findViewById(R.id.loter_phone);
			final EditText qq_edit = (EditText) alertView.findViewById(R.id.loter_qq);
			String prize = "";
			// An id with no case leaves prize empty, so the text shows no prize name.
			switch(Integer.parseInt(prizeId)){
			case 8:
				prize = "Q币";
				break;
			case 2:
				prize = "Iphone";
				break;
			case 7:
				prize = "手机充值卡";
				break;
			case 6:
				prize = "充电宝";
				break;
			case 4:
				prize = "游戏礼包";
				break;
			case 5:
				prize = "积分礼包";
				break;
			case 9:
				prize = "游戏手办";
				break;	
			}
			prize_text.setText("恭喜您获得奖品\t"+prize+"\n请提交您的联系方式！");
			confirm_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				    ad.dismiss();
				    if(name_edit.getText().toString().length()==0){
				    	
				    }
				    // The fields are stored before validation so the confirm alert and its upload
				    // can read them after this dialog is gone.
				    loter_name = name_edit.getText().toString();
				    loter_phone = phone_edit.getText().toString();
				    loter_qq = qq_edit.getText().toString();
				   
				    // Checks run in order and stop at the first failure: empty name, empty phone,
				    // a phone whose length is not 11 (a 10-character phone fails here), then empty
				    // loter_qq. Each error alert uses NOT_ABANDON_PRIZE, so pressing its button
				    // sends lottery-over with 0 rather than reopening the form. Only when every
				    // check passes is the CONFIRM_INFO alert shown.
				    if(loter_name.length()==0){
				    	showAlertDialogWithOneBtn("错误", "姓名不能为空", "重新填写", TIP_TYPE_NOT_ABANDON_PRIZE);
				    }else if(loter_phone.length()==0){
				    	showAlertDialogWithOneBtn("错误", "手机号码不能为空", "重新填写", TIP_TYPE_NOT_ABANDON_PRIZE);
				    }else if(loter_phone.length()>0&&loter_phone.length()!=11){
				    	showAlertDialogWithOneBtn("错误", "请输入长度为11位的正确手机号码", "重新填写", TIP_TYPE_NOT_ABANDON_PRIZE);
				    }else if(loter_qq.length()==0){
				    	showAlertDialogWithOneBtn("错误", "QQ号码不能为空", "重新填写", TIP_TYPE_NOT_ABANDON_PRIZE);
				    }else{
					    showAlertDialogWithTwoBtn("信息确认", "姓名: "+loter_name+
					    		"\n手机："+loter_phone+
					    		"\nQQ："+loter_qq, "重新修改", "提交", TIP_TYPE_CONFIRM_INFO);
				    }
				}
			});
			ImageView image_close = (ImageView)alertView.findViewById(R.id.close);
			image_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ad.dismiss();
					showAlertDialogWithTwoBtn("提示", "要放弃奖品吗", "放弃奖品", "回去填信息", TIP_TYPE_NOT_ABANDON_PRIZE);
				}
			});
			ad.setInverseBackgroundForced(true);

			try{
				ad.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
