/*
 * Downloads images over plain HTTP into a cache directory and reports the saved local path, so
 * that concurrent requests for one URL share a single download. loadImage works on a new thread. A
 * cached path that still decodes is returned at once; otherwise addPending either marks the URL as
 * loading, so this caller runs downloadImage, or queues the listener behind the running download.
 * fetchBytes does the GET on another thread, and downloadImage then checks the status, writes the
 * file and records the mapping. It notifies its own listener directly and queued ones through
 * notifySuccess or notifyError. loadingUrls and pendingRequests are static state guarded by lock.
 */
package com.pelvarel.videoconverter.imagecache;

import android.graphics.BitmapFactory;

import com.pelvarel.videoconverter.cache.ImagePathCache;
import com.pelvarel.videoconverter.tool.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageLoader {
  /**
   * A listener waiting on a download that an earlier request for the same URL already started.
   */
  private static class PendingRequest {
	String    url;
	ImageLoadListener listener;

	PendingRequest(String url, ImageLoadListener listener) {
	  this.url = url;
	  this.listener = listener;
	}

  }

  public interface ImageLoadListener {
	void onSuccess(String path);

	void onError(int code, String msg);
  }

  private static List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
  /**
   * URLs with a download in progress; addPending adds them, and only notifySuccess or notifyError
   * removes them.
   */
  private static List<String>         loadingUrls     = new ArrayList<String>();
  private static byte[]               lock            = new byte[] {};

  public static void loadImage(String url, ImageLoadListener listener) {
	// A null listener or a null or empty URL ends the call at once; when there is a listener, the
	// error arrives on the caller's thread with code 0.
	if (listener == null || url == null || "".equals(url)) {
	  if (listener != null) {
		listener.onError(0, "图片url为空！");
	  }
	  return;
	}

	new Thread() {
	  @Override
	  public void run() {
		// A cache hit calls onSuccess without touching the shared lists; when addPending queues
		// the listener instead, this thread just ends and the running download notifies it later.
		final String cachedPath = ImageLoader.getCachedPath(url);
		if (cachedPath != null) {
		  listener.onSuccess(cachedPath);
		  return;
		}

		// check loading queue
		if (!addPending(url, listener)) {
		  // this url hasn't pending. download it.
		  ImageLoader.downloadImage(listener, url);
		  return;
		}


	  }
	}.start();

  }

  /**
   * Check and insert share one lock, so of two threads asking for the same uncached URL, the first
   * gets false and downloads while the second gets true and waits in the queue.
   */
  private static boolean addPending(String url, ImageLoadListener listener) {
	synchronized (lock) {
	  for (String loadingUrl : loadingUrls) {
		if (loadingUrl.equals(url)) {

		  pendingRequests.add(new PendingRequest(url, listener));
		  return true;
		}
	  }
	  loadingUrls.add(url);
	}
	return false;
  }

  /**
   * Listeners are collected under the lock but called after it is released. Removing the URL in
   * the same block means a later request starts a fresh download instead of joining an already
   * drained queue.
   */
  private static void notifyError(final int responseCode, byte[] responseData, String url, String message) {

	List<ImageLoadListener> listeners = new ArrayList<ImageLoader.ImageLoadListener>();
	synchronized (lock) {
	  for (Iterator<PendingRequest> it = pendingRequests.iterator(); it.hasNext();) {
		PendingRequest request = it.next();
		if (url.equals(request.url)) {
		  listeners.add(request.listener);
		  it.remove();
		}
	  }
	  loadingUrls.remove(url);
	}

	for (ImageLoadListener waitingListener : listeners) {
	  waitingListener.onError(responseCode, message);
	}
  }

  /**
   * Drains the queue the same way as notifyError; the listener that started the download is not in
   * pendingRequests, and downloadImage calls it itself.
   */
  private static void notifySuccess(String url, String path) {
	List<ImageLoadListener> listeners = new ArrayList<ImageLoader.ImageLoadListener>();
	synchronized (lock) {
	  for (Iterator<PendingRequest> it = pendingRequests.iterator(); it.hasNext();) {
		PendingRequest request = it.next();
		if (url.equals(request.url)) {
		  listeners.add(request.listener);
		  it.remove();
		}
	  }
	  loadingUrls.remove(url);
	}
	for (ImageLoadListener waitingListener : listeners) {
	  waitingListener.onSuccess(path);
	}

  }

  /**
   * Decodes bounds only. A cached file that does not decode drops the mapping and is deleted, and
   * null is returned.
   */
  public static String getCachedPath(String url) {
	long nanoTime = System.nanoTime();
	String localPath = ImagePathCache.getLocalPath(url);
	Logger.log("ImageLoader", "get localPath nano: "+((System.nanoTime()-nanoTime)/1000000));

	BitmapFactory.Options opts = new BitmapFactory.Options();
	opts.inJustDecodeBounds = true;
	try {
	  BitmapFactory.decodeFile(localPath, opts);
	  if (localPath != null && opts.outWidth <= 0) throw new IOException("cannot decode " + localPath); // decodeFile does not throw
	} catch (Exception e) {

	  // Dropping both the mapping and the file makes the next request for this URL download again.
	  ImagePathCache.removePath(url);
	  File file = new File(localPath);
	  if (file.exists()) {

		file.delete();
	  }
	  return null;

	}
	return localPath;
  }

  private static void downloadImage(final ImageLoadListener listener, final String url) {

	fetchBytes(url, new ImageDataCallback() {

	  @Override
	  public void onResponse(int responseCode, byte[] responseData) {
		// Codes 200 through 300 inclusive count as success; fetchBytes reports every failure as 0,
		// which lands in the request-failed branch.
		if ((responseCode >= 200 && responseCode <= 300)) {
		  String mimeType = null;
		  try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(responseData, 0, responseData.length, opts);
			mimeType = opts.outMimeType;
		  } catch (Exception e) {

			// Each failure branch informs the downloading listener first, then the queued ones,
			// and notifyError also frees the URL in loadingUrls.
			listener.onError(responseCode, "图片解析出错");
			notifyError(responseCode, responseData, url, "图片解析出错");
			return;
		  }
		  String path = ImageLoader.writeImageFile(url, responseData, mimeType);

		  if (path != null) {
			listener.onSuccess(path);
			notifySuccess(url, path);
		  } else {
			listener.onError(responseCode, "图片保存失败");
			notifyError(responseCode, responseData, url, "图片保存失败");
		  }
		} else {
		  listener.onError(responseCode, "图片请求失败");
		  notifyError(responseCode, responseData, url, "图片请求失败");
		}
	  }

	});

  }

  /**
   * The file is written before the mapping is saved; if either step throws, the file and any old
   * mapping for the URL are removed and null is returned.
   */
  private static String writeImageFile(String url, byte[] data, String mimeType) {
	String path = generateCachePath(mimeType);

	try {
	  ImageFileWriter.writeBytes(path, data);
	  ImagePathCache.savePath(url, path);
	} catch (Exception e) {
	  e.printStackTrace();
	  File file = new File(path);
	  if (file.exists()) {
		file.delete();
	  }
	  // remove old mapping
	  ImagePathCache.removePath(url);
	  return null;
	}
	return path;
  }

  private static String generateCachePath(String mimeType) {
	// The least significant bits are a signed long, so a value such as -4567 splits on "-" into ""
	// and "4567", and segments[1] keeps the digits without the sign; a positive value has one
	// segment.
	String[] segments = String.valueOf(UUID.randomUUID().getLeastSignificantBits()).split("-");
	String pick;
	if (segments.length > 1) {
	  pick = segments[1];
	} else {
	  pick = segments[0];
	}

	// The name has no extension, and rootDir is joined without a separator, so rootDir must end in
	// one for the file to land in a downloadimages folder.
	return ImagePathCache.rootDir + "downloadimages/" + pick;
  }

  public static void fetchBytes(final String customUrl, final ImageDataCallback listener) {
	new Thread() {
	  @Override
	  public void run() {
		HttpGet request = new HttpGet(customUrl);
		HttpClient client = new DefaultHttpClient();
		try {
		  if (customUrl.startsWith("http://")) {
			HttpResponse response = client.execute(request);
			listener.onResponse(response.getStatusLine().getStatusCode(), EntityUtils.toByteArray(response.getEntity()));
		  } else {
			throw new RuntimeException("公共资源下载失败，uri: " + customUrl);
		  }

		} catch (ClientProtocolException e) {
		  e.printStackTrace();
		  listener.onResponse(0, "网络异常".getBytes());
		} catch (IOException e) {
		  e.printStackTrace();
		  listener.onResponse(0, "网络异常".getBytes());
		} catch (Exception e) {
		  Logger.log("OFHttpProxy", e.getMessage());
		  e.printStackTrace();
		  listener.onResponse(0, "网络异常".getBytes());

		}
	  }
	}.start();

  }
}
