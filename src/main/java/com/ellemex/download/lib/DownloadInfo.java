/*
 * Holds the settings of one download task, fixed at construction and read by BatchDownloadFile.
 */
package com.ellemex.download.lib;

public class DownloadInfo {
	private String url;
	/**
	 * A base name; BatchDownloadFile appends .apk through Global.getFileName.
	 */
	private String fileName;
	private String filePath;
	/**
	 * Number of parallel parts; BatchDownloadFile treats values below 1 as 1.
	 */
	private int portNum;
	/**
	 * Sent under the "url" key of every progress and status message.
	 */
	private String key;
	/**
	 * Selects the cache message ids instead of the normal download ones.
	 */
	private boolean isCacheDownload;

	public DownloadInfo(String url, String fileName, String filePath, int portNum, String key, boolean isCacheDownload) {
		this.url = url;
		this.fileName = fileName;
		this.filePath = filePath;
		this.portNum = portNum;
		this.key = key;
		this.isCacheDownload = isCacheDownload;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getPortNum() {
		return portNum;
	}

	public String getKey() {
		return key;
	}

	public boolean isCacheDownload() {
		return isCacheDownload;
	}

	@Override
	public String toString() {
		return "DownloadInfo [url=" + url + ", fileName=" + fileName + ", filePath=" + filePath
				+ ", portNum=" + portNum + ", key=" + key + ", isCacheDownload=" + isCacheDownload + "]";
	}
}
