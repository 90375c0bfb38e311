/*
 * Stand-in for cn.jpush.android.api.JPushInterface (JPush SDK), which cannot be had here. Written from the app's
 * callers; local notifications are really posted, the push server itself is not rebuilt.
 */
package cn.jpush.android.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

	private static final String TAG = "JPush";
	private static final String CHANNEL_ID = "jpush";
	private static final Map<Integer, BasicPushNotificationBuilder> sBuilders = new HashMap<Integer, BasicPushNotificationBuilder>();
	private static final Map<Integer, Handler> sPending = new HashMap<Integer, Handler>();
	private static final Set<Integer> sPosted = new HashSet<Integer>();

	/**
	 * Empty in this stub, as is onPause; in the JPush SDK these lifecycle calls feed its
	 * per-activity usage statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * Only logs here, while the SDK registers the alias and tags with its push server so pushes
	 * can target this device.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		Log.d(TAG, "alias " + alias + " tags " + tags);
	}

	public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
		sBuilders.put(builderId, builder);
	}

	public static void addLocalNotification(Context context, final JPushLocalNotification notification) {
		final Context app = context.getApplicationContext();
		final int id = (int) notification.getNotificationId();
		removePending(id);
		long delay = notification.getBroadcastTime() - System.currentTimeMillis();
		if (delay <= 0) {
			show(app, notification);
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper());
		sPending.put(id, handler);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				sPending.remove(id);
				show(app, notification);
			}
		}, delay);
	}

	public static void clearLocalNotifications(Context context) {
		for (Handler handler : sPending.values()) {
			handler.removeCallbacksAndMessages(null);
		}
		sPending.clear();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int id : sPosted) {
			nm.cancel(id);
		}
		sPosted.clear();
	}

	public static void clearNotificationById(Context context, int id) {
		removePending(id);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
		sPosted.remove(id);
	}

	private static void removePending(int id) {
		Handler handler = sPending.remove(id);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	private static void show(Context context, JPushLocalNotification notification) {
		int id = (int) notification.getNotificationId();
		BasicPushNotificationBuilder builder = sBuilders.get((int) notification.getBuilderId());
		if (builder == null) {
			builder = new BasicPushNotificationBuilder(context);
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb;
		if (Build.VERSION.SDK_INT >= 26) {
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送通知",
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			nb = new Notification.Builder(context, CHANNEL_ID);
		} else {
			nb = new Notification.Builder(context);
		}
		String pkg = context.getPackageName();
		Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
		intent.setPackage(pkg);
		intent.addCategory(pkg);
		intent.putExtra(EXTRA_EXTRA, notification.getExtras());
		intent.putExtra(EXTRA_NOTIFICATION_ID, id);
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = nb.setSmallIcon(builder.statusBarDrawable)
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getContent())
				.setContentIntent(pi)
				.setDefaults(builder.notificationDefaults)
				.build();
		n.flags |= builder.notificationFlags;
		nm.notify(id, n);
		sPosted.add(id);
	}
}
