/*
 * Turns server responses into app-wide events on the main thread. Each incoming Message carries
 * one of the id constants in what and the raw response in obj, which is always read through
 * toString(). The matching case parses it with fastjson into AppObject, GiftObject or
 * LotteryObject values (mostly through initObject or initQihooObject) and publishes the result
 * through the MessageCenter singleton under a string message id. A few cases instead write Global
 * fields or show TipCenter toasts and dialogs. When a request fails, id_error re-enters
 * handleMessage with an empty Message, so several list cases still answer their listeners.
 */
package com.ellemex.gamecenter.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ellemex.gamecenter.Global;
import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.message.lib.MessageWithString;

import exception.logcatch.LogTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class NetHandler extends Handler{

	/**
	 * Sent on its own to announce that loading has finished; it carries no payload.
	 */
	public static final int id_load_finish = 1;

	/**
	 * Request ids used as msg.what for a response, and also as msg.arg1 in an id_error message to
	 * name the request that failed; a change here must keep the two uses in step.
	 */
	public static final int id_get_app_list = 10;
	public static final int id_get_big_image = 11;
	public static final int id_get_device_id = 12;
	public static final int id_get_update = 13;
	public static final int id_game_data_upload = 14;
	public static final int id_feed_back = 15;
	public static final int id_find_game_by_id = 16;
	public static final int id_find_game_by_package_name = 17;
	public static final int id_upload_app_info = 18;
	public static final int id_error = 19;
	public static final int id_get_point = 20;
	public static final int id_get_login_point = 21;
	public static final int id_get_base_url = 22;
    public static final int id_get_gift_list = 23;
    public static final int id_exhange_gift = 24;
    public static final int id_get_gift_detail = 25;
    public static final int id_find_game_by_id_without_donw = 26;
    public static final int id_get_channel_id = 27;
	public static final int id_get_qihoo_app_list = 28;
	public static final int id_get_qihoo_big_image = 29;
	public static final int id_get_serch_data = 30;
	public static final int id_get_gift_list_with_object = 31;
	public static final int id_upload_update_info = 32;
	public static final int id_get_keyword = 33;
	public static final int id_get_lottery = 34;
	public static final int id_upload_lottery_info = 35;
	public static final int id_get_lottery_record = 36;
	public static final int id_get_prizer_record = 37;
	public static final int id_get_game_detail_by_id = 38;
	public static final int id_get_qiho_game_detail_by_id = 39;
	public static final int id_get_recharge_show = 40;
	public static final int id_get_rock_game = 41;
	public static final int id_get_recommend_icon = 42;
	public static final int id_get_json = 43;
	public static final int id_get_cache_update = 44;
	public static final int id_get_setting_update = 45;
	public static final int id_get_cache_download_app = 46;
	public static final int id_get_perver_app_list = 47;
	public static final int id_get_perver_big_image = 48;
	public static final int id_get_app_update_info = 49;
	
	/**
	 * Binding to the main looper makes handleMessage, and every TipCenter call in it, run on the
	 * main thread whatever thread posts the message.
	 */
	public NetHandler(){
		super(Looper.getMainLooper());
	}
	
	@Override
	public void handleMessage(Message msg) {
		BaseMessage msgToSend;
		switch(msg.what){
		case id_load_finish:
			msgToSend = new BaseMessage();
			msgToSend.setMsgId("MSG_GC_CTRL_LOAD_FINISH");
			MessageCenter.getInstance().sendMessage(msgToSend);
			break;
		case id_get_app_list:
		case id_get_serch_data:
		case id_get_perver_app_list:{
			MessageWithObject listMsgToSend;
			try {
				// An empty JSON array such as "[]" yields zero entries, and listeners then get an
				// empty list under the success id.
				JSONArray data = JSONArray.parseArray(msg.obj.toString());
				JSONObject jsonObj;
				AppObject listObj;
				ArrayList<AppObject> arr = new ArrayList<AppObject>();
				for(int i = 0;i < data.size();i++){
					jsonObj = data.getJSONObject(i);
					
					// initObject throws if any entry lacks a numeric "version" or a "hasGift"
					// field, so one bad entry drops the whole list into the catch below.
					listObj = initObject(jsonObj);
					
					arr.add(listObj);
				}
				listMsgToSend = new MessageWithObject();
				// The same what-to-id mapping is repeated in the catch, so a listener gets its
				// reply under the same id whether parsing worked or not.
				if(msg.what == id_get_app_list){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_APP_LIST");
				}else if(msg.what == id_get_serch_data){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_SERCH_DATA");
				}else {
					listMsgToSend.setMsgId("MSG_GC_NET_GET_PERVER_APP_LIST");
				}
				listMsgToSend.setObject(arr);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				e.printStackTrace();
				LogTools.Logd("main", "MSG_GC_NET_GET_APP_LIST error");
				listMsgToSend = new MessageWithObject();
				if(msg.what == id_get_app_list){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_APP_LIST");
				}else if(msg.what == id_get_serch_data){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_SERCH_DATA");
				}else{
					listMsgToSend.setMsgId("MSG_GC_NET_GET_PERVER_APP_LIST");
				}
				listMsgToSend.setObject(new ArrayList<AppObject>());
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			}
		}break;
		// Consumed without any reply, so an id_error replay of this id also reaches no listener.
		case id_get_qihoo_app_list:{
			
		}break;
		case id_get_big_image:
		case id_get_cache_download_app:
		case id_get_perver_big_image:{
			MessageWithObject listMsgToSend;
			try {
				// Same parse-and-reply scheme as the app list case, with an empty list sent on
				// failure.
				JSONArray data = JSONArray.parseArray(msg.obj.toString());
				JSONObject jsonObj;
				AppObject listObj;
				ArrayList<AppObject> arr = new ArrayList<AppObject>();
				for(int i = 0;i < data.size();i++){
					jsonObj = data.getJSONObject(i);
					
					listObj = initObject(jsonObj);
					
					arr.add(listObj);
				}
				listMsgToSend = new MessageWithObject();
				// The cache-download id gets a CTRL-prefixed message id, while the other two get
				// NET-prefixed ones.
				if(msg.what == id_get_cache_download_app){
					listMsgToSend.setMsgId("MSG_GC_CTRL_GET_CACHE_DOWNLOAD_APP");
				}else if(msg.what == id_get_big_image){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_BIG_IMAGE");
				}else{
					listMsgToSend.setMsgId("MSG_GC_NET_GET_PERVER_BIG_IMAGE");
				}
				listMsgToSend.setObject(arr);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
				
			} catch (Exception e) {
				e.printStackTrace();
				LogTools.Logv("main"," MSG_GC_NET_GET_QIHOO_BIG_IMAGE error");
				if(Global.g_is_debug){
					TipCenter.getInstance(null).showToast("error");
				}
				listMsgToSend = new MessageWithObject();
				if(msg.what == id_get_cache_download_app){
					listMsgToSend.setMsgId("MSG_GC_CTRL_GET_CACHE_DOWNLOAD_APP");
				}else if(msg.what == id_get_big_image){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_BIG_IMAGE");
				}else{
					listMsgToSend.setMsgId("MSG_GC_NET_GET_PERVER_BIG_IMAGE");
				}
				listMsgToSend.setObject(new ArrayList<AppObject>());
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			}
		}break;
		case id_get_qihoo_big_image:{
			
		}break;
		case id_get_device_id:
			try {
				// The device id is stored before the event goes out, so listeners of
				// MSG_GC_NET_GET_DEVICE_ID can read Global.g_device_id at once.
				Global.g_device_id = msg.obj.toString();
				msgToSend = new BaseMessage();
				msgToSend.setMsgId("MSG_GC_NET_GET_DEVICE_ID");
				MessageCenter.getInstance().sendMessage(msgToSend);
			} catch (Exception e) {
				
			}
			break;
		case id_get_cache_update:
		case id_get_setting_update:
		case id_get_update:{
			try {
				// The three update ids share one parser and differ only in the message id sent on
				// success.
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				// getIntValue gives 0 for a missing "version", which counts as no update. For
				// example, g_version 12 with a server version of 12 gives no update, while a
				// server version of 13 goes on to build the update object.
				if (Global.g_version >= data.getIntValue("version")){
					msgToSend = new BaseMessage();
					msgToSend.setMsgId("MSG_GC_NET_NO_UPDATE");
					MessageCenter.getInstance().sendMessage(msgToSend);
					// Returning here is the same as breaking, since nothing follows the switch.
					return;
				}
				AppObject updateObj = new AppObject();
				updateObj.setDescription(data.getString("updateInfo"));
				updateObj.setId(data.getString("id"));
				updateObj.setName(data.getString("name"));
				updateObj.setPackageName(data.getString("packageName"));
				updateObj.setSize(data.getLongValue("size"));
				updateObj.setUrl(data.getString("fileName"));
				// The version is parsed again from its string form, so a non-numeric value throws
				// here and lands in the catch.
				updateObj.setVersion(Integer.parseInt(data.getString("version")));
				updateObj.setVersionDes(data.getString("versionName"));
				MessageWithObject listMsgToSend = new MessageWithObject();
				if(msg.what == id_get_update){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_UPDATE");
				}else if(msg.what == id_get_cache_update){
					listMsgToSend.setMsgId("MSG_GC_NET_GET_CACHE_UPDATE");
				}else{
					listMsgToSend.setMsgId("MSG_GC_NET_GET_SETTING_UPDATE");
				}
				listMsgToSend.setObject(updateObj);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				TipCenter.getInstance(null).showToast("网络解析异常");
				TipCenter.getInstance(null).closeWaiting();
				e.printStackTrace();
			}
		}break;
		case id_game_data_upload:
			try {
				// Only a positive integer shows the points toast. Zero, negative or non-numeric
				// text is ignored without a message.
				if (Integer.parseInt(msg.obj.toString()) > 0){
					TipCenter.getInstance(null).showToast("恭喜您在精品游戏大厅通过下载游戏获得了" + msg.obj.toString() + "积分，快去看看吧！");
				}
			} catch (Exception e) {
			}
			break;
		case id_feed_back:
			try {
				// The response body is not read; the event only says the request came back.
				msgToSend = new BaseMessage();
				msgToSend.setMsgId("MSG_GC_NET_FEED_BACK");
				MessageCenter.getInstance().sendMessage(msgToSend);
			} catch (Exception e) {
				Log.w("Exception", "id_feed_back send message error");
				e.printStackTrace();
			}	
			break;
		case id_find_game_by_id:
		// Both lookups reply under one message id, so a listener cannot tell which kind of lookup
		// answered. A failure sends no reply.
		case id_find_game_by_package_name:{
			try {
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				AppObject appObject = initObject(data);
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_GAME_INFO");
				listMsgToSend.setObject(appObject);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				LogTools.Logd("main", "id_find_game_by_id error");
				e.printStackTrace();
			}
		}break;
		case id_get_qiho_game_detail_by_id:{
			try {
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				// Uses the Qihoo field mapping (initQihooObject) instead of initObject.
				AppObject appObject = initQihooObject(data);
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID");
				listMsgToSend.setObject(appObject);
				MessageCenter.getInstance().sendMessage(listMsgToSend);	
			} catch (Exception e) {
				LogTools.Logd("main", "id_get_game_detail_by_id error");
				e.printStackTrace();			
			}
		}break;
		case id_get_game_detail_by_id:{
			try {
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				AppObject appObject = initObject(data);
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_GAME_DETAIL_BY_ID");
				listMsgToSend.setObject(appObject);
				MessageCenter.getInstance().sendMessage(listMsgToSend);	
			} catch (Exception e) {
				LogTools.Logd("main", "id_get_game_detail_by_id error");
				e.printStackTrace();			
			}
		}break;
		case id_get_app_update_info:{
			try {
				String res = msg.obj.toString();
				// a JSON object instead of an array means there is nothing to update
				if(res.indexOf("{") == 0){
					return;
				}
				JSONArray jsonArray = JSONArray.parseArray(res);
				ArrayList<AppObject> updateAppObjList = new ArrayList<AppObject>();
				JSONObject jsonObj;
				AppObject appObj;
				for(int i = 0;i < jsonArray.size();i++){
					jsonObj = (JSONObject)jsonArray.get(i);
					// JSON null entries in the array are skipped rather than failing the whole
					// list.
					if(jsonObj == null){
						continue;
					}
					appObj = initObject(jsonObj);
					updateAppObjList.add(appObj);
				}
				// Unlike the other list cases, an empty result sends nothing at all.
				if(updateAppObjList.size() > 0){
					MessageWithObject msgWithobj = new MessageWithObject();
					msgWithobj.setMsgId("MSG_GC_NET_GET_APP_UPDATE_INFO");
					msgWithobj.setObject(updateAppObjList);
					MessageCenter.getInstance().sendMessage(msgWithobj);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		break;
		case id_get_gift_list:{
			try {
				// Only this parse runs inside the try; exceptions thrown later on the worker
				// thread are not caught by this catch.
				JSONArray data = JSONArray.parseArray(msg.obj.toString());
				// Building the gifts can block for a long time while missing games are fetched, so
				// it runs on a new thread instead of the main looper.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject jsonObj;
						GiftObject giftObj;
						ArrayList<GiftObject> arr = new ArrayList<GiftObject>();
						for(int i = 0;i < data.size();i++){
							jsonObj = data.getJSONObject(i);
							
							giftObj = new GiftObject();
							giftObj.setId(jsonObj.getIntValue("id"));
							
							// Each gift's game must already be in DataCenter, or arrive there by
							// another path while this loop polls it; the loop itself only reads
							// the cache.
							AppObject appObj = DataCenter.getInstance().getObjById(jsonObj.getString("gameId"));
							if (appObj == null){
								// request the game and poll for it once a second, up to 40 times
								NetCenter.getInstance().findGameByIdWithoutDown("" + jsonObj.getString("gameId"));
								int testTimes = 0;
								while (testTimes < 40){
									appObj = DataCenter.getInstance().getObjById(jsonObj.getString("gameId"));
									if (appObj == null){
										testTimes++;
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										continue;
									}else{
										giftObj.setGameObj(appObj);
										break;
									}
								}
								// testTimes reaches 40 only if every poll missed, because a hit
								// breaks out with a lower count. For example, a hit on the third
								// poll leaves it at 2. On a miss the whole list is dropped and no
								// gift list event is sent.
								if (testTimes >= 40){
									TipCenter.getInstance(null).closeWaiting();
									return;
								}
							}else{
								giftObj.setGameObj(appObj);
							}
							
							// These fields are read only after the game is resolved, so the order
							// of the gifts in arr matches the server array.
							giftObj.setKeyName(jsonObj.getString("keyName"));
							giftObj.setKeyDes(jsonObj.getString("keyDes"));
							giftObj.setKeyPoint(jsonObj.getIntValue("keyPoint"));
							giftObj.setLeftCount(jsonObj.getIntValue("leftCount"));
							giftObj.setTotalCount(jsonObj.getIntValue("count"));
							
							arr.add(giftObj);
						}
						MessageWithObject listMsgToSend = new MessageWithObject();
						listMsgToSend.setMsgId("MSG_GC_NET_GET_GIFT_LIST");
						listMsgToSend.setObject(arr);
						MessageCenter.getInstance().sendMessage(listMsgToSend);
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
				LogTools.Logv("Exception", "id_get_gift_list error");
				if(Global.g_is_debug){
					TipCenter.getInstance(null).showToast("error");
				}
			}
		}break;
		case id_exhange_gift:{
			try {
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				// getInteger returns an Integer that is unboxed for the comparison, so a missing
				// "errorCode" throws and the response is dropped without any event. Both outcomes
				// forward the server's "description" text.
				if(data.getInteger("errorCode") == 0){
					MessageWithString msgToSend2 = new MessageWithString();
					msgToSend2.setMsgId("MSG_GC_NET_EXCHANGE_GIFT_SUCCESS");
					msgToSend2.setString(data.getString("description"));
					MessageCenter.getInstance().sendMessage(msgToSend2);
				}else{
					MessageWithString msgToSend2 = new MessageWithString();
					msgToSend2.setMsgId("MSG_GC_NET_EXCHANGE_GIFT_FAILED");
					msgToSend2.setString(data.getString("description"));
					MessageCenter.getInstance().sendMessage(msgToSend2);
				}				
			} catch (Exception e) {
			}
			break;
		}
		// The game comes embedded under "game" and the key under "gameKey", so no DataCenter
		// lookup or waiting is needed. The reply reuses the MSG_GC_NET_GET_GIFT_LIST id, so one
		// listener serves both response formats.
		case id_get_gift_list_with_object:{
			try {
				JSONArray data = JSONArray.parseArray(msg.obj.toString());
				JSONObject jsonObj;
				GiftObject giftObj;
				JSONObject jsonAppObject;
				AppObject appObject;
				JSONObject jsonKeyObject;
				ArrayList<GiftObject> arr = new ArrayList<GiftObject>();
				for(int i = 0;i < data.size();i++){
					jsonObj = data.getJSONObject(i);
					
					jsonAppObject = jsonObj.getJSONObject("game");
					appObject = initObject(jsonAppObject);
					
					jsonKeyObject = jsonObj.getJSONObject("gameKey");
					
					giftObj = new GiftObject();
					giftObj.setGameObj(appObject);
					
					giftObj.setId(jsonKeyObject.getIntValue("id"));
					giftObj.setGameId(jsonKeyObject.getString("gameId"));
					giftObj.setKeyName(jsonKeyObject.getString("keyName"));
					giftObj.setKeyDes(jsonKeyObject.getString("keyDes"));
					giftObj.setKeyPoint(jsonKeyObject.getIntValue("keyPoint"));
					giftObj.setLeftCount(jsonKeyObject.getInteger("leftCount"));
					giftObj.setTotalCount(jsonKeyObject.getInteger("count"));
					
					
					arr.add(giftObj);
				}
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_GIFT_LIST");
				listMsgToSend.setObject(arr);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				e.printStackTrace();
				LogTools.Logv("Exception", "id_get_gift_list error");
				if(Global.g_is_debug){
					TipCenter.getInstance(null).showToast("error");
				}
			}
		}break;
		case id_find_game_by_id_without_donw:{
			try {
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				AppObject appObject = initObject(data);
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_GAME_INFO_NEW");
				listMsgToSend.setObject(appObject);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
			}
		}break;
		case id_get_channel_id:{
			try {
				// Only stored; no event is sent, so readers must fetch Global.g_channel_id
				// themselves.
				Global.g_channel_id = msg.obj.toString();
			} catch (Exception e) {
				e.printStackTrace();
				LogTools.Logv("main", "error");
				if(Global.g_is_debug){
					TipCenter.getInstance(null).showToast("error");
				}
			}
		}break;
		case id_get_gift_detail:{
			try {
				JSONArray data = JSONArray.parseArray(msg.obj.toString());
				JSONObject jsonObj;
				GiftObject giftObj;
				ArrayList<GiftObject> arr = new ArrayList<GiftObject>();
				JSONObject keyObj;
				for(int i = 0;i < data.size();i++){
					jsonObj = data.getJSONObject(i);
					
					keyObj = jsonObj.getJSONObject("key");
					
					giftObj = new GiftObject();
					giftObj.setId(keyObj.getIntValue("id"));

					// The game is taken only from the DataCenter cache, with no fetch, so the
					// gift's game is null when it is not cached.
					giftObj.setGameObj(DataCenter.getInstance().getObjById(keyObj.getString("gameId")));
					giftObj.setKeyName(keyObj.getString("keyName"));
					giftObj.setKeyDes(keyObj.getString("keyDes"));
					giftObj.setKeyPoint(keyObj.getIntValue("keyPoint"));
					giftObj.setLeftCount(keyObj.getIntValue("leftCount"));
					
					// keyObj is reused for the second nested object; every field from "key" has
					// already been read before this point.
					keyObj = jsonObj.getJSONObject("keyData");
					giftObj.setKey(keyObj.getString("value"));
					
					arr.add(giftObj);
				}
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_GIFT_DETAIL");
				listMsgToSend.setObject(arr);
				LogTools.Logd("main","gone");
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				e.printStackTrace();
				LogTools.Logv("main", "error");
				if(Global.g_is_debug){
					TipCenter.getInstance(null).showToast("error");
				}
			}
		}break;
		case id_get_lottery_record:{
			try {
				JSONArray data = JSONArray.parseArray(msg.obj.toString());
				JSONObject jsonObj;
				LotteryObject lotObj;
				ArrayList<LotteryObject> arr = new ArrayList<LotteryObject>();
				for(int i = 0;i < data.size();i++){
					jsonObj = data.getJSONObject(i);
					
					lotObj = new LotteryObject();
					// Each record keeps only the prize name and time.
					lotObj.setLotteryName(jsonObj.getString("prizeName"));
					lotObj.setLotteryTime(jsonObj.getString("time"));
					
					arr.add(lotObj);
				}
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_LOTTERY_RECORD");
				listMsgToSend.setObject(arr);
				LogTools.Logd("main","gone");
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				e.printStackTrace();
				LogTools.Logv("main", "error");
				if(Global.g_is_debug){
					TipCenter.getInstance(null).showToast("error");
				}
			}
		}break;
		case id_get_prizer_record:{
			try {
				JSONArray data = JSONArray.parseArray(msg.obj.toString());
				JSONObject jsonObj;
				LotteryObject lotObj;
				ArrayList<LotteryObject> arr = new ArrayList<LotteryObject>();
				int dataSize = data.size();
				JSONObject lottertInfo;
				for(int i = 0;i < dataSize;i++){
					jsonObj = data.getJSONObject(i);
					// Each entry holds two nested objects: "prize" supplies the name and "prizer"
					// supplies the mobile number.
					lottertInfo = jsonObj.getJSONObject("prize");
					lotObj = new LotteryObject();
					lotObj.setLotteryName(lottertInfo.getString("prizeName"));
					
					lottertInfo = jsonObj.getJSONObject("prizer");
					lotObj.setPrizerPhone(lottertInfo.getString("mobile"));
					arr.add(lotObj);
				}
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_PRIZER_RECORD");
				listMsgToSend.setObject(arr);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}break;
		case id_get_keyword:{
			try {
				MessageWithString listMsgToSend = new MessageWithString();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_KEYWORD");
				// The keyword payload is forwarded as raw text without parsing.
				listMsgToSend.setString(msg.obj.toString());
				MessageCenter.getInstance().sendMessage(listMsgToSend);	
			} catch (Exception e) {
			}
		}break;
		case id_get_login_point:
			try {
				// Same rule as the download-points case: only a positive integer shows a toast.
				if (Integer.parseInt(msg.obj.toString()) > 0){
					TipCenter.getInstance(null).showToast("积分+" + msg.obj.toString());
				}
			} catch (Exception e) {
			}
			break;
		case id_get_point:
			try {
				// only forward values that are valid numbers
				Long.parseLong(msg.obj.toString());
				MessageWithString listMsgToSend = new MessageWithString();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_POINT");
				listMsgToSend.setString(msg.obj.toString());
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
			}
			break;
		case id_get_base_url:{
			try {
				// An empty string leaves the current base URL unchanged and sends no event.
				if ( msg.obj.toString() != null && !msg.obj.toString().equals("")){
					Global.g_base_url = msg.obj.toString();
					BaseMessage listMsgToSend = new BaseMessage();
					listMsgToSend.setMsgId("MSG_GC_NET_GET_BASE_URL");
					MessageCenter.getInstance().sendMessage(listMsgToSend);
				}
			} catch (Exception e) {
			}
		}break;
		case id_error:{
			// Any failed request shows this dialog and broadcasts the no-network event before any
			// replay.
			TipCenter.getInstance(null).showAlertDialogWithOneBtn("出错啦>_<", "服务器忙，请稍后再试", "退出", -1);
			BaseMessage message = new BaseMessage();
			message.setMsgId("MSG_GC_NET_NO_NETWORK");
			MessageCenter.getInstance().sendMessage(message);
			// replay the failed list request without data so its listeners get an empty result
			switch(msg.arg1){
			case id_get_app_list:
			case id_get_big_image:
			case id_get_qihoo_app_list:
			case id_get_serch_data:
			case id_get_perver_app_list:{
				// The new Message has a null obj, so the target case fails at obj.toString() and
				// its catch sends an empty list. Only these five request ids are replayed.
				Message msgt = new Message();
				msgt.what = msg.arg1;
				this.handleMessage(msgt);
			}break;
			}
		}break;
		case id_upload_update_info:{

		}break;
		case id_upload_lottery_info:{
			// The response body is ignored; receiving the message alone triggers the confirmation
			// dialog.
			TipCenter.getInstance(null).showAlertDialogWithOneBtn("提示", "中奖信息已经上传", "我知道了", -1);
		}break;
		case id_get_lottery:{
			try {
				JSONObject jsonObj = JSONObject.parseObject(msg.obj.toString());
				String errcode = jsonObj.getString("errcode");
				String prizeId = jsonObj.getString("prizeId");
				String lotteryId = jsonObj.getString("lotteryId");
				// Only errcode, prizeId and lotteryId come from the response; the last three
				// constructor arguments are passed as empty strings.
				LotteryObject lotObj = new LotteryObject(errcode,prizeId,lotteryId,"","","");
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_LOTTERY");
				listMsgToSend.setObject(lotObj);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
			}
		}break;
		case id_get_recharge_show:{
			// isShow stays 0 when parsing fails, so bad input counts as hidden. For example, "1"
			// sends the event and "0" sends nothing.
			int isShow = 0;
			try {
				isShow = Integer.parseInt(msg.obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(isShow != 0){
				msgToSend = new BaseMessage();
				msgToSend.setMsgId("MSG_GC_NET_GET_RECHARGE_SHOW");
				MessageCenter.getInstance().sendMessage(msgToSend);
			}
		}break;
		case id_get_rock_game:{
			try {
				// The message is built before parsing, so on error code "6" it is sent with no
				// object set; listeners must handle that case. A missing "errorCode" throws and
				// sends nothing.
				MessageWithObject msgWithObj  = new MessageWithObject();
				msgWithObj.setMsgId("MSG_GC_CTRL_GET_ROCK_GAME");
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				String rockErrorCode = data.getString("errorCode");
				if(rockErrorCode.equals("6")){
					//没有晃一晃游戏
				}else{
					JSONObject rockGame = (JSONObject)data.get("game");
					AppObject appObj = initObject(rockGame);
					msgWithObj.setObject(appObj);
				}
				MessageCenter.getInstance().sendMessage(msgWithObj);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}break;
		case id_get_recommend_icon:{
			try {
				JSONObject data = JSONObject.parseObject(msg.obj.toString());
				
				// Each game keeps only its icon URL and id.
				JSONArray gameArray = data.getJSONArray("games");
				AppObjRemove appObjRe;
				JSONObject game;
				ArrayList<AppObjRemove> appList = new ArrayList<AppObjRemove>();
				for(int i = 0;i < gameArray.size();i++){
					appObjRe = new AppObjRemove();
					game = gameArray.getJSONObject(i);
					appObjRe.setIconUrl(game.getString("icon"));
					appObjRe.setId(game.getString("id"));
					appList.add(appObjRe);
				}
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_RECOMMEND_ICON");
				listMsgToSend.setObject(appList);
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			} catch (Exception e) {
				e.printStackTrace();
				// Failure still sends the same message id, but with no object set.
				MessageWithObject listMsgToSend = new MessageWithObject();
				listMsgToSend.setMsgId("MSG_GC_NET_GET_RECOMMEND_ICON");
				MessageCenter.getInstance().sendMessage(listMsgToSend);
			}
		}break;
		}
	}
	
	/**
	 * Maps a server game record onto AppObject and marks its source as 0. A missing string field
	 * becomes null, and a missing int or long becomes 0. A missing or non-numeric "version" or a
	 * missing "hasGift" throws, and each caller's catch then takes over. For example, hasGift 2
	 * becomes true and 0 becomes false. The update time is always set to an empty string here.
	 */
	private AppObject initObject(JSONObject data){
		AppObject appObject = new AppObject();
		appObject.setDescription(data.getString("description"));
		appObject.setIconUrl(data.getString("icon"));
		appObject.setBigImgUrl(data.getString("image"));
		appObject.setId(data.getString("id"));
		appObject.setDownloadTimes(data.getIntValue("downloadCount"));
		appObject.setName(data.getString("name"));
		appObject.setPackageName(data.getString("packageName"));
		appObject.setRecommend(data.getIntValue("point"));
		appObject.setSize(data.getLongValue("size"));
		appObject.setUrl(data.getString("url"));
		appObject.setSystemReq(data.getString("systemReq"));
		appObject.setRecText(data.getString("recText"));
		appObject.setVersionDes(data.getString("versionDes"));
		appObject.setVersion(Integer.parseInt(data.getString("version")));
		appObject.setIsShowDetail(false);
		appObject.setServerAddress(data.getString("serverAddress"));
		appObject.setQq(data.getString("qq"));
		appObject.setScreenshot(data.getString("images"));
		appObject.setUpdateTime("");
		appObject.setTagImgUrls(data.getString("tagImgUrls"));
		appObject.setQihuId(data.getString("qihuId"));
		appObject.setFrom(0);
		if (data.getInteger("hasGift") != 0){
			appObject.setHasGift(true);
		}else{
			appObject.setHasGift(false);
		}
		return appObject;
	}
	
	/**
	 * Maps a Qihoo record onto AppObject with different field names, marks its source as 1, and
	 * never marks it as having a gift. The fields "screenshotsUrl" and "versionCode" must be
	 * present (and versionCode numeric), or this method throws to its caller's catch.
	 */
	private AppObject initQihooObject(JSONObject data){
		AppObject appObject = new AppObject();
		appObject.setRecText(data.getString("brief"));
		appObject.setIconUrl(data.getString("iconUrl"));
		String imgs = data.getString("screenshotsUrl");
		// Only the first URL of a comma-separated list becomes the big image; the full list is
		// still stored as the screenshot further down.
		if(imgs.contains(",")){
			appObject.setBigImgUrl(imgs.substring(0,imgs.indexOf(",")));
		}else{
			appObject.setBigImgUrl(imgs);
		}
		appObject.setId(data.getString("id"));
		appObject.setDownloadTimes(data.getIntValue("downloadTimes"));
		appObject.setName(data.getString("name"));
		appObject.setPackageName(data.getString("packageName"));
		// Integer division with rounding up halves the rating. For example, rating 7 gives 4, 8
		// gives 4 and 10 gives 5.
		appObject.setRecommend((data.getIntValue("rating") + 1) / 2);
		// Divides apkSize by 1000 with integer division; for example, 2,500,000 becomes 2500.
		appObject.setSize(data.getLongValue("apkSize") / 1000);
		appObject.setUrl(data.getString("downloadUrl"));
		appObject.setSystemReq(data.getString("minVersion"));
		appObject.setDescription(data.getString("description"));
		appObject.setVersionDes(data.getString("versionName"));
		appObject.setVersion(Integer.parseInt(data.getString("versionCode")));
		appObject.setIsShowDetail(false);
		appObject.setServerAddress(data.getString("serverAddress"));
		appObject.setQq(data.getString("qq"));
		appObject.setHasGift(false);
		appObject.setFrom(1);
		appObject.setScreenshot(data.getString("screenshotsUrl"));
		appObject.setUpdateTime(data.getString("updateTime"));
		return appObject;
	}
	
	/**
	 * Appends mykey plus a CRLF line ending to test.txt under DataSaveComment.basePath. Append
	 * mode creates the file if it is absent and keeps earlier lines; an I/O error is only printed.
	 */
	private void writeToFile(String mykey) {

		 File myFile = new File (DataSaveComment.basePath + "/test.txt");

		 StringBuffer sb = new StringBuffer();
		 sb.append(mykey);
		 
	 	try {
	 		
	 		FileWriter fileWriter;
	 			fileWriter = new FileWriter(myFile , true);
	 		
	 		BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
	 		
	 		bufferWriter.write(sb.toString());
	 		bufferWriter.write("\r\n");
	 		
	 		bufferWriter.flush();
	 		// Closing the BufferedWriter also closes the FileWriter under it, so the next close
	 		// has nothing left to do.
	 		bufferWriter.close();
	 		fileWriter.close();

		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}
}
