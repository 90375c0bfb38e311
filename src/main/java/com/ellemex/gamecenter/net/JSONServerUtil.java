/*
 * Performs one HTTP request on its own thread and posts the outcome to a Handler. On success it
 * posts the response body as a String in a message whose what is the caller's code. On failure it
 * posts a NetHandler.id_error message carrying that code in arg1. The caller chooses a constructor
 * by payload type (JSON array, string or JSON object) and passes GET or POST, then starts the
 * thread. run calls link, which retries after exceptions, and then drops its references. Non-200
 * responses are reported as errors without a retry.
 */
package com.ellemex.gamecenter.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import exception.logcatch.LogTools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class JSONServerUtil extends Thread {
	
	private String url;
	
	private JSONObject sendJson;
	
	private JSONArray sendJsonArray;
	
	private String sendString;
	
	private Handler uiHandler;
	
	private int what;
	
	/**
	 * Number of retries already made after exceptions. link stops retrying once this reaches 3.
	 */
	private int timeoutTimes = 0;
	
	/**
	 * Compared only against METHOD_GET, so any other value sends a POST.
	 */
	private int m_method;
	
	public static int METHOD_GET = 0;
	
	public static int METHOD_POST = 1;
	
	public JSONServerUtil(String requestUrl, JSONArray json, Handler handler, int msgWhat, int method){
		url = requestUrl;
		sendJsonArray = json;
		m_method = method;
		uiHandler = handler;
		what = msgWhat;
		LogTools.Logv("ToServerMessage",what+", " + requestUrl);
		if(json != null){
			LogTools.Logv("ToServerMessage",json.toJSONString());
		}
	}
	
	public JSONServerUtil(String requestUrl, String str, Handler handler, int msgWhat, int method){
		url = requestUrl;
		sendString = str;
		m_method = method;
		uiHandler = handler;
		what = msgWhat;
		LogTools.Logv("ToServerMessage",what+", " + requestUrl);
		if(str != null){
			LogTools.Logv("ToServerMessage",sendString);
		}
	}
	
	public JSONServerUtil(String requestUrl,JSONObject param,Handler handler,int msgWhat, int method){
		url = requestUrl;
		sendJson = param;
		m_method = method;
		uiHandler = handler;
		what = msgWhat;
		LogTools.Logv("ToServerMessage",what+", " + requestUrl);
		if(param != null){
			LogTools.Logv("ToServerMessage",param.toJSONString());
		}
	}
	
	@Override
	public void run() {
		super.run();
		link();
		// Clears these references after link returns so the finished thread no longer holds the
		// handler.
		url = null;
		sendJson = null;
		uiHandler = null;
	}
	
	public void link(){
		try{
			DefaultHttpClient client = new DefaultHttpClient();
			// Allows 30 seconds to establish the connection and 10 seconds of silence while
			// reading.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			HttpResponse response;
			LogTools.Logv("ToServerMessage","httpResponse");
			if (m_method == METHOD_GET) {
				HttpGet get = new HttpGet(url);
				response = client.execute(get);
			} else {
				HttpPost post = new HttpPost(url);
				StringEntity stringEntity = null;
				// Each constructor sets one payload, and this order checks array, then object,
				// then string. With none set, an empty body is posted.
				if (sendJsonArray != null) {
					stringEntity = new StringEntity(sendJsonArray.toJSONString(), "UTF-8");
				} else if(sendJson != null) {
					stringEntity = new StringEntity(sendJson.toJSONString(), "UTF-8");
				} else if (sendString != null) {
					stringEntity = new StringEntity(sendString, "UTF-8");
				} else {
					stringEntity = new StringEntity("", "UTF-8");
				}
				stringEntity.setContentType("application/json;utf-8");
				stringEntity.setContentEncoding("UTF-8");
				post.setEntity(stringEntity);
				response = client.execute(post);
			}
			
			// Any status other than 200 ends the request at once, without retry, with an error
			// message whose arg1 is the request code and arg2 is -1.
			if(response.getStatusLine().getStatusCode() != 200){
				if (uiHandler == null) {
					return;
				}
				// Drops any message with this code still queued, so only this outcome is pending
				// for it.
				uiHandler.removeMessages(what);
				uiHandler.sendMessage(uiHandler.obtainMessage(NetHandler.id_error, what, -1, null));
				return;
			} else {
				LogTools.Logv("ToServerMessage", "httpResponse");
				HttpEntity httpEntity = response.getEntity();
				String re_value = EntityUtils.toString(httpEntity);
				LogTools.Logv("ServerMessage", what + "--" + re_value);
				if (uiHandler != null) {
					uiHandler.removeMessages(what);
					try {
						// arg1 and arg2 of 1 mark success, and obj is the raw body text for the
						// handler to parse.
						Message msg = uiHandler.obtainMessage(what, 1,1, re_value);
						uiHandler.sendMessage(msg);
					} catch (Exception e) {
						Log.w("Exception", "msg error");
						e.printStackTrace();
					}
				} else {
					LogTools.Logv("ServerMessage", re_value + "uiHandler==null");
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			LogTools.Logv("ServerMessage", "出错了");
			// Retry trace: failures that find the count at 0, 1 and 2 each sleep ten seconds and
			// call link again on this same thread. The failure that finds 3 reports id_error, so a
			// request runs at most four times.
			if (timeoutTimes >= 3) {
				//添加失败的command到error handler中
				if (uiHandler == null) {
					return;
				}
				uiHandler.removeMessages(-1);
				Message msg = uiHandler.obtainMessage(NetHandler.id_error, what, -1, null);
				uiHandler.sendMessage(msg);
			} else {
				timeoutTimes ++;
				try {
					sleep(10000);				
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				link();
			}
		}
	}
}
