/*
 * Describes one gift pack of a game: its point value, its counts of remaining and total activation
 * codes, and the code the user obtained. copy refreshes an instance from newer data but keeps the
 * linked game object and the obtained key when the newer data lacks them.
 */
package com.ellemex.gamecenter.net;

import java.io.Serializable;

public class GiftObject implements Serializable {
	
	private static final long serialVersionUID = 6555918722351221586L;
	
	//礼包id
	private int m_id;

	//所属游戏id
	private String m_game_id;
	
	//所属游戏
	private AppObject m_game_obj;
	
	//礼包名字
	private String m_key_name;
	
	//礼包描述
	private String m_key_des;
	
	//礼包的积分
	private int m_key_point;
	
	//剩余激活码
	private int m_left_count;
	
	//总激活码
	private int m_tatle_count;
	
	//激活码
	private String m_key;
	
	/**
	 * Plain fields are always overwritten, while the game object and key are replaced only by
	 * non-null values. For example, a refresh carrying a null key keeps a key already stored here.
	 * The game object is assigned by reference, so both gifts then share one AppObject. A null
	 * temp fails on the first read and is caught, leaving this object unchanged.
	 */
	public void copy(GiftObject temp) {
		try {
			m_id = temp.m_id;
			m_game_id = temp.m_game_id;
			if (temp.m_game_obj != null) {
				m_game_obj = temp.m_game_obj;
			}
			m_key_name = temp.m_key_name;
			m_key_des = temp.m_key_des;
			m_key_point = temp.m_key_point;
			m_left_count = temp.m_left_count;
			m_tatle_count = temp.m_tatle_count;
			if (temp.m_key != null) {
				m_key = temp.m_key;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public AppObject getGameObj() {
		return m_game_obj;
	}

	public void setGameObj(AppObject gameObj) {
		m_game_obj = gameObj;
	}
	
	public String getKeyName() {
		return m_key_name;
	}

	public void setKeyName(String str) {
		m_key_name = str;
	}
	
	public String getKeyDes() {
		return m_key_des;
	}

	public void setKeyDes(String str) {
		m_key_des = str;
	}
	
	public int getKeyPoint() {
		return m_key_point;
	}

	public void setKeyPoint(int keyPoint) {
		m_key_point = keyPoint;
	}
	
	public int getLeftCount() {
		return m_left_count;
	}

	public void setLeftCount(int leftCount) {
		m_left_count = leftCount;
	}
	
	public String getKey() {
		return m_key;
	}

	public void setKey(String str) {
		m_key = str;
	}
	
	public int getTotalCount() {
		return m_tatle_count;
	}

	public void setTotalCount(int totalCount) {
		m_tatle_count = totalCount;
	}
	
	public String getGameId() {
		return m_game_id;
	}

	public void setGameId(String str) {
		m_game_id = str;
	}
}
