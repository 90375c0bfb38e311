/*
 * On creation, the service starts the push service by its intent action unless Global reports it
 * already running, then logs its own process id; it refuses binding.
 */
package com.ellemex.gamecenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import exception.logcatch.LogTools;

public class DameonService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Intent mIntent=new Intent("cn.jpush.android.service.PushService");
		if(Global.isJPushServiceRunning(this)==false){
			startService(mIntent);
		}
		
		String pid=""+android.os.Process.myPid();
		LogTools.Logi("DameonService", "pid="+pid);
	
	}


}
