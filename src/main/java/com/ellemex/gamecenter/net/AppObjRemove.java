/*
 * Mutable holder for an icon URL and an id, both starting as empty strings.
 */
package com.ellemex.gamecenter.net;

public class AppObjRemove {
	
	//图标地址
	private String m_icon_url = "";
	
	private String m_id = "";

	public String getIconUrl() {
		return m_icon_url;
	}
	
	/**
	 * Stores the value as given, with no check for null.
	 */
	public void setIconUrl(String icon_url) {
		m_icon_url = icon_url;
	}
	
	public String getId() {
		return m_id;
	}
	
	public void setId(String id) {
		m_id = id;
	}
}
