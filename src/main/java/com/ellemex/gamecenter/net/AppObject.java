/*
 * Holds one game's descriptive data and its local download state (status, percent, speed) in one
 * Serializable object. copy merges a newly received instance into an existing one, and the
 * incoming version decides whether local progress is kept. resetStatus clears that progress.
 * equals treats two objects as the same game when id, package name, URL and name all match, so
 * fresh data can be matched against entries already held. The decoded large image is kept only in
 * memory next to its URL, and copy drops it whenever the URL changes.
 */
package com.ellemex.gamecenter.net;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

public class AppObject implements Serializable{
	private static final long serialVersionUID = 6555918722351221586L;
	
	//版本号
	private int m_version = 0;
	
	private int m_recommend;
	
	//下载地址
	private String m_url;

	//包名
	private String m_package_name;
	
	//简介
	private String m_description;
	
	//文件大小
	private long m_size;
	
	//图标地址
	private String m_icon_url;
	
	//游戏名字
	private String m_name;
	
	//应用id
	private String m_id;
	
	//游戏状态
	private int m_app_status;
	
	//游戏下载百分比
	private double m_percent = 0;
	
	//下载速度
	private float m_speed = 0;
	
	//服务器给的路径
	private String m_server_address;
	
	//大图地址
	private String m_big_img_url;
	
	/**
	 * Marked transient because Bitmap is not Serializable, so after deserialization this is null
	 * and has to be loaded again from m_big_img_url.
	 */
	private transient Bitmap m_big_img;
	
	//下载次数
	private long m_download_times;
	
	//推荐语
	private String m_rec_text;
	
	//版本说明
	private String m_version_des;
	
	//系统要求
	private String m_system_req;
	
	//游戏是否显示详情
	private boolean m_is_show_detail;
	
	//游戏是否有礼包
	private boolean m_has_gift;
	
	//qq群
	private String m_qq;
	
	//应用的来源
	private int m_from = 0;
	
	//游戏截图
	private String m_screenshot;
	
	//服务器返回的更新时间
	private String m_update_time = "";
	
	//奇虎id
	private String m_qihu_id;
	
	//标签图片地址s
	private String m_tag_img_urls;
	
	/**
	 * Returns the object to a not-downloading state: status 0, zero percent and speed, no server
	 * path and no gift flag. Descriptive fields are left untouched.
	 */
	public void resetStatus() {
		m_app_status = 0;
		m_percent = 0;
		m_speed = 0;
		m_server_address = null;
		m_has_gift = false;
	}

