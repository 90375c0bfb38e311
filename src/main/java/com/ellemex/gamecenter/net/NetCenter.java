/*
 * Builds and fires the game hall's HTTP requests to one fixed server. Each public method joins the
 * base URL with an endpoint path, may fill a JSON body, and wraps both in a JSONServerUtil along
 * with GET or POST, a new NetHandler and a NetHandler id, then calls start(). No method returns
 * data, and several requests share the same URL, so the id passed along is what tells their
 * results apart. Device id, channel id, version, package name and the debug flag come from Global
 * when each call runs, and one method also reads and removes entries from DataCenter's
 * finished-app list.
 */
package com.ellemex.gamecenter.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ellemex.gamecenter.Global;
import com.ellemex.gamecenter.datautil.DataCenter;

import exception.logcatch.LogTools;

public class NetCenter {
	
	/**
	 * Ends with a slash, so every path appended below starts without one.
	 */
	private static final String baseUrl  = "http://gamehall-server.example/gamehall/";
	private static NetCenter m_inst = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static NetCenter getInstance(){
		if(m_inst == null){
			m_inst = new NetCenter();
		}
		
		return m_inst;
	}
	
	/**
	 * Package-private, so code outside this package has to go through getInstance().
	 */
	NetCenter(){
		
	}
	//获取服务器配置信息
	public void getChannelId(){
		 JSONObject objToSend = new JSONObject();
		 // Uses the fixed "default" segment and neither Global.g_channel_id nor g_device_id, so it
		 // can run before those values are set.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/config/channel/default" , objToSend, new NetHandler(), NetHandler.id_get_channel_id, JSONServerUtil.METHOD_GET);
		 jsu.start();	
	}
	
