/*
 * Runs in the background to start and stop game downloads on request by intent, and keeps one
 * notification per game up to date from messages on the shared message center. onCreate registers
 * for three message ids and builds a single Notification with a custom RemoteViews layout.
 * onStartCommand looks up the requested url in DataCenter's app map, picks a download folder and a
 * full address, and passes the work to DownloadUtils. getMessage rewrites that same Notification
 * object to show progress or completion with an install link, or cancels it after install, and
 * posts it under the game's numeric id.
 */
package com.ellemex.gamecenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ellemex.download.lib.DownLoadDataCenter;
import com.ellemex.download.lib.DownloadUtils;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithKeyValue;
import com.ellemex.message.lib.MessageWithString;

import exception.logcatch.LogTools;

import java.io.File;

/**
 * 主service负责下载游戏
 *
 */
public class MainService extends Service implements MessageListenerDelegate {
	private final static String TAG = "MainService";

	/**
	 * Thread count passed to every DownloadUtils download call.
	 */
	private final static int threadNum = 2;

	public static boolean isKilled = false;

	/**
	 * Set from each ACTION_DOWNLAD_BEGIN intent; true selects the cache folder instead of the base
	 * path.
	 */
	private boolean isCacheDownload;
    // 通知
    private Notification notif;
    private NotificationManager manager;
    private static final int NOTIFICATION_TAG = 10086;

	@Override
	public IBinder onBind(Intent intent) {
		LogTools.Logv(TAG, "Service onBind");
		// Returns null, so clients cannot bind and must drive the service with intents.
		return null;

	}

