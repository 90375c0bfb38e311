/*
 * Stand-in for com.testin.agent.request.RequestBuilder (Testin crash-reporting SDK), which cannot be had here.
 * Written from the app's callers (com.testin.agent.core.CrashHandler and its threads); not the original library.
 */
package com.testin.agent.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

	private String type;
	private JSONObject body;

	public void setType(String type) {
		this.type = type;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

	public JSONObject build() {
		JSONObject request = new JSONObject();
		try {
			request.put("type", type);
			request.put("body", body);
		} catch (JSONException e) {
		}
		return request;
	}
}
