/*
 * Callback that receives an HTTP status code and the raw response body.
 */
package com.pelvarel.videoconverter.imagecache;

public interface ImageDataCallback {
	/**
	 * 请求时返回
	 */
	void onResponse(int responseCode,byte[] responseData);
}
