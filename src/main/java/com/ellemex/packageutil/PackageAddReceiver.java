/*
 * Reacts to package install and removal broadcasts by passing the affected package name on through
 * MessageCenter. An install posts a package-add message that carries the name, followed by a
 * list-refresh message. A removal whose data string contains the game-center package name starts
 * that package's launch intent. Any other removal posts a package-removed message instead.
 */
package com.ellemex.packageutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithString;

import exception.logcatch.LogTools;

public class PackageAddReceiver extends BroadcastReceiver {
	
	public static final String TAG = PackageAddReceiver.class.getSimpleName();
	static public boolean isNeedReflashOfferList = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		LogTools.Logv("main", "PACKAGE_ADDED=" + intent.getDataString());
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			// 接收安装广播
			try{
			LogTools.Logv("main", "PACKAGE_ADDED=" + intent.getDataString());
			MessageWithString msg = new MessageWithString();
			msg.setMsgId("MSG_GC_CTRL_PACKAGE_ADD");
			// Drops the 8-character "package:" scheme prefix of the data URI, so
			// "package:com.foo.bar" becomes "com.foo.bar".
			String data = intent.getDataString().substring(8);
			msg.setString(data);
			MessageCenter.getInstance().sendMessage(msg);
			
			// The refresh message has no payload and is sent after the add message, so it follows
			// the named package.
			BaseMessage baseMsg = new BaseMessage();
			baseMsg.setMsgId("MSG_GC_CTRL_LIST_REFLASH");
			MessageCenter.getInstance().sendMessage(baseMsg);
			}catch(Exception e){}
		} else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			// Exceptions in this branch, such as a missing data string, are caught and dropped
			// without being logged.
			try{
			LogTools.Logv("main", "PACKAGE_ADDED=" + intent.getDataString());
			if (intent.getDataString().contains("com.ellemex.gamecenter")) {
				// 接收卸载广播
				Intent myIntent = new Intent();
				PackageManager pm = context.getPackageManager();
				try {
					// Looks up the launch intent by package name, with the same prefix stripped.
					myIntent = pm.getLaunchIntentForPackage(intent.getDataString().substring(8));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
				// Activity.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);

			}else{
				MessageWithString msg = new MessageWithString();
				msg.setMsgId("MSG_GC_CTRL_PACKAGE_REMOVED");
				String data = intent.getDataString().substring(8);
				msg.setString(data);
				MessageCenter.getInstance().sendMessage(msg);
			}
			}catch(Exception e){}
		}
	}
}
