/*
 * Holds two static, reassignable delay settings for requesting update info from the server.
 */
package com.ellemex.gamecenter.datautil;

/**
 * 需要配置的常量
 * 
 */
public abstract class Comment {
	public static int getUpdateInfoStartDelay = 10000;// 启动几秒后开始向服务器请求数据的时间
	/**
	 * 1000 * 60 * 24 is 1,440,000; read as milliseconds, like the 10000 above, this is 24 minutes.
	 */
	public static int getUpdateInfoRequestDelay = 1000 * 60 * 24;// 每几分钟向服务器请求一次更新信息
}
