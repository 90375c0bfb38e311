/*
 * Receives download progress and state messages posted from worker threads and handles them on the
 * main thread. Each message carries the file key under "url". The handler looks up the matching
 * AppObject in DataCenter's map, updates its speed or percent, and stops the task through
 * DownloadUtils where the download has ended. It then republishes the event through MessageCenter.
 * Messages are dropped until initInService supplies a context, again after destory clears it, and
 * whenever the key is not in the map.
 */
package com.ellemex.download.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithKeyValue;
import com.ellemex.message.lib.MessageWithString;

import exception.logcatch.LogTools;

public class DownLoadDataCenter extends Handler{
	/**
	 * Values of Message.what that senders such as SegmentationDownloadFile choose from;
	 * handleMessage branches on them and ignores any other value.
	 */
	public static final int HANDLER_MSG_DOWNLAD = 1;
	public static final int HANDLER_MSG_STOP = 2;
	public static final int HANDLER_MSG_FINISH = 3;
	public static final int HANDLER_MSG_FAILED = -1;
	public static final int HANDLER_MSG_CACHE_DOWNLOADING = 4;
	public static final int HANDLER_MSG_CACHE_DOWNLOAD_FINISH = 5;
	
	private static DownLoadDataCenter m_inst;
	
    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards.
     */
    public static DownLoadDataCenter getInstance(){
    	if(m_inst == null){
    		m_inst = new DownLoadDataCenter();
    	}
    	return m_inst;
    }
    /**
     * Binding to the main looper makes handleMessage run on the main thread, whichever thread sent
     * the message.
     */
    DownLoadDataCenter(){
    	super(Looper.getMainLooper());
    }
    
    /**
     * Must be called before any message is handled, since handleMessage drops every message while
     * the context is null.
     */
    public void initInService(Context ctx){
    	m_ctx = ctx;
    }
	
    public void destory(){
    	m_ctx = null;
    }
    private Context m_ctx = null;
	@Override
	public void handleMessage(Message msg) {
		if(m_ctx == null){
			Log.d("Exception","m_ctx is null in handleMessage");
			return;
		}
		// With no app map there is nothing to look up or update, so every message is ignored.
		if(DataCenter.getInstance().getAppObjMap() == null){
			return;
		}
		
		switch (msg.what) {
		case HANDLER_MSG_DOWNLAD:{
			String key = msg.getData().getString("url");
            if(!DataCenter.getInstance().getAppObjMap().containsKey(key)){
				return;
            }
			AppObject appObj = DataCenter.getInstance().getAppObjMap().get(key);
			// The sender's speed is divided by 1000 before it is stored, so 250000 becomes 250.
			long v = msg.getData().getLong("speed")/1000;
			appObj.setSpeed(v);
			
			// Progress is not stored on the AppObject in this case; the percent is only forwarded
			// as the value, for example 0.4 for 1,000,000 of 2,500,000 bytes.
			MessageWithKeyValue dowloadingMsg = new MessageWithKeyValue();
			dowloadingMsg.setMsgId("MSG_GC_CTRL_DOWNLADING");
			dowloadingMsg.setKey(key);
			dowloadingMsg.setValue(msg.getData().getDouble("percent"));
			MessageCenter.getInstance().sendMessage(dowloadingMsg);
		}break;
		case HANDLER_MSG_STOP:{
			LogTools.Logv("main","name=" + msg.getData().getString("url") + "--finish");
			String key = msg.getData().getString("url");
            if(!DataCenter.getInstance().getAppObjMap().containsKey(key)){
				return;
            }
			AppObject appObj = DataCenter.getInstance().getAppObjMap().get(key);
			// Tasks in DownloadUtils are indexed by the AppObject id rather than by the message
			// key, so the id is read before stopping.
			DownloadUtils.getInstance().stopDownload(appObj.getId());
	        MessageWithString finishMsg = new MessageWithString();
	        finishMsg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOPED");
	        finishMsg.setString(key);
	        MessageCenter.getInstance().sendMessage(finishMsg);
		}break;
		case HANDLER_MSG_FAILED:{
			String key = msg.getData().getString("url");
            if(!DataCenter.getInstance().getAppObjMap().containsKey(key)){
				return;
            }
			DownloadUtils.getInstance().stopDownload(DataCenter.getInstance().getAppObjMap().get(key).getId());
	        MessageWithString failedMsg = new MessageWithString();
	        failedMsg.setMsgId("MSG_GC_CTRL_DOWNLAD_FAILED");
	        failedMsg.setString(key);
	        MessageCenter.getInstance().sendMessage(failedMsg);
		}break;
		// Cache downloads only update speed and percent on the AppObject, with no message to
		// listeners.
		case HANDLER_MSG_CACHE_DOWNLOADING:{
			String key = msg.getData().getString("url");
            if(!DataCenter.getInstance().getAppObjMap().containsKey(key)){
				return;
            }
			AppObject appObj = DataCenter.getInstance().getAppObjMap().get(key);
			long v = msg.getData().getLong("speed")/1000;
			appObj.setSpeed(v);
			appObj.setPercent(msg.getData().getDouble("percent"));
		} break;
		case HANDLER_MSG_CACHE_DOWNLOAD_FINISH:{
			String key = msg.getData().getString("url");
            if(!DataCenter.getInstance().getAppObjMap().containsKey(key)){
				return;
            }
			AppObject appObj = DataCenter.getInstance().getAppObjMap().get(key);
			DownloadUtils.getInstance().stopDownload(appObj.getId());
	        // The cache-done message is sent only when the stored percent reached 1, so a cache
	        // task that ended early is stopped without notice.
	        if(appObj.getPercent() >= 1){
		        MessageWithString cacheMsg = new MessageWithString();
		        cacheMsg.setMsgId("MSG_GC_CTRL_CACHE_DOWNLAD_STOPED");
		        cacheMsg.setString(key);
		        MessageCenter.getInstance().sendMessage(cacheMsg);
			}
		} break;
		default:
			break;
		}

	}
}