	/**
	 * Both branches end with this object's version equal to temp's. If the held version is at
	 * least temp's, the package name is also taken and local status, percent and speed are kept.
	 * For example, held 5 and incoming 5 keeps a running download's progress. If temp is newer
	 * (held 3, incoming 5), its status and progress replace the local ones. A null temp throws on
	 * the first read and is caught, leaving this object unchanged.
	 */
	public void copy(AppObject temp) {
		try {
			if (m_version >= temp.getVersion()) {
				m_version = temp.getVersion();
				m_package_name = temp.m_package_name;
			} else {
				m_version = temp.m_version;
				m_app_status = temp.m_app_status;
				m_percent = temp.m_percent;
				m_speed = temp.m_speed;
			}
			
			m_qq = temp.m_qq;
			m_from = temp.m_from;
			m_server_address = temp.m_server_address;
			m_has_gift = temp.m_has_gift;
			m_is_show_detail = false;
			m_id = temp.m_id;
			m_rec_text = temp.m_rec_text;
			m_version_des = temp.m_version_des;
			m_system_req = temp.m_system_req;
			
			m_download_times = temp.m_download_times;
			m_icon_url = temp.m_icon_url;
			// The cached Bitmap belongs to the old URL, so it is discarded only when the URL
			// really changes. TextUtils.equals counts two nulls as equal, so null to null keeps
			// it.
			if (!TextUtils.equals(m_big_img_url, temp.m_big_img_url)) {
				m_big_img = null;
			}
			m_big_img_url = temp.m_big_img_url;
			m_size = temp.m_size;
			m_description = temp.m_description;
			m_url = temp.m_url;
			m_recommend = temp.m_recommend;
			m_name = temp.m_name;
			m_screenshot = temp.m_screenshot;
			// A missing update time becomes an empty string, matching the field's initial value,
			// so readers of getUpdateTime need no null check.
			if (temp.m_update_time == null) {
				m_update_time = "";
			} else {
				m_update_time = temp.m_update_time;
			}
			m_tag_img_urls = temp.m_tag_img_urls;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null-safe comparison of four identity fields only. Version, status and progress are ignored,
	 * so the same game at different download stages compares equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AppObject)) {
			return false;
		}
		AppObject temp = (AppObject) other;
		return (TextUtils.equals(m_id, temp.getId()) && TextUtils.equals(m_package_name, temp.getPackageName())
				&& TextUtils.equals(m_url, temp.getUrl()) && TextUtils.equals(m_name, temp.getName()));
	}
	
	public int getVersion() {
		return m_version;
	}
	
	public void setVersion(int version) {
		m_version = version;
	}
	
	public int getRecommend() {
		return m_recommend;
	}

	public void setRecommend(int recommend) {
		m_recommend = recommend;
	}
	
	public String getUrl() {
		return m_url;
	}

	public void setUrl(String str) {
		m_url = str;
	}
	
	public String getPackageName() {
		return m_package_name;
	}

	public void setPackageName(String str) {
		m_package_name = str;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String str) {
		m_description = str;
	}
	
	public long getSize() {
		return m_size;
	}

	public void setSize(long size) {
		m_size = size;
	}
	
	public String getIconUrl() {
		return m_icon_url;
	}

	public void setIconUrl(String str) {
		m_icon_url = str;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String str) {
		m_name = str;
	}
	
	public String getId() {
		return m_id;
	}

	public void setId(String str) {
		m_id = str;
	}
	
	public int getAppStatus() {
		return m_app_status;
	}

	public void setAppStatus(int status) {
		m_app_status = status;
	}
	
	public double getPercent() {
		return m_percent;
	}

	public void setPercent(double percent) {
		m_percent = percent;
	}
	
	public float getSpeed() {
		return m_speed;
	}

	public void setSpeed(float speed) {
		m_speed = speed;
	}
	
	public String getBigImgUrl() {
		return m_big_img_url;
	}

	public void setBigImgUrl(String str) {
		// Null is stored as an empty string. copy writes the field directly and does not go
		// through this check.
		if (str == null) {
			m_big_img_url = "";
		} else {
			m_big_img_url = str;
		}
	}
	
	public long getDownloadTimes() {
		return m_download_times;
	}

	/**
	 * The int argument widens into the long field.
	 */
	public void setDownloadTimes(int times) {
		m_download_times = times;
	}
	
	public String getRecText() {
		return m_rec_text;
	}

	public void setRecText(String str) {
		m_rec_text = str;
	}
	
	public String getVersionDes() {
		return m_version_des;
	}

	public void setVersionDes(String str) {
		m_version_des = str;
	}
	
	public String getSystemReq() {
		return m_system_req;
	}

	public void setSystemReq(String str) {
		m_system_req = str;
	}
	
	public boolean getIsShowDetail() {
		return false;
	}

	public void setIsShowDetail(boolean isShowDetail) {
		m_is_show_detail = isShowDetail;
	}
	
	public boolean getHasGift() {
		return m_has_gift;
	}

	public void setHasGift(boolean hasGift) {
		m_has_gift = hasGift;
	}
	
	public String getServerAddress() {
		return m_server_address;
	}

	public void setServerAddress(String str) {
		m_server_address = str;
	}
	
	public String getQq() {
		return m_qq;
	}

	public void setQq(String str) {
		// Null or empty input is replaced by a fixed placeholder text, so after this setter runs
		// the getter returns non-null.
		if (str == null || str.equals("")) {
			m_qq = "暂无";
		} else {
			m_qq = str;
		}
	}
	
	public int getFrom() {
		return m_from;
	}

	public void setFrom(int from) {
		m_from = from;
	}
	
	public Bitmap getBigImg() {
		return m_big_img;
	}

	public void setBigImg(Bitmap bigImg) {
		m_big_img = bigImg;
	}
	
	public String getScreenshot() {
		return m_screenshot;
	}

	public void setScreenshot(String str) {
		m_screenshot = str;
	}

	public String getUpdateTime() {
		return m_update_time;
	}
	
	public void setUpdateTime(String str) {
		m_update_time = str;
	}
	
	public String getQihuId() {
		return m_qihu_id;
	}
	
	public void setQihuId(String str) {
		m_qihu_id = str;
	}
	
	public String getTagImgUrls() {
		return m_tag_img_urls;
	}
	
	public void setTagImgUrls(String str) {
		m_tag_img_urls = str;
	}
}
