/*
 * Downloads one file over HTTP in parallel byte ranges and reports progress as DownLoadDataCenter
 * messages. run() either reports a file that is already finished or calls download(). download()
 * sizes the file, splits it into ranges, starts one DownloadFile thread per range and polls the
 * threads every half second. Each poll copies the threads' current offsets into startPos, saves
 * them to the position file and sends a progress message, so an interrupted task can resume from
 * the saved offsets. At most one end message goes out per task, sent by whichever of stop() or the
 * end of run() comes first.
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
import java.net.URL;

/**
 * 多线程分段下载：<filePath>/<fileName>.apk，未完成时各段进度记在 <filePath>/tmp/<fileName>.position
 */
public class BatchDownloadFile implements Runnable {
	/**
	 * Milliseconds the poll loop sleeps between checks of the part threads.
	 */
	private static final int SLEEP_SECONDS = 500;

	private DownloadInfo downloadInfo;
	private File file;
	private File tempFile;
	private long length;
	/**
	 * Next byte each part still has to fetch, refreshed from its DownloadFile on every poll; a
	 * part is complete when this reaches its endPos.
	 */
	private long[] startPos;
	/**
	 * Exclusive end offset of each part; the last one equals length.
	 */
	private long[] endPos;
	private DownloadFile[] fileItem;
	/**
	 * Written by stop() and read by run(), which may run on different threads.
	 */
	private volatile boolean stop = false;
	/**
	 * Guarded by the synchronized end(), so the end message is sent once even when stop() and
	 * run() finish at the same time.
	 */
	private boolean ended = false;

	public BatchDownloadFile(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
		file = new File(downloadInfo.getFilePath(), Global.getFileName(downloadInfo.getFileName()));
		tempFile = new File(downloadInfo.getFilePath() + "/tmp", downloadInfo.getFileName() + ".position");
	}

	// 暂停时立即发出结束消息：旧任务收尾时再发，会停掉用户随后继续的新任务
	public void stop() {
		stop = true;
		end();
	}

	public void run() {
		try {
			// An existing file with no position file is a completed earlier download, so it is
			// reported as 100% at speed 0 without any network request.
			if (file.exists() && !tempFile.exists()) {
				sendProgress(1.0, 0);
			} else if (!stop) {
				download();
			}
		} catch (Exception e) {
			LogTools.Loge("DownLoad", "download failed " + downloadInfo.getUrl() + " " + e);
			// end() has already gone out from stop(), so a failure reported now would arrive after
			// the task was ended.
			if (!stop) {
				sendMessage(DownLoadDataCenter.HANDLER_MSG_FAILED);
			}
		}
		// On this path the end message always follows the last progress or failure message.
		end();
	}

	/**
	 * The id depends only on isCacheDownload, not on the outcome: success, failure and stop all
	 * end with the same message.
	 */
	private synchronized void end() {
		if (!ended) {
			ended = true;
			LogTools.Logd("DownLoad", "HANDLER_MSG_STOP " + downloadInfo.getFileName());
			sendMessage(downloadInfo.isCacheDownload() ? DownLoadDataCenter.HANDLER_MSG_CACHE_DOWNLOAD_FINISH
					: DownLoadDataCenter.HANDLER_MSG_STOP);
		}
	}

