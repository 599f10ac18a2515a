package com.pelvarel.videoconverter.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Version names in the form other systems take them. */
public class VersionUtil {

    /** The version name as a URL query value, e.g. "7.0.0 beta" gives "7.0.0+beta". */
    public static String formatVersionName(String versionName) {
        try {
            return URLEncoder.encode(versionName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
