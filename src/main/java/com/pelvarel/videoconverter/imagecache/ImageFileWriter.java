package com.pelvarel.videoconverter.imagecache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileWriter {

  /**
   * 将数据保存到文件中
   */
  public static void writeBytes(String fPath, byte[] data) throws FileNotFoundException, IOException {
	// Replaces any existing file and creates missing parent directories. A write error deletes the
	// file and is rethrown; flush and close still run.
	File f = new File(fPath);
	if (f.exists()) {
	  f.delete();
	}
	if (!f.getParentFile().exists()) {
	  f.getParentFile().mkdirs();
	}

	f.createNewFile();
	if (!f.getParentFile().exists()) {
	  f.getParentFile().mkdirs();
	}
	FileOutputStream outputStream = null;
	try {
	  outputStream = new FileOutputStream(f);
	  outputStream.write(data);

	} catch (Exception e) {
	  f.delete();
	  throw e;
	} finally {
	  if (outputStream != null) {
		try {
		  outputStream.flush();
		} finally {
		  outputStream.close();
		}
	  }
	}

  }
}
