/*
 * Handles push broadcasts from the JPush SDK and acts only when the user opens a notification. The
 * JSON attached to the notification decides what happens: a cached package is installed, a game's
 * detail page opens, the download manager opens, or the main screen opens. Registration, message
 * and notification-arrival broadcasts are only logged or ignored.
 */
package com.ellemex.gamecenter.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.ellemex.gamecenter.AppDetailActivity;
import com.ellemex.gamecenter.DownloadControlActivity;
import com.ellemex.gamecenter.DownloadListAdapter;
import com.ellemex.gamecenter.MainActivity;
import com.ellemex.packageutil.PackageUtil;

import exception.logcatch.LogTools;

public class JpushReceiver extends BroadcastReceiver {

    @Override 
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // registration needs no handling here
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	Log.d("main","received message ");
        	
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        	Log.d("main","receive notification");
        	
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	Log.d("main","notification opened");
        	
        	// This is the custom JSON sent with the push; when it is absent, parseObject yields
        	// null, which the check below replaces with an empty object.
        	String jsonString = bundle.getString(JPushInterface.EXTRA_EXTRA);
        	int notification_id =  bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);//通过这个方法获取通知的id
        	JSONObject JSONGameInfo = JSONObject.parseObject(jsonString);
        	if (JSONGameInfo == null) {// 没有附加信息的通知：打开主界面
        		// An empty object makes every getString below return null, so control falls
        		// through to the main-screen branch.
        		JSONGameInfo = new JSONObject();
        	}
        	String gameId = JSONGameInfo.getString("gameId");
        	String isCacheDownload = JSONGameInfo.getString("isCacheDownload");
        	String isUpdateTip = JSONGameInfo.getString("isUpdateTip");
        	// The checks run in order: isCacheDownload "1" wins over a non-empty gameId, which
        	// wins over isUpdateTip "1". For example, {"gameId":"12","isCacheDownload":"1"}
        	// installs "12.apk" and opens no page.
        	if (isCacheDownload != null && isCacheDownload.equals("1")) {
        		String apkName = gameId + ".apk";
        		// A gameId containing / or \ would turn the file name into a path, so handling
        		// stops with a warning and nothing is installed.
        		if (apkName.indexOf('/') >= 0 || apkName.indexOf('\\') >= 0) {
        			Log.w("main", "invalid gameId for package install");
        			return;
        		}
        		// Install failures are logged and swallowed, so the receiver still returns
        		// normally.
        		try {
					PackageUtil.packageInstall(context, apkName, true);
				} catch (Exception e) {
					Log.w("main","PackageUtil.packageInstall(this, obj.getId() + .apk)  get Exception");
					e.printStackTrace();
				}
			} else if (gameId != null && gameId.length() > 0) {
        		Log.d("main","gameId != null gameId="+gameId);
        		Intent mIntent = new Intent(context, AppDetailActivity.class);
        		// A receiver's context is not an Activity, so starting an activity from it
        		// requires FLAG_ACTIVITY_NEW_TASK; the other two launches set it for the same
        		// reason.
        		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		// These extras ask AppDetailActivity to look the game up by its id, with 3 passed
        		// as getAppBy.
        		mIntent.putExtra("getById", true);
				mIntent.putExtra("gameId", gameId);
				mIntent.putExtra("getAppBy", 3);
				context.startActivity(mIntent);
			}else if (isUpdateTip != null && isUpdateTip.equals("1")) {
				
				Intent mIntent = new Intent(context, DownloadControlActivity.class);	
				// This static field is set before the launch and keeps its value after this call
				// returns.
				DownloadListAdapter.type = 2;
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
				
			}else {
				Log.d("main","gameId is null");
				Intent mIntent = new Intent(context, MainActivity.class);
        		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
			}
            
        } else {
            LogTools.Logd("main", "unhandled intent - " + intent.getAction());
        }
    }

    
}
