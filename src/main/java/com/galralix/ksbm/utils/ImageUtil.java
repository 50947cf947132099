/*
 * Decodes a bitmap from a file path, and writes a bitmap as PNG into a folder, creating the folder
 * if needed.
 */
package com.galralix.ksbm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @desc 图片的本地读写
 */
public class ImageUtil {

    /**
     * @return 文件不存在或不是图片时为 null
     */
    public static Bitmap getImageBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static boolean savaImageToLocal(Bitmap bitmap, String dir, String name) {
        File folder = new File(dir);
        // The mkdirs result is ignored; if the folder cannot be made, opening the stream throws
        // and the method returns false.
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            // PNG is lossless, so the quality value 100 does not change the output. The result is
            // compress's own success flag, and an existing file with that name is overwritten.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
