/*
 * Keeps one BatchDownloadFile task per app and runs each task on its own thread. Tasks are indexed
 * by the id of the AppObject that DataCenter's map holds for the given key. download skips keys
 * that already have a task, stopDownload stops and forgets one task, and stop ends them all and
 * discards the instance.
 */
package com.ellemex.download.lib;

import android.util.Log;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithString;

import exception.logcatch.LogTools;

import java.util.HashMap;
import java.util.Map;

public class DownloadUtils {
	private static DownloadUtils m_inst;
	public static DownloadUtils getInstance(){
		if (m_inst == null){
			m_inst = new DownloadUtils();
		}
		return m_inst;
	}
	DownloadUtils(){
		
	}
	
	/**
	 * Stops every task, then drops the map and the instance, so the next getInstance call builds a
	 * fresh object with an empty map.
	 */
	public void stop(){
		Object[] ids = downloadTaskMap.keySet().toArray();
		for (int i = 0; i < ids.length; i++){
			downloadTaskMap.get(ids[i]).stop();
		}
		downloadTaskMap.clear();
		downloadTaskMap = null;
		m_inst = null;
		
	}
	
	private Map<String, BatchDownloadFile> downloadTaskMap = new HashMap<String, BatchDownloadFile>();
	
	/**
	 * The key must be present in DataCenter's app map, because its AppObject id indexes the task.
	 * Only non-cache downloads show a toast.
	 */
	public void download(String downloadUrl, String fileName, String path, int portNum, String key, boolean isCacheDownload){
		if(!downloadTaskMap.containsKey(DataCenter.getInstance().getAppObjMap().get(key).getId())){
			if(isCacheDownload == false){
				TipCenter.getInstance(null).showToast("正在开始下载");
			}
			DownloadInfo bean = new DownloadInfo(downloadUrl, fileName, path, portNum, key, isCacheDownload);
			LogUtils.info(bean);
			BatchDownloadFile task = new BatchDownloadFile(bean);
			// Checking again just before the put keeps the task from being registered or started
			// if an entry for this id appeared in the meantime.
			if(!downloadTaskMap.containsKey(DataCenter.getInstance().getAppObjMap().get(key).getId())){
				downloadTaskMap.put(DataCenter.getInstance().getAppObjMap().get(key).getId(), task);
				Thread thread = new Thread(task);
				thread.start();
			}
		}else{
			LogTools.Logd("main","contain!!!!!!!!!!");
		}
	}
	
	/**
	 * Does nothing when no task is registered under that id.
	 */
	public void stopDownload(String id){
		BatchDownloadFile task = downloadTaskMap.get(id);
		if(task != null){
			task.stop();
			downloadTaskMap.remove(id);
		}
	}
	
	/**
	 * Stops any running task, then asks listeners to start again through
	 * MSG_GC_CTRL_DOWNLAD_BEGIN; the new start happens wherever that message is handled.
	 */
	public void retryDownload(String key){
		Log.d("main", "retryDownload url=" + key);
		stopDownload(DataCenter.getInstance().getAppObjMap().get(key).getId());
		
		MessageWithString downloadMsg = new MessageWithString();
		downloadMsg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
		downloadMsg.setString(key);
        MessageCenter.getInstance().sendMessage(downloadMsg);
	}
}
