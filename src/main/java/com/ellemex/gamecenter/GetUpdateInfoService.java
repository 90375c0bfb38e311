/*
 * Background service that asks the server for update information about installed apps and turns
 * the answer into a JPush local notification. onCreate sets up notification builder 1, makes sure
 * DataCenter is initialised, registers for MSG_GC_CTRL_GET_APP_UPDATE_INFO, and then sends the
 * request with the package list. When the reply arrives, getMessage reads the game name and update
 * count from the map it carries and posts a notification that uses builder 1.
 */
package com.ellemex.gamecenter;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.packageutil.PackageUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetUpdateInfoService extends Service implements MessageListenerDelegate {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	public void onCreate ()
	{
		super.onCreate();
		
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);  
        builder.statusBarDrawable = R.drawable.icon;  
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为自动消失  
        builder.notificationDefaults = Notification.DEFAULT_LIGHTS;  //设置为默认灯光  
        // Builder id 1 must match setBuilderId(1) in getMessage, or the notification will not use
        // this icon and these flags.
        JPushInterface.setPushNotificationBuilder(1, builder);
		// DataCenter is initialised only when the global flag says it has not been done yet.
		if(!Global.g_is_datacenter_init)
		{
			DataCenter.getInstance().init(getApplicationContext());
		}
		
		
		
		// Registering before the request at the next step ensures the reply is not missed.
		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_GET_APP_UPDATE_INFO");
		
		NetCenter.getInstance().getAppUpdateInfo(PackageUtil.getPackagesString(getApplicationContext()));
		
		
	}
	
	public void onStart (Intent intent, int startId)
	{
		super.onStart(intent,startId);
		
	}
	
	@Override
	public void onListenerExit() {
		
	}

	@Override
	public void getMessage(BaseMessage message) {
		if(message.getMsgId().equals("MSG_GC_CTRL_GET_APP_UPDATE_INFO"))
		{
			
				// Assumes the message is a MessageWithObject carrying a Map<String,String>;
				// anything else throws ClassCastException.
				MessageWithObject updateMsg = (MessageWithObject) message;
				@SuppressWarnings("unchecked")
				Map<String,String> updateMap = (Map<String, String>) updateMsg.getObject();

			
			JPushLocalNotification installNotif = new JPushLocalNotification();
			installNotif.setBuilderId(1);
			// A missing key returns null, which string concatenation turns into the text "null".
			installNotif.setTitle(updateMap.get("updateFirstGame") + getResources().getString(R.string.get_app_update_info_title));
			installNotif.setContent(getResources().getString(R.string.get_app_update_info_start) + updateMap.get("updateNum") + getResources().getString(R.string.get_app_update_info_end));
			installNotif.setNotificationId(Global.g_get_app_update_info_noti_id);
			
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("isUpdateTip", "1");
	        
	        // The extras become the JSON string {"isUpdateTip":"1"}.
	        JSONObject json = new JSONObject(map);
	        
	        installNotif.setExtras(json.toString());
	        // A failure is only printed, so message handling does not abort.
	        try {
	        	JPushInterface.addLocalNotification(getApplicationContext(), installNotif);
	        	
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
			
		}
		
	}
	
}