	@Override
	public void onCreate() {
		LogTools.Logv(TAG, "Service onCreate");
		super.onCreate();
		// 清除所有的通知
		try {
			if (manager != null) {
				manager.cancelAll();
			}
		} catch (Exception e) {
			LogTools.Logd(TAG,"get Exception ");
			e.printStackTrace();
		}

		// The download data center gets this service as its context before any download is
		// requested.
		DownLoadDataCenter.getInstance().initInService(this);

        // Messages with these three ids are delivered to getMessage.
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLADING");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_STOPED");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_HIDE_NOTIFICATION_AFTER_INSTALL");
		Intent intent = new Intent(this , DownloadControlActivity.class );
		// Tapping the download notification opens DownloadControlActivity.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0 , intent , 0);
		manager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE );
		// One Notification object serves every game; the id passed to notify keeps each game's
		// entry apart.
		notif = new Notification() ;
		notif.icon = R.drawable.logo ;
		notif.tickerText = "游戏正在下载中" ;
		notif.contentIntent = pIntent ;
		notif.contentView = new RemoteViews(this.getPackageName(), R.layout.notification_content_view) ;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogTools.Logv(TAG, "Service onStart");

		
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		LogTools.Logv(TAG, "intent.getAction()=" + (intent != null ? intent.getAction() : null));
		if (intent != null) {

			// ACTION_START does no work here beyond starting the service.
			if (intent.getAction().equals("com.ellemex.gamecenter.ACTION_START")) {
				
			} else if (intent.getAction().equals("com.ellemex.gamecenter.ACTION_DOWNLAD_BEGIN")) {

				try {
					// 开始下载

					String url = intent.getStringExtra("url");
					
					isCacheDownload = intent.getBooleanExtra(
							"isCacheDownload", false);

					File downloadDir = null;
					// downloadDir stays null when external storage is not mounted.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						if (isCacheDownload) {
							downloadDir = new File(DataSaveComment.cacheDownload);
						} else {
							downloadDir = new File(DataSaveComment.basePath);
						}

						if (!downloadDir.exists()) {
							downloadDir.mkdirs();
						}

					}
					// Debug builds only: logs which lookup step finds nothing for this url, before
					// the real lookup below.
					if (Global.g_is_debug) {
						if (DataCenter.getInstance() == null) {
							LogTools.Loge("rgfcache",
									"DataCenter.getInstance() == null url ="
											+ url);
						} else if (DataCenter.getInstance().getAppObjMap() == null) {

							LogTools.Loge("rgfcache",
									"DataCenter.getInstance().getAppObjMap() == null url="
											+ url);
						} else if (DataCenter.getInstance().getAppObjMap()
								.get(url) == null) {
							LogTools.Loge(
									"rgfcache",
									"DataCenter.getInstance().getAppObjMap().get(url) == null url="
											+ url);

						}
					}
					// The url extra is the key into DataCenter's app map, which NewestActivity
					// fills through addToAppMap before it asks for a download.
					AppObject appObject = DataCenter.getInstance()
							.getAppObjMap().get(url);

					// 已经下载成功的不再下载
					if (appObject.getAppStatus() == 3) {
					}
					else if (appObject.getAppStatus() == 5) {
					} else {

						if (url.contains("http")) {

							DownloadUtils.getInstance().download(url,
									appObject.getId(), downloadDir.getAbsolutePath(),
									threadNum, url, isCacheDownload);

						} else if (appObject.getServerAddress() != null
								&& appObject.getServerAddress()
										.contains("http")) {
							DownloadUtils.getInstance().download(
									appObject.getServerAddress() + url,
									appObject.getId(), downloadDir.getAbsolutePath(),
									threadNum, url, isCacheDownload);
						} else {
							DownloadUtils.getInstance().download(
									Global.g_base_url + url, appObject.getId(),
									downloadDir.getAbsolutePath(), threadNum, url,
									isCacheDownload);
						}
					}

				} catch (Exception ex) {

					// Any failure in the begin branch is only printed, and the method still
					// returns normally.
					ex.printStackTrace();
				}

			} else if (intent.getAction().equals("com.ellemex.gamecenter.ACTION_DOWNLAD_STOP")) {

				LogTools.Logv("main", "stop");
				// Stopping needs the app id, which is found through the same url key in the app
				// map.
				String url = intent.getStringExtra("url");

				if (url.length() > 0) {
					try {
						DownloadUtils.getInstance().stopDownload(
								DataCenter.getInstance().getAppObjMap()
										.get(url).getId());

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}

		// If the system kills the service, the last intent is delivered again, so a begin or stop
		// request is retried.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
	    // Removes any foreground notification together with the service.
	    stopForeground(true);
		LogTools.Logv(TAG, "MainService onDestroy");
		DownLoadDataCenter.getInstance().destory();
		MessageCenter.getInstance().removeListener(this);

		super.onDestroy();
	}


	@Override
	public void onListenerExit() {
		
	}
	@Override
	public void getMessage(BaseMessage msg) {
        // Progress messages carry the app url as key and a Double fraction as value; 0.457 becomes
        // 45 after scaling by 100 and truncating.
        if (msg.getMsgId().equals("MSG_GC_CTRL_DOWNLADING")) {
            MessageWithKeyValue message = (MessageWithKeyValue)msg;
            AppObject appObject = DataCenter.getInstance().getAppObjMap().get(message.getKey());
            double nowPercent = (Double)message.getValue();
            int percent = (int)(nowPercent*100);
            Intent intent = new Intent(this , DownloadControlActivity.class );
            PendingIntent pIntent = PendingIntent.getActivity(this, 0 , intent , 0);
            notif.contentIntent = pIntent ;
            notif.tickerText = "游戏正在下载中" ;
            notif.contentView.setTextViewText(R.id.content_view_text1, appObject.getName()+"已下载  " + percent + "%");
            notif.contentView.setProgressBar(R.id.content_view_progress, 100, percent, false);
            // The game id parsed as an int is the notification id, so each game has its own entry
            // and later notify calls replace it.
            manager.notify(Integer.parseInt(appObject.getId()), notif);
        }else if (msg.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_STOPED")) {
            MessageWithString message = (MessageWithString)msg;
            String appUrl = message.getString();
            AppObject appObject = DataCenter.getInstance().getAppObjMap().get(appUrl);
            // Only a stop at 1.0 or more marks the app finished; a stop below that leaves the
            // notification unchanged.
            if (appObject.getPercent()>=1.0) {
                appObject.setAppStatus(3) ;
                notif.tickerText = appObject.getName()+"下载完成，赶快去安装吧" ;
                notif.contentView.setTextViewText(R.id.content_view_text1, appObject.getName()+"下载完成，点击安装");
                notif.contentView.setProgressBar(R.id.content_view_progress, 100, 100, false);
                // The installer file is basePath/<id>.apk, so id 42 gives basePath + "/42.apk".
                String path = DataSaveComment.basePath
                +"/"
                + appObject.getId() + ".apk";
                
                Intent intent = new Intent(Intent.ACTION_VIEW);  
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");  
                // Tapping the finished notification opens the package installer view for that
                // file.
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
                notif.contentIntent = pIntent;
                manager.notify(Integer.parseInt(appObject.getId()), notif) ;
            }
        }else if (msg.getMsgId().equals("MSG_GC_CTRL_HIDE_NOTIFICATION_AFTER_INSTALL")) {
			MessageWithString message = (MessageWithString)msg;
			// The string is the game id, the same int that served as the notification id.
			String gameId = message.getString();
			try {
				manager.cancel(Integer.parseInt(gameId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
