/*
 * Extracts each entry of a zip file into a directory, creating folders as needed and overwriting
 * files that already exist. Before anything is written, an entry is skipped if its resolved path
 * does not fall under the output directory.
 */
package com.quavovo.hsing.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    public static void unzip(String zipFileName, String outputDirectory) throws IOException {

        if (!outputDirectory.endsWith("/")) {
            outputDirectory += "/";
        }
        byte[] buffer = new byte[4096];
        // The trailing separator keeps a sibling such as out2 from passing the prefix test for
        // out.
        String canonicalOutput = new File(outputDirectory).getCanonicalPath() + File.separator;

        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName)));
        try {
            ZipEntry entry = null;
            while ((entry = in.getNextEntry()) != null) {
                File outFile = new File(outputDirectory + entry.getName());
                // skip entries whose path would end up outside the output directory
                if (!outFile.getCanonicalPath().startsWith(canonicalOutput)) {
                    in.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    // Files inside folders with no directory entry still get their parent created.
                    File dir = outFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(outFile);
                    try {
                        int count;
                        // Copies in 4096-byte chunks until read returns -1 at the end of the
                        // current entry.
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                }
                in.closeEntry();
            }
        } finally {
            // The archive stream is closed even if an entry fails, and the IOException still
            // reaches the caller.
            in.close();
        }
    }
}