	private void download() throws IOException {
		// Resumes only when both the position file and the partial file exist and the position
		// file parses; otherwise the task starts over.
		if (!readPosInfo()) {
			length = getFileSize();
			// A port count of zero or less still gives one part.
			int num = Math.max(1, downloadInfo.getPortNum());
			startPos = new long[num];
			endPos = new long[num];
			for (int i = 0; i < num; i++) {
				// Example: length 10 with 3 parts gives [0,3), [3,6) and [6,10); the last part
				// takes the remainder of the integer division.
				startPos[i] = length / num * i;
				endPos[i] = i == num - 1 ? length : length / num * (i + 1);
			}
			tempFile.getParentFile().mkdirs();
			writePosInfo();
			// Old file content is discarded; each DownloadFile opens the path in rw mode, which
			// creates the file again.
			file.delete();
		}
		fileItem = new DownloadFile[startPos.length];
		try {
			for (int i = 0; i < fileItem.length; i++) {
				// Each part opens its own handle on the same file and writes only inside its own
				// range.
				fileItem[i] = new DownloadFile(downloadInfo.getUrl(), file.getPath(), startPos[i], endPos[i], i);
				fileItem[i].start();
			}
			// Baseline for the first speed sample; on resume it already counts the bytes saved
			// earlier, so they do not inflate the speed.
			long lastLen = downloadedLength();
			long lastTime = System.currentTimeMillis();
			while (true) {
				try {
					Thread.sleep(SLEEP_SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				boolean over = true;
				boolean failed = false;
				for (int i = 0; i < fileItem.length; i++) {
					startPos[i] = fileItem[i].getStartPos();
					if (!fileItem[i].isDownloadOver()) {
						over = false;
					} else if (startPos[i] < endPos[i]) {
						failed = true;
					}
				}
				// On stop the method returns without saving, and the finally block stops the
				// threads. The position file keeps the previous poll's offsets and is not deleted,
				// so bytes written since that poll are fetched again on resume.
				if (stop && !over) {
					return;
				}
				// Saved before the failure check, so a failed task resumes from the parts' latest
				// offsets.
				writePosInfo();
				if (failed) {
					throw new IOException("a part failed");
				}
				long now = downloadedLength();
				long time = System.currentTimeMillis();
				// Speed is bytes per second over the last poll: 256000 bytes in 500 ms gives
				// 256000*1000/500 = 512000. The max(1, ...) guards against a zero interval.
				sendProgress((double) now / length, (now - lastLen) * 1000 / Math.max(1, time - lastTime));
				lastLen = now;
				lastTime = time;
				if (over) {
					break;
				}
			}
		} finally {
			// Runs after a normal finish, a stop or a failure. The null check covers parts that
			// were never created because a DownloadFile constructor threw.
			for (DownloadFile item : fileItem) {
				if (item != null) {
					item.stopThread();
				}
			}
		}
		// Deleting the position file marks the download complete, which run() checks on the next
		// start.
		tempFile.delete();
	}

	/**
	 * Downloaded bytes are the total minus what the parts still have to fetch. Example: length 10
	 * with 1, 3 and 2 bytes remaining gives 4.
	 */
	private long downloadedLength() {
		long len = length;
		for (int i = 0; i < startPos.length; i++) {
			len -= endPos[i] - startPos[i];
		}
		return len;
	}

	private long getFileSize() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadInfo.getUrl()).openConnection();
		try {
			DownloadFile.setHeader(conn);
			// A GET is sent, and only its headers are read before disconnecting.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("http " + code);
			}
			DownloadFile.printHeader(conn);
			long len = conn.getContentLengthLong();
			LogUtils.log("FileLength" + len);
			// A missing length (-1) or an empty body cannot be split into ranges, so it fails the
			// task.
			if (len <= 0) {
				throw new IOException("unknown file length");
			}
			return len;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Layout is the total length as a long, the part count as an int, then a start and an end long
	 * for each part; readPosInfo reads the same order.
	 */
	private void writePosInfo() throws IOException {
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(tempFile));
		try {
			dos.writeLong(length);
			dos.writeInt(startPos.length);
			for (int i = 0; i < startPos.length; i++) {
				dos.writeLong(startPos[i]);
				dos.writeLong(endPos[i]);
			}
		} finally {
			dos.close();
		}
	}

	/**
	 * Any read error, including a truncated file, returns false so download() starts over and
	 * reassigns every field this method half-filled.
	 */
	private boolean readPosInfo() {
		if (!tempFile.exists() || !file.exists()) {
			return false;
		}
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(tempFile));
			try {
				length = dis.readLong();
				int num = dis.readInt();
				startPos = new long[num];
				endPos = new long[num];
				for (int i = 0; i < num; i++) {
					startPos[i] = dis.readLong();
					endPos[i] = dis.readLong();
				}
			} finally {
				dis.close();
			}
			return true;
		} catch (IOException e) {
			LogTools.Loge("DownLoad", "bad position file " + tempFile + " " + e);
			return false;
		}
	}

	private void sendProgress(double percent, long speed) {
		Message msg = new Message();
		msg.what = downloadInfo.isCacheDownload() ? DownLoadDataCenter.HANDLER_MSG_CACHE_DOWNLOADING
				: DownLoadDataCenter.HANDLER_MSG_DOWNLAD;
		// The "url" entry carries the info's key, not its URL.
		msg.getData().putString("url", downloadInfo.getKey());
		msg.getData().putDouble("percent", percent);
		msg.getData().putLong("speed", speed);
		DownLoadDataCenter.getInstance().sendMessage(msg);
	}

	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		msg.getData().putString("url", downloadInfo.getKey());
		DownLoadDataCenter.getInstance().sendMessage(msg);
	}
}
