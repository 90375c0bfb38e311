/*
 * Downloads one file as a series of byte ranges of up to NET_PACKAGE_LENTH bytes, each fetched by
 * a DownloadFile thread that run polls every SLEEP_SECONDS milliseconds. On each poll it saves the
 * current start and the total length to a ".position" file under tmp in the target folder, so a
 * later instance for the same file resumes from there. Progress, failure and end are posted to
 * DownLoadDataCenter, keyed by the file name. stop may be called from another thread; it sets
 * pause and stops the current segment thread.
 */
package com.ellemex.download.lib;

import android.os.Message;

import com.ellemex.gamecenter.Global;

import exception.logcatch.LogTools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SegmentationDownloadFile implements Runnable {

	/**
	 * Segment size in bytes, and the step by which startPos advances after each finished segment.
	 */
	private static final long NET_PACKAGE_LENTH = 1000000;
	/**
	 * Poll interval in milliseconds passed to Thread.sleep.
	 */
	private static final int SLEEP_SECONDS = 500;
	/**
	 * Number of polls in one speed window; lastDownloadedLen is refreshed once per window.
	 */
	private static final int TIMES_LIMITE = 5;
	
	/**
	 * While true, run validates the fetched length before downloading. It stays true for a fresh
	 * start, or when the saved position shows the file is already complete.
	 */
	private boolean first = true;
	private boolean stop = false;
	/**
	 * volatile because stop() sets it from another thread while the loops in run read it.
	 */
	private volatile boolean pause = false;
	private long startPos;
	private long downloadedLen;
	private long length;
	private DownloadInfo downloadInfo; 
	private DownloadFile fileItem;

	private File tempFile;
	private int readTimes = 0;
	private long lastDownloadedLen = 0;
	
	public SegmentationDownloadFile(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;

		String tempPath = this.downloadInfo.getFilePath() + "/tmp";
		File tempPathFile = new File(tempPath);
		if(!tempPathFile.exists()) {
			tempPathFile.mkdirs();
		}
		
		tempFile = new File(tempPath + "/" + Global.getFileName(downloadInfo.getFileName()) + ".position");
		
		// if no position file or no file, start position should be 0 
		if (!tempFile.exists() || !(new File(this.downloadInfo.getFilePath() +
			File.separator + Global.getFileName(downloadInfo.getFileName())).exists())) {
			startPos = 0;
		} else {
			first = false;
			try {
				// readPosInfo returns true when the saved start has already reached the saved
				// length.
				first = readPosInfo();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop(){
		pause = true;
		if(fileItem!=null){
			fileItem.stopThread();
		}
	}
	
	public void run() {
		try {
		
		// The length reported by the server replaces any length read from the position file.
		length = getFileSize();
		if (first) {
			// if any error is encountered in reading file status, no download
			if (length == -1) {
				LogUtils.log("file length is unknow!");
				stop = true;
			} else if (length == -2) {
				LogUtils.log("read file length is error!");
				stop = true;
			} else if (length <= 0) {
				LogUtils.log("get file length is error, download is stop!");
				stop = true;
			}
		}

		// start download
		if(!stop && !pause){
			int index = 0;
			while (!pause) {
				try{
					stop = false;
					
					long endPos = 0;
					// With a length of 2,500,000 this gives the ranges 0–1,000,000,
					// 1,000,000–2,000,000 and 2,000,000–2,500,000. The next pass finds nothing
					// left, saves the position and leaves the loop.
					if (length - startPos > NET_PACKAGE_LENTH) {
						endPos = startPos + NET_PACKAGE_LENTH;
					} else if (length - startPos <= NET_PACKAGE_LENTH && length - startPos > 0){
						endPos = length;
					} else {
						stop = true;
						writePosInfo();
						break;
					}
					
					// each segment is downloaded by its own thread with its own range
					fileItem = new DownloadFile(
							downloadInfo.getUrl(), 
							downloadInfo.getFilePath()+ File.separator + Global.getFileName(downloadInfo.getFileName()),
							startPos, 
							endPos, 
							index);
					fileItem.start();
										
					while (!stop && !pause) {
						try {
							// still download
							writePosInfo();
							// write current position ahead
							Thread.sleep(SLEEP_SECONDS);
							
							// readTimes cycles 1, 2, 3, 4, 0; at 0 the downloaded count is
							// snapshotted, so speed is measured over at most five polls.
							readTimes = (1 + readTimes) % TIMES_LIMITE;
							if(readTimes % TIMES_LIMITE == 0) {
								lastDownloadedLen = downloadedLen;
							}
							stop = false;
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e){
							e.printStackTrace();
						}
						
						// The segment is still running and nothing asked to pause, so polling
						// simply continues.
						if(!fileItem.isDownloadOver() && !pause){
							LogTools.Logd("main", "fileItem continue;");
							continue;
						}
						
						// On pause the position is saved one more time, and the loop conditions
						// then end both loops.
						if(pause){
							writePosInfo();
							LogTools.Logd("main", "fileItem pause;");
							continue;
						}
						
						if(fileItem.isDownloadOver()) {
							// file end
							writePosInfo();
							// The next segment starts where this one ended.
							startPos = fileItem.getEndPos();
							stop = true;
							LogTools.Logd("main", "fileItem end;");
						}
					}
					index++;
				}catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = DownLoadDataCenter.HANDLER_MSG_FAILED;
					msg.getData().putString("url", downloadInfo.getFileName());
					DownLoadDataCenter.getInstance().sendMessage(msg);
					if(downloadedLen >= length) {
						msg = new Message();
		    			msg.what = DownLoadDataCenter.HANDLER_MSG_STOP;
		    			msg.getData().putString("url", downloadInfo.getFileName());
		    			DownLoadDataCenter.getInstance().sendMessage(msg);
	        		}
					stop = true;
					break;
				}
			}
		
		    // Sent whenever the segment loop ends, whether the file finished, was paused or
		    // failed.
		    LogTools.Logd("DownLoad","HANDLER_MSG_STOP");
			Message msg = new Message();
	    	msg.what = DownLoadDataCenter.HANDLER_MSG_STOP;
	    	msg.getData().putString("url", downloadInfo.getFileName());
	    	DownLoadDataCenter.getInstance().sendMessage(msg);
		}
		}catch(Exception e) {
			
		}
	}

	/**
	 * Writes the start and the total length as two longs, which readPosInfo reads back in the same
	 * order, and posts a progress message.
	 */
	private void writePosInfo() throws IOException {
		DataOutputStream dos = new DataOutputStream( new FileOutputStream(tempFile));  
		dos.writeLong(fileItem != null ? fileItem.getStartPos() : startPos);
		dos.writeLong(length);
		dos.close();
		// the start position of the current segment thread (the saved position before the first one)
		downloadedLen = fileItem != null ? fileItem.getStartPos() : startPos;
		LogUtils.log(length + "downloading\ufffd\ufffd\ufffd\ufffd" + downloadedLen);
		
		// For example, 1,000,000 of 2,500,000 bytes gives 0.4.
		double downloadPercent = (double)downloadedLen / (double) length;
		
		Message msg = new Message();
    	msg.what = DownLoadDataCenter.HANDLER_MSG_DOWNLAD;
    	msg.getData().putDouble("percent", downloadPercent);
    	msg.getData().putString("url", downloadInfo.getFileName());	
    	// Bytes since the last snapshot divided by one more than readTimes; 600,000 bytes with
    	// readTimes at 2 gives 200,000.
    	msg.getData().putLong("speed", (downloadedLen - lastDownloadedLen)/(1 + readTimes));
    	
    	DownLoadDataCenter.getInstance().sendMessage(msg);
		if(downloadedLen >= length) {
			DownloadUtils.getInstance().stopDownload(downloadInfo.getKey());
		}
	}

	/**
	 * Loads the saved start and length into the fields, and returns true when no bytes remain.
	 */
	private boolean readPosInfo() throws IOException {
		boolean finish = true;
		DataInputStream dis = new DataInputStream(new FileInputStream(tempFile));  
		startPos = dis.readLong();
		length = dis.readLong();

		if(startPos < length) {
			finish = false;
		}
		
		dis.close();
		
		return finish;
	}

	/**
	 * Asks the server for the content length using the same headers as DownloadFile. Returns -2
	 * for any status other than 200 or 206, and -1 when the request throws. Otherwise it returns
	 * the reported length, which HttpURLConnection gives as -1 when the length is unknown.
	 */
	private int getFileSize() {
		int length = -1;
		URL url;
		HttpURLConnection conn;
		int stateCode;
		
		try {
			url = new URL(downloadInfo.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			
			DownloadFile.setHeader(conn);
			
			stateCode = conn.getResponseCode();
			if (stateCode != HttpURLConnection.HTTP_OK
					&& stateCode != HttpURLConnection.HTTP_PARTIAL) {
				LogUtils.log("FileLength" + stateCode);
				return -2;
			}
			
			// download fail
			if (stateCode >= 400) {
				LogUtils.log("FileLength" + stateCode);
				return -2;
			}
	
			length = conn.getContentLength();
			LogUtils.log("FileLength" +(length));
			DownloadFile.printHeader(conn);
			
			// if unable to get file information, file size is unknown, length = -1
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}
}
