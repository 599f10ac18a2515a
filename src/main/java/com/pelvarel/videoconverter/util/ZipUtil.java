/*
 * Unpacks a zip archive into a directory, reading entries in stream order through one shared
 * buffer. Directory entries are made as they come, and each file entry is written in full before
 * the next entry is read.
 */
package com.pelvarel.videoconverter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks zip archives. */
public class ZipUtil {

    /** Unpacks zipPath into destDir; existing files are replaced only when overwrite is set. */
    public static void unzip(String zipPath, String destDir, boolean overwrite) throws IOException {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved against destDir as written, so nested names land in
                // matching subdirectories.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A skipped entry's bytes are passed over by the next getNextEntry call.
                if (target.exists() && !overwrite) {
                    continue;
                }
                // Parents are made here because an archive may list a file before, or without, its
                // directory entry.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one file.
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
