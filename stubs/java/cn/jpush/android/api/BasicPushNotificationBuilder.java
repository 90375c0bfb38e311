/*
 * Stand-in for cn.jpush.android.api.BasicPushNotificationBuilder (JPush SDK), which cannot be had here.
 * Written from the app's caller (GetUpdateInfoService); not the original library.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;
	public int notificationFlags = Notification.FLAG_AUTO_CANCEL;
	public int notificationDefaults = Notification.DEFAULT_ALL;

	public BasicPushNotificationBuilder(Context context) {
		statusBarDrawable = context.getApplicationInfo().icon;
	}
}
