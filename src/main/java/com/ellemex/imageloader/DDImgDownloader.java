/*
 * Downloads one image on its own thread, decodes it to a Bitmap, passes it to the caller's Handler
 * and can save a compressed copy to disk. Creating an instance starts the thread, so no separate
 * start call is needed. Names containing "shot_" are fetched in full with HttpClient and decoded
 * with downsampling; other names are decoded from a stream at full size. The Handler message
 * carries the file name in obj and the bitmap under "image", and it is sent before any disk write.
 */
package com.ellemex.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ellemex.gamecenter.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DDImgDownloader extends Thread {
	private  String  url;
	private  Handler handler;
	private String fileName;
	private String rootFolder;
	/**
	 * rootFolder is the directory for the saved copy; the three-argument constructor sets it to
	 * null, which skips the disk write.
	 */
	public DDImgDownloader(String url,Handler handler,String fileName,String rootFolder){
		this.url = url;
		this.handler = handler;
		this.fileName = fileName;
		this.rootFolder = rootFolder;
		// start() runs last, so run() sees every field already assigned.
		start();
	}
	public DDImgDownloader(String url,Handler handler,String fileName){
		this.url = url;
		this.handler = handler;
		this.fileName = fileName;
		this.rootFolder = null;
		start();
	}	
	
	@Override
	public void run() {
		URL imageURL = null;
		URI imageURI = null;
		try {

			// The multi-argument URI constructor below quotes characters that are illegal in a
			// URI, such as non-ASCII text in the path or query; the fragment is dropped.
			imageURL = new URL(url);
			/**
			 * 原链接中文,URI(url) hold, 故使用URI对象重新拼接url
			 */
			imageURI = new URI(imageURL.getProtocol(),
					imageURL.getHost(), imageURL.getPath(),
					imageURL.getQuery(), null);

		
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap net_img = null;

		HttpClient hc = new DefaultHttpClient();

		try {
			Options options = new Options();
			if (fileName.contains("shot_")) {
				

				hc.getParams().setParameter("http.protocol.version",
						HttpVersion.HTTP_1_1);
				HttpGet httpGet = new HttpGet(imageURI);

				HttpResponse hp = hc.execute(httpGet);

				// The body is read fully into memory because it is decoded twice, once for bounds
				// and once for pixels; a stream could be read only once.
				byte[] byteIn = EntityUtils.toByteArray(hp.getEntity());
				/**
				 * 为减少内存开销, 先对读入流仅decode出长宽
				 */
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, this call returns null and only fills outWidth and
				// outHeight in options.
				BitmapFactory.decodeByteArray(byteIn, 0, byteIn.length, options);
				/**
				 * 计算缩放比例
				 */
				options.inSampleSize = Global.calcuteInSampleSize(options,0);
				/**
				 * 初始化图像数据
				 */
				options.inJustDecodeBounds = false;

				try {
					
					net_img = BitmapFactory.decodeByteArray(byteIn, 0, byteIn.length, options);

					if (net_img == null) {
						Log.w("main", "net_img == null; after second decodeStream");
					}
				} catch (Exception e) {
					Log.w("Exception", "decodeStream second time error");
					e.printStackTrace();
				} finally {
					// The connection manager is shut down whether or not decoding succeeded; this
					// cleanup exists only on the shot_ path.
					if (hc != null) {
						if (hc.getConnectionManager() != null) {
							hc.getConnectionManager().shutdown();
						}
					}
				}
			} else {

				HttpURLConnection hp = (HttpURLConnection) imageURL.openConnection();
				try {
					InputStream is = hp.getInputStream();
					
					
					// No sampling options are set on this path, so the image decodes at full
					// resolution.
					net_img = BitmapFactory.decodeStream(is, null, options);
					if (net_img == null) {
						Log.w("main",
								"net_img == null; after second decodeStream");
					}
				} catch (Exception e) {	
					Log.w("Exception", "decodeStream second time error");
					e.printStackTrace();
				} finally {
					hp.disconnect();
				}
			}

			Message message = handler.obtainMessage();
			message.obj = fileName;
			Bundle bundle = new Bundle();
			// net_img may still be null after a failed decode and is sent anyway, so the Handler
			// has to check the bitmap.
			bundle.putSerializable("image", new DDSerializableBitmap(net_img));

			message.setData(bundle);
			handler.sendMessage(message);
		} catch (Exception e) {
			// When the download fails, the message carries only the file name and no bundle, so
			// the Handler still learns the request ended.
			Message message = handler.obtainMessage();
			message.obj = fileName;
			handler.sendMessage(message);
			e.printStackTrace();
		}
		
		
		/**
		 * 写入文件
		 */
		try {
			
			
			// The disk write needs both a root folder and a decoded bitmap, and it runs after the
			// Handler has already been notified.
			if(rootFolder != null && net_img != null){
				File imgFile = new File(rootFolder+"/"+fileName);
				if(imgFile.exists()){
					// Any existing file with the same name is replaced.
					imgFile.delete();
				}
				imgFile.createNewFile();
			
				
				
				FileOutputStream fos = new FileOutputStream(imgFile);
				try {
					// The format comes from a substring match on the name: "icon.png" gives PNG,
					// while "a.jpg" gives JPEG at quality 50. PNG ignores the quality value.
					if(fileName.contains("png")){
						net_img.compress(Bitmap.CompressFormat.PNG,50, fos);
						
					}else{
						net_img.compress(Bitmap.CompressFormat.JPEG,50, fos);
					}
				} finally {
					fos.close();
				}
			}
		
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	
	
	
}