	//启动
	public void getLoginPoint(){
		 JSONObject objToSend = new JSONObject();
		 // The device id is read when this runs, and a null Global.g_device_id would be
		 // concatenated as the text "null".
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/login/" + Global.g_device_id, objToSend, new NetHandler(), NetHandler.id_get_login_point, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	//首页应用
	public void getAppList(int page){
		 JSONObject getAppList = new JSONObject();
		 // For example, with g_channel_id "7" and page 2 the URL is baseUrl + "api/game/7/2"; page
		 // is inserted as decimal text with no range check.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/" + Global.g_channel_id+"/"+page, getAppList, new NetHandler(), NetHandler.id_get_app_list, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	//首页应用轮播图
	public void getBigImg(){
		 JSONObject getBigImg = new JSONObject();
		 // Same path as getAppList with page fixed at 0; only the handler id separates the two
		 // results.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/" + Global.g_channel_id+"/0", getBigImg, new NetHandler(), NetHandler.id_get_big_image, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	
	public void getUpdate(){
		 JSONObject objToSend = new JSONObject();
		 // Same URL as getCacheUpdate and getSettingUpdate; the three differ only in the
		 // NetHandler id.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/config/channel/"+Global.g_channel_id , objToSend, new NetHandler(), NetHandler.id_get_update, JSONServerUtil.METHOD_GET);
		 jsu.start();	
	}
	
	public void getSerchData(int num,String data){
		 JSONObject getSerchData = new JSONObject();
		 // The search text goes in the POST body under "keyword", while num is part of the path
		 // after the channel id.
		 getSerchData.put("keyword", data);
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/game/search/" + Global.g_channel_id+"/"+num, getSerchData, new NetHandler(), NetHandler.id_get_serch_data, JSONServerUtil.METHOD_POST);
		 jsu.start();	
	}
	
	public void getQihooList(int page){
		 JSONObject getAppList = new JSONObject();
		 // Mirrors getAppList but under the "qiho" path and with its own handler id.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/qiho/game/" + Global.g_channel_id+"/"+page, getAppList, new NetHandler(), NetHandler.id_get_qihoo_app_list, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void getQihooBigImg(){
		 JSONObject getBigImg = new JSONObject();
		 // Page 0 of the qiho list path, matching how getBigImg uses page 0 of the regular list.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/qiho/game/" + Global.g_channel_id+"/0", getBigImg, new NetHandler(), NetHandler.id_get_qihoo_big_image, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void uploadMobileMsg(String imei,String imsi,String androidid,String mac,String MobileModel,String osVersion,String clannelid){
		 JSONObject uploadMobileMsg = new JSONObject();
		 // The parameter names differ from the JSON keys, for example androidid is sent as
		 // "androidId", MobileModel as "modelNumber" and clannelid as "channel".
		 uploadMobileMsg.put("imei", imei);
		 uploadMobileMsg.put("imsi", imsi);
		 uploadMobileMsg.put("androidId", androidid);
		 uploadMobileMsg.put("mac", mac);
		 uploadMobileMsg.put("modelNumber", MobileModel);
		 uploadMobileMsg.put("systemVersion", osVersion);
		 uploadMobileMsg.put("channel", clannelid);
		 // The handler id here is id_get_device_id, so whatever that id's handler does is applied
		 // to this upload's response.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/bi/mobile", uploadMobileMsg,  new NetHandler(), NetHandler.id_get_device_id, JSONServerUtil.METHOD_POST);
		 jsu.start();
		
	}
	
	
	//统计游戏点击数
	public void gameDataUpload(String gameid,int downloadState,int installState){
		
		// This block only logs, and the request below is built and sent whether or not debug is
		// on.
		if(Global.g_is_debug == true){
			
	    	// Only 1 and -1 produce a download log line; any other value, such as 0, logs nothing
	    	// here but is still sent as downloadState.
	    	if(downloadState == 1){
	    		LogTools.Logd("rgfnet","send message game download success"+"gameId="+gameid+"mobileId="+Global.g_device_id+"downloadState="+downloadState+"installState ="+installState + "channelId=" + Global.g_channel_id);
	    	}else if(downloadState == -1){
	    		LogTools.Logd("rgfnet","send message game download failed"+"gameId="+gameid+"mobileId="+Global.g_device_id+"downloadState="+downloadState+"installState ="+installState + "channelId=" + Global.g_channel_id);
	    	}
	    	// Only installState 1 is logged, and the download and install checks are independent,
	    	// so one call can log two lines.
	    	if(installState == 1){
	    		LogTools.Logd("rgfnet","send message game install success"+"gameId="+gameid+"mobileId="+Global.g_device_id+"downloadState="+downloadState+"installState ="+installState + "channelId=" + Global.g_channel_id);
	    	}
	    }
		JSONObject gameDataUpload = new JSONObject();
		gameDataUpload.put("gameId", gameid);
		gameDataUpload.put("mobileId", Global.g_device_id);
		gameDataUpload.put("downloadState", downloadState);
		gameDataUpload.put("installState", installState);
		// The channel and device ids are taken from Global rather than from the caller.
		gameDataUpload.put("channelId", Global.g_channel_id);
		JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/bi/game" ,gameDataUpload,new NetHandler(),NetHandler.id_game_data_upload , JSONServerUtil.METHOD_POST);
		 jsu.start();
		
		
		
		
	}
	//统计360游戏点击数
		public void qihooGameDataUpload(String gameid,int downloadState,int installState){
			
			// Follows the same logging rules as gameDataUpload, plus an unconditional debug line
			// naming the method.
			if(Global.g_is_debug == true){
		    	LogTools.Logd("rgfnet","qihooGameDataUpload");
		    	if(downloadState == 1){
		    		LogTools.Logd("rgfnet","send message qihooGameDataUpload success"+"gameId="+gameid+"mobileId="+Global.g_device_id+"downloadState="+downloadState+"installState ="+installState + "channelId=" + Global.g_channel_id);
		    	}else if(downloadState == -1){
		    		LogTools.Logd("rgfnet","send message qihooGameDataUpload failed"+"gameId="+gameid+"mobileId="+Global.g_device_id+"downloadState="+downloadState+"installState ="+installState + "channelId=" + Global.g_channel_id);
		    	}
		    	if(installState == 1){
		    		LogTools.Logd("rgfnet","send message qihogame install success"+"gameId="+gameid+"mobileId="+Global.g_device_id+"downloadState="+downloadState+"installState ="+installState + "channelId=" + Global.g_channel_id);
		    	}
		    }
			JSONObject gameDataUpload = new JSONObject();
			gameDataUpload.put("gameId", gameid);
			gameDataUpload.put("mobileId", Global.g_device_id);
			gameDataUpload.put("downloadState", downloadState);
			gameDataUpload.put("installState", installState);
			gameDataUpload.put("channelId", Global.g_channel_id);
			// The body matches gameDataUpload; only the "qiho" path differs, and both use
			// id_game_data_upload.
			JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/bi/qiho/game" ,gameDataUpload,new NetHandler(),NetHandler.id_game_data_upload , JSONServerUtil.METHOD_POST);
			 jsu.start();
		}
	//意见反馈
	public void feedMe(String email,String msg){
		JSONObject feedMe = new JSONObject();
		feedMe.put("email", email);
		// The same email argument is sent under both "email" and "qq".
		feedMe.put("qq", email);
		feedMe.put("content", msg);
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/feedback", feedMe, new NetHandler(), NetHandler.id_feed_back, JSONServerUtil.METHOD_POST);
		 jsu.start();
	}
	
	public void findGameById(String id){
		 JSONObject findGame = new JSONObject();
		 // Same URL as findGameByIdWithoutDown; only the handler id differs.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/" + id+"/byid", findGame, new NetHandler(), NetHandler.id_find_game_by_id, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void findGameByIdWithoutDown(String id){
		 JSONObject findGame = new JSONObject();
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/" + id+"/byid", findGame, new NetHandler(), NetHandler.id_find_game_by_id_without_donw, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void findGameByPackageName(String packageName){
		 JSONObject findGame = new JSONObject();
		 // The package name goes into the path unencoded, between "api/game/" and
		 // "/bypackagename".
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/" + packageName+"/bypackagename", findGame, new NetHandler(), NetHandler.id_find_game_by_package_name, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	
	
	//上传基本信息
	public void uploadAppInfo(String packagesName){
		JSONObject objToSend = new JSONObject();
		objToSend.put("mobileId", Global.g_device_id);
		// packagesName is sent as a single string value, not as an array.
		objToSend.put("packageNames", packagesName);
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/bi/mobile/app", objToSend, new NetHandler(), NetHandler.id_upload_app_info, JSONServerUtil.METHOD_POST);
		jsu.start();
	}
	//获得应用升级列表
	public void getAppUpdateInfo(JSONArray jsonArray){
	    
		// The caller's JSONArray is passed as the request body as-is, with no JSONObject built
		// here.
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/game/update/" + Global.g_channel_id, jsonArray, new NetHandler(), NetHandler.id_get_app_update_info, JSONServerUtil.METHOD_POST);
		jsu.start();
	}
	
	//设置渠道号
	public void setChannelId(String channelId){
		JSONObject objToSend = new JSONObject();	
		objToSend.put("mobileId", Global.g_device_id);
		objToSend.put("channelId", channelId);
		// Uses the same handler id as uploadAppInfo, so both responses are dispatched the same
		// way.
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/channelId", objToSend, new NetHandler(), NetHandler.id_upload_app_info, JSONServerUtil.METHOD_POST);
		jsu.start();
	}
	
	public void getPoint(){
		 JSONObject getPoint = new JSONObject();
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/bi/point/" + Global.g_device_id, getPoint, new NetHandler(), NetHandler.id_get_point, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void getBaseUrl(){
		 JSONObject objToSend = new JSONObject();
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/config/server", objToSend, new NetHandler(), NetHandler.id_get_base_url, JSONServerUtil.METHOD_GET);
		 jsu.start();
		
	}
	
	//更新汇仓升级大数据
	public void updateGameCenterBi(int oldVersion){
		
		JSONObject gameDataUpload = new JSONObject();	
		// Looks up the list by index on every step and stops at the first entry whose package name
		// equals Global.g_package_name; if none matches, nothing is sent.
		for (int i = 0 ; i < DataCenter.getInstance().getAppFinishList().size() ; i ++  ) {
			AppObject tAppObj = DataCenter.getInstance().getAppFinishList().get(i);
			 String name = tAppObj.getPackageName();
			// A null package name on an entry would throw NullPointerException here, because
			// equals is called on name.
			if(name.equals(Global.g_package_name)){
				// The entry is removed before sending, and the break below ends the loop right
				// after the removal, so the shifted indices are never visited.
				DataCenter.getInstance().getAppFinishList().remove(i);
				gameDataUpload.put("gamehallId", tAppObj.getId());	
				gameDataUpload.put("mobileId", Global.g_device_id);
				gameDataUpload.put("newVersion", Global.g_version);
				gameDataUpload.put("oldVersion", oldVersion);
				gameDataUpload.put("channelId", Global.g_channel_id);		
				// Passes null in place of a NetHandler, unlike the other requests.
				JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/bi/update", gameDataUpload, null, NetHandler.id_game_data_upload, JSONServerUtil.METHOD_POST);
				jsu.start();
				break;
			}
		}
	}
	public void updateGameCenter(int oldVersion){
		
			
				JSONObject updateObject = new JSONObject();      
				// Posts to the same "api/bi/update" path as updateGameCenterBi but without a
				// gamehallId, and leaves DataCenter untouched.
				updateObject.put("mobileId", Global.g_device_id);
				updateObject.put("oldVersion",oldVersion);
				updateObject.put("newVersion",Global.g_version);
				updateObject.put("channelId", Global.g_channel_id);
				JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/bi/update", updateObject, null, NetHandler.id_upload_update_info, JSONServerUtil.METHOD_POST);
				jsu.start();
			
		
	}
	//获取礼包列表
	public void getGiftList(int page){
		JSONObject objToSend = new JSONObject();
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/key/" + page, objToSend, new NetHandler(), NetHandler.id_get_gift_list, JSONServerUtil.METHOD_GET);	
		jsu.start();
	}
	
	public void getGiftListWithObject(int page){
		JSONObject objToSend = new JSONObject();
		// Differs from getGiftList only by the extra "to/" segment and the handler id.
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/key/to/" + page, objToSend, new NetHandler(), NetHandler.id_get_gift_list_with_object, JSONServerUtil.METHOD_GET);	
		jsu.start();
	}
	
	public void getGift(int keyId){
		JSONObject getGift = new JSONObject();
		// keyId is sent as a JSON number and the device id from Global is attached.
		getGift.put("keyId", keyId);
		getGift.put("mobileId", Global.g_device_id);
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/key/allot", getGift, new NetHandler(), NetHandler.id_exhange_gift, JSONServerUtil.METHOD_POST);	
		jsu.start();
	}
	
	public void getGiftDetail(){
		JSONObject objToSend = new JSONObject();
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/key/user/" + Global.g_device_id, objToSend, new NetHandler(), NetHandler.id_get_gift_detail, JSONServerUtil.METHOD_GET);	
		jsu.start();
	}
	
	public void getKeyWord(){
		JSONObject keyword = new JSONObject();
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/bi/keyword", keyword, new NetHandler(), NetHandler.id_get_keyword, JSONServerUtil.METHOD_GET);	
		jsu.start();
	}
	
	public void getLottery(){
		JSONObject lottery = new JSONObject();
		JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/chou/plate/" + Global.g_device_id, lottery, new NetHandler(), NetHandler.id_get_lottery, JSONServerUtil.METHOD_GET);	
		jsu.start();
	}
	
	public void LotteryDataUpload(String name,String moble, String qq,String LotteryId){
		JSONObject lotteryDataUpload = new JSONObject();
		lotteryDataUpload.put("mobileId", Global.g_device_id);
		lotteryDataUpload.put("name", name);
		lotteryDataUpload.put("qq", qq);
		lotteryDataUpload.put("mobile", moble);
		// The caller's LotteryId string goes under "lotteryId", and the device id comes from
		// Global.
		lotteryDataUpload.put("lotteryId", LotteryId);
		JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/chou/plate/receive" ,lotteryDataUpload,new NetHandler(),NetHandler.id_upload_lottery_info , JSONServerUtil.METHOD_POST);
		 jsu.start();
	}
	
	public void getLotteryRecord(int page){
		JSONObject LotteryRecord = new JSONObject();
		// Per-device and paged, while getPrizerRecord calls the same prefix with no device or page
		// segments.
		JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/chou/plate/list/" + Global.g_device_id+"/"+page, LotteryRecord, new NetHandler(), NetHandler.id_get_lottery_record, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void getPrizerRecord(){
		JSONObject objToSend = new JSONObject();
		JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/chou/plate/list" , objToSend, new NetHandler(), NetHandler.id_get_prizer_record, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	//查找游戏
	public void getGameDetailById(int id){
		 JSONObject getGameDetailById = new JSONObject();
		 // The path order is channel id, then the literal "id", then the game id, for example
		 // "api/game/7/id/42".
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/" + Global.g_channel_id+"/id/"+id, getGameDetailById, new NetHandler(), NetHandler.id_get_game_detail_by_id, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	//查找360游戏
		public void getQihoGameDetailById(int id){
			 JSONObject getGameDetailById = new JSONObject();
			 // Same pattern as getGameDetailById under the "qiho" path, with its own handler id.
			 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/qiho/game/" + Global.g_channel_id+"/id/"+id, getGameDetailById, new NetHandler(), NetHandler.id_get_qiho_game_detail_by_id, JSONServerUtil.METHOD_GET);
			 jsu.start();
		}
	
	public void getRecharge(){
		 JSONObject getRecharge = new JSONObject();
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/content/recharge", getRecharge, new NetHandler(), NetHandler.id_get_recharge_show, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	public void getRockGame(){
		 JSONObject getRockData = new JSONObject();
		 // Both the channel id and the device id are part of the path, so both globals must be
		 // set.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/rock/" + Global.g_channel_id +"/" + Global.g_device_id, getRockData, new NetHandler(), NetHandler.id_get_rock_game, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void getRecommendIcon(int lenght){
		 JSONObject getRecommendIcon = new JSONObject();
		 // lenght is placed in the path as the last segment after the channel id.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/search/rec/" + Global.g_channel_id +"/" + lenght, getRecommendIcon, new NetHandler(), NetHandler.id_get_recommend_icon, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void getPerverAppList(int page){
		 JSONObject getPerverAppList = new JSONObject();
		 // Uses the literal segment 19 where the other list requests use Global.g_channel_id, so
		 // it does not depend on that global.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/19/"+page, getPerverAppList, new NetHandler(), NetHandler.id_get_perver_app_list, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void getPerverBigImg(){
		 JSONObject getPerverBigImg = new JSONObject();
		 // Page 0 of the same fixed-19 path used by getPerverAppList.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/19/0", getPerverBigImg, new NetHandler(), NetHandler.id_get_perver_big_image, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	
	public void getCacheDownloadApp(){
		 JSONObject getBigImg = new JSONObject();
		 // Same URL as getBigImg; the id_get_cache_download_app handler id is the only difference.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl +"api/game/" + Global.g_channel_id+"/0", getBigImg, new NetHandler(), NetHandler.id_get_cache_download_app, JSONServerUtil.METHOD_GET);
		 jsu.start();
	}
	
	public void getCacheUpdate(){
		 JSONObject objToSend = new JSONObject();
		 // Identical request to getUpdate apart from the handler id.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/config/channel/"+Global.g_channel_id , objToSend, new NetHandler(), NetHandler.id_get_cache_update, JSONServerUtil.METHOD_GET);
		 jsu.start();	
	}
	public void getSettingUpdate(){
		 JSONObject objToSend = new JSONObject();
		 // Identical request to getUpdate and getCacheUpdate apart from the handler id.
		 JSONServerUtil jsu = new JSONServerUtil(baseUrl + "api/config/channel/"+Global.g_channel_id , objToSend, new NetHandler(), NetHandler.id_get_setting_update, JSONServerUtil.METHOD_GET);
		 jsu.start();	
	}
}
