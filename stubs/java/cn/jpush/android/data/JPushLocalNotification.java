/*
 * Stand-in for cn.jpush.android.data.JPushLocalNotification (JPush SDK), which cannot be had here.
 * Written from the app's callers (MainActivity, GetUpdateInfoService); not the original library.
 */
package cn.jpush.android.data;

import java.util.Date;

public class JPushLocalNotification {

	private long builderId;
	private String title;
	private String content;
	private long notificationId;
	private long broadcastTime;
	private String extras;

	public void setBuilderId(long builderId) {
		this.builderId = builderId;
	}

	public long getBuilderId() {
		return builderId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setBroadcastTime(Date date) {
		this.broadcastTime = date.getTime();
	}

	public long getBroadcastTime() {
		return broadcastTime;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public String getExtras() {
		return extras;
	}
}
