package com.pelvarel.videoconverter.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** Content hashes of files. */
public class FileHashUtil {

    /**
     * The MD5 of the file's bytes as 32 lower-case hex digits, or null when it cannot be read.
     * buffer is the read buffer to use (callers hashing many files may pass one); null makes one.
     */
    public static String getMd5(String path, byte[] buffer) {
        if (buffer == null) {
            buffer = new byte[8192];
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
