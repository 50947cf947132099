/*
 * Recursively copies the assets "www" tree into a "www" folder under the given destination. copy
 * treats an asset path that has children as a directory: it creates the directory and descends
 * into each child. Any other path is treated as a file, and its bytes are streamed out.
 */
package com.galralix.ksbm.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @desc 把 assets 下的 www 目录复制到目标目录下的 www
 */
public class AssetCopyer {
    private static final String ASSET_FOLDER = "www";
    private final AssetManager assets;

    public AssetCopyer(Context context) {
        assets = context.getAssets();
    }

    public void copy2DestFolder(File destFolder) throws IOException {
        copy(ASSET_FOLDER, new File(destFolder, ASSET_FOLDER));
    }

    private void copy(String assetPath, File dest) throws IOException {
        String[] children = assets.list(assetPath);
        // An empty asset directory also lists no children, so it takes the file branch below.
        if (children != null && children.length > 0) {
            // An existing directory is reused; if mkdirs fails in any other case, the whole copy
            // stops with an IOException. Existing files are overwritten by FileOutputStream.
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("cannot create " + dest);
            }
            for (String child : children) {
                copy(assetPath + "/" + child, new File(dest, child));
            }
            return;
        }
        try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream; the loop also stops on 0, which a blocking
            // stream returns only for an empty buffer.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
    }
}
