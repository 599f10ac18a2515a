/*
 * Holds static download settings: a byte buffer with its size and bookkeeping values, a connect
 * timeout in milliseconds, and a listener interface for results and messages.
 */
package com.pelvarel.videoconverter.imagecache;

/** 常量类 */
public class DownloadConfig {
    static int bufferSize = 2 * 1024;
    static int bufferLength = 0;
    static byte[] buffer = new byte[bufferSize];
    static int lastPosition = -1;
    
    public static int connectTimeout = 5 * 1000;
  /** 回调接口 */
  public interface ResultListener {
    public void onResult(Object data);

    public void onMessage(String msg);
  }
}
