/*
 * Deletes files and folder trees depth-first, names the external download folder for install
 * packages, and takes an image's file name from its URL.
 */
package com.galralix.ksbm.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * @desc 文件操作
 */
public class FileUtil {
    /** 安装包下载目录：外部存储，安装程序可以读到 */
    public static final String DOWN_FILE_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "download" + File.separator;

    /**
     * 删除文件或整个目录
     */
    public static void removeFile(File file) {
        // listFiles is null for a plain file or an unreadable folder, so recursion stops there and
        // only delete runs. Children go first because delete cannot remove a folder that still has
        // contents.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child);
            }
        }
        // The delete result is ignored, so a failure leaves that entry and its parent folders in
        // place with no signal.
        file.delete();
    }

    public static void deleteFile(String path) {
        removeFile(new File(path));
    }

    /**
     * 图片地址的最后一段作为文件名
     */
    public static String getImgName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
