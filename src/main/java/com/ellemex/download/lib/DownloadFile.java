/*
 * Fetches one byte range of a URL on its own thread and writes it at the matching offset of a
 * shared file. The owner builds it with the range and calls start(). It follows progress through
 * getStartPos() and isDownloadOver() and can cut the thread short with stopThread(). The file
 * handle opened in the constructor is closed when run() ends, so each instance downloads only
 * once.
 */
package com.ellemex.download.lib;

import exception.logcatch.LogTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 下载一个文件的一段 [start, end)：Range 请求，写入文件的对应位置
 */
public class DownloadFile extends Thread {
	private static final int BUFF_LENGTH = 8192;

	private String url;
	private RandomAccessFile file;
	/**
	 * Next offset to write; volatile because the polling thread reads it while run() advances it.
	 */
	private volatile long startPos;
	private long endPos;
	private int index;
	private volatile boolean stop = false;
	/**
	 * Set in run()'s finally on every exit path, errors included, so the poller always sees the
	 * thread end.
	 */
	private volatile boolean downloadOver = false;

	public DownloadFile(String url, String fullPath, long start, long end, int index) throws IOException {
		this.url = url;
		this.startPos = start;
		this.endPos = end;
		this.index = index;
		file = new RandomAccessFile(fullPath, "rw");
	}

	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			// A range that was already complete before a resume sends no request.
			if (startPos < endPos) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				setHeader(conn);
				// HTTP ranges include their last byte, hence endPos - 1: part [0,3) asks for
				// bytes=0-2.
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + (endPos - 1));
				int code = conn.getResponseCode();
				// A 200 with the whole body is accepted only for a part starting at 0, where the
				// body still lines up with the file; the read limit below stops it at endPos.
				if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && startPos == 0)) {
					throw new IOException("part " + index + " http " + code);
				}
				printHeader(conn);
				is = conn.getInputStream();
				file.seek(startPos);
				byte[] buff = new byte[BUFF_LENGTH];
				while (!stop && startPos < endPos) {
					// Never reads past the range end, so a longer body cannot spill into the next
					// part.
					int len = is.read(buff, 0, (int) Math.min(BUFF_LENGTH, endPos - startPos));
					// An early end of stream leaves startPos below endPos, which the owner treats
					// as a failed part.
					if (len == -1) {
						break;
					}
					file.write(buff, 0, len);
					// Advanced only after the write, so the offset the owner saves never points
					// past bytes on disk.
					startPos += len;
				}
			}
		} catch (IOException e) {
			// Errors are only logged; the owner detects them from the unfinished offset.
			LogTools.Loge("DownLoad", "part " + index + " " + url + " " + e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
			downloadOver = true;
		}
	}

	public void stopThread() {
		stop = true;
	}

	/** 线程已结束（getStartPos() < getEndPos() 表示没有下完） */
	public boolean isDownloadOver() {
		return downloadOver;
	}

	public long getStartPos() {
		return startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public static void setHeader(HttpURLConnection conn) {
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android) GameCenter");
		conn.setRequestProperty("Accept", "*/*");
		// identity keeps the body uncompressed, so Content-Length and range offsets count the
		// bytes actually written to disk.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setRequestProperty("Connection", "Keep-Alive");
	}

	public static void printHeader(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			LogUtils.log(header.getKey() + ":" + header.getValue());
		}
	}
}
