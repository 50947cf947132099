/*
 * Extracts every entry of one zip file into a destination folder. It walks the stream entry by
 * entry, creates folders for directory entries and parent folders for file entries, then copies
 * each file's bytes.
 */
package com.galralix.ksbm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @desc 把 zip 包的全部条目解压到目标目录下
 */
public class DecompressZip {
    private final String zipPath;
    private final String destDir;

    public DecompressZip(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
    }

    /**
     * @return 出错时为 false
     */
    public boolean unzip() {
        // Stays false for a readable archive with no entries, so unzip returns false both on an
        // error and on an empty zip.
        boolean any = false;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buf = new byte[8192];
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
                any = true;
                // Entry names are joined to destDir as given; for example, "a/b.txt" lands at
                // destDir/a/b.txt.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // zin.read returns only the current entry's data and reports the end at its
                    // boundary, so the same buffer serves each entry in turn.
                    for (int n; (n = zin.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return any;
    }
}
