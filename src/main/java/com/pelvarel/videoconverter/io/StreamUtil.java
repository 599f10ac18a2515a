package com.pelvarel.videoconverter.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reading streams whole. */
public class StreamUtil {

    /**
     * The rest of the stream as UTF-8 text. It reads until read() reports the end, so it also
     * takes the block data of an ObjectInputStream.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
