/*
 * Reacts to Wi-Fi state broadcasts. On the first connection of a given day of the month, it either
 * asks for the cache download folder to be cleared when the folder is over 100 MB, or asks
 * NetCenter for apps to cache and for a cache update. Replies from MessageCenter reach getMessage.
 * There the first eligible game that is not yet installed, or the update after it is merged into
 * the DataCenter app map, is handed to the download service. getMessage starts no download until
 * onReceive has stored the application context in mContext.
 */
package com.ellemex.gamecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.packageutil.PackageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class CacheDownloadReceiver extends BroadcastReceiver implements MessageListenerDelegate 
{
	/**
	 * This limit is compared against appObj.getSize() as cacheDownloadMaxFileSize*1024, which is
	 * 153600 for 150. It stays 0 until the first broadcast assigns it.
	 */
	private int cacheDownloadMaxFileSize; // 缓存下载的单个游戏大小上限，单位 M
	private Context mContext;
	
	public CacheDownloadReceiver()
	{
		super();
		// Registration happens in the constructor, so every instance of this receiver registers
		// itself as a MessageCenter listener.
		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_GET_CACHE_DOWNLOAD_APP");           //监听要缓存下载的微游戏
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_CACHE_UPDATE");                    //监听需要更新的微游戏
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		cacheDownloadMaxFileSize = 150;
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) //wifi 连接后或断开都会查询
		{
	            // A disconnect does nothing. Only a connected state goes on to the daily check.
	            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	            if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) //判断wifi是否断开
	            {   	
	            }
	            else if (info.getState().equals(NetworkInfo.State.CONNECTED)) //判断wifi是否连接上
	            {
	            		// Per java.util.Date, getMonth is 0 to 11, getDate is 1 to 31 and getDay
	            		// is 0 for Sunday, so 6 means Saturday.
	            		Date date = new Date();
	            		int month = date.getMonth();
	       			int day  = date.getDate();
	       			int weekDay = date.getDay();
	       			int lastCacheDay = DataSaveUtil.intReader(context, "lastTimeCacheDownload");
	       			int cacheSizeFullDay = DataSaveUtil.intReader(context, "lastTimeCacheSizeFull");
	       			int cacheSizeFullMonth = DataSaveUtil.intReader(context, "lastMonthCacheSizeFull");
	       		
	       			// The day is written before any size check, so later connections on the same
	       			// day of the month stop here, whichever branch ran.
	       			if(day!=lastCacheDay)
	        		{
	        			DataSaveUtil.intWriter(context, "lastTimeCacheDownload", day);
	        			long cacheDownloadSize = DataSaveUtil.getFileSize(new File(DataSaveComment.cacheDownload));
	        			
	        			// The threshold is 100*1024*1024 = 104857600 bytes. Above it, no new cache
	        			// requests are made that day.
	        			if(cacheDownloadSize>100*1024*1024)  //缓存文件夹超过100m不再下载新的游戏
	        			{
	        				// Example: last clear on the 3rd, today the 12th, so 12-3=9>7 and it
	        				// clears. Last clear on the 28th, today the 2nd, so 2-28<0 and it
	        				// clears. A Saturday always clears.
	        				if(weekDay==6 || day-cacheSizeFullDay>7||day-cacheSizeFullDay<0||month-cacheSizeFullMonth>0)  // 如果是周末   或离上次清空size 大于7天 ， 
	        				{                                                                                        
	        					BaseMessage clearCacheMsg = new BaseMessage();
	        					clearCacheMsg.setMsgId("MSG_GC_CTRL_CLEAR_DOWNLOAD_CACHE_DIR");
	        					MessageCenter.getInstance().sendMessage(clearCacheMsg);
	        					
	        					// Saving today's month and day restarts the interval that the
	        					// condition above measures.
	        					DataSaveUtil.intWriter(context, "lastMonthCacheSizeFull", month);
	        					DataSaveUtil.intWriter(context, "lastTimeCacheSizeFull", day);	
	        				}
	        			}
	        			else 
	        			{     
	        				// The application context is kept because getMessage needs a context
	        				// later to start the download service, after this broadcast has
	        				// finished.
	        				if(mContext==null)        mContext=context.getApplicationContext();
	        				NetCenter.getInstance().getCacheDownloadApp();   
	        				NetCenter.getInstance().getCacheUpdate();   
	        			}
	        		}
	            }
		}
		 else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))	 
		 {    
	            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
		}
	}
		
	public void onListenerExit(){ }
	@Override
	public void getMessage(BaseMessage message) 
	{
		if(message.getMsgId().equals("MSG_GC_CTRL_GET_CACHE_DOWNLOAD_APP"))
		{
				
				ArrayList<AppObject> app_list = (ArrayList<AppObject>)((MessageWithObject)message).getObject();   // 需要缓存下载的 app 列表
				if(app_list != null && app_list.size()>0)
				{
					int listsize =app_list.size();
					for(int i = 0;i<listsize;i++)
					{
						AppObject appObj = app_list.get(i);
						// An oversized app is skipped and the loop goes on to the next one.
						if(appObj.getSize()<=cacheDownloadMaxFileSize*1024)  //超过大小上限的跳过，再查看下一个
						{
								if(PackageUtil.isGameDownload(appObj.getId())) continue; //已在下载列表中的跳过
								
								// This uses return rather than continue, because without a context
								// no app in the list could be started.
								if(mContext==null) return;
								
									// The first app that needs installing for its version starts
									// the service, and the method returns. That gives at most one
									// cache download per message.
									if(PackageUtil.checkPackageNeedInstall(mContext, appObj.getPackageName(), appObj.getVersion()))  //如果游戏没有安装再 ，开始下载
									{
										Intent mIntent = new Intent(
												"com.ellemex.gamecenter.ACTION_DOWNLAD_BEGIN");
										mIntent.setPackage(mContext.getPackageName());
										mIntent.putExtra("url", appObj.getUrl());
										mIntent.putExtra("isCacheDownload", true);	
										mContext.startService(mIntent);
										return;  //同时只执行一个下载
									}
							
						}
					}
				}
				
		}
		else if(message.getMsgId().equals("MSG_GC_NET_GET_CACHE_UPDATE"))
		{
			MessageWithObject msg = (MessageWithObject)message;
			AppObject appObject = (AppObject) msg.getObject();
			// The update id is stored globally before the checks below, whichever path follows.
			Global.updateVersionId = appObject.getId();    
			if (PackageUtil.isGameDownload(appObject.getId()))   //如果要更新的微游戏，已经在下载列表中，不重新下载
			{
				MessageWithInt msgWithInt = new MessageWithInt();
				msgWithInt.setMsgId("MSG_GC_CTRL_DELETE_NOT_FINISH_UPDATE_CACHE");
				// The app id must be numeric text, or Integer.parseInt throws
				// NumberFormatException.
				msgWithInt.setInt(Integer.parseInt(appObject.getId()));
				MessageCenter.getInstance().sendMessage(msgWithInt);	
				return;
			}
			
			if(mContext==null) return;
		
					try 
					{
						// The map is keyed by URL. An unknown URL is inserted. A known one is
						// updated in place through copy, and only when the incoming version is
						// higher, so holders of the existing object see the new fields. An
						// exception is printed and the download still starts.
						if (DataCenter.getInstance().getAppObjMap()
								.containsKey(appObject.getUrl()) == false)   //先在app_map中查找是否有该app
						{
							DataCenter.getInstance().getAppObjMap()
									.put(appObject.getUrl(), appObject);     //在app_map中更新或添加一个app
						} 
						else 
						{

							int old_ver = DataCenter.getInstance()
									.getAppObjMap().get(appObject.getUrl())
									.getVersion();
											
							if (old_ver < appObject.getVersion()) {
								AppObject oldObj = DataCenter
										.getInstance().getAppObjMap()
										.get(appObject.getUrl());
								oldObj.copy(appObject);

							}
						}	
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
			
		
					// The download starts whatever the version comparison decided, as long as a
					// context exists.
					Intent mIntent = new Intent("com.ellemex.gamecenter.ACTION_DOWNLAD_BEGIN");   
					mIntent.setPackage(mContext.getPackageName());
					mIntent.putExtra("url", appObject.getUrl());
					mIntent.putExtra("isCacheDownload", true);	
					mContext.startService(mIntent);
			
		}
	}

}
