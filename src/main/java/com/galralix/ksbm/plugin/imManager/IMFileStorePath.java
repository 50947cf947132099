/*
 * Builds the app's storage paths under the external storage root and creates the folders it uses
 * for images, files, voice recordings and avatars. All paths are fixed once when the class loads,
 * from the storage root read at that time. initAppRootDir creates every folder in one pass. The
 * voice and image getters create their own folder on demand and return null when storage is not
 * mounted or the folder cannot be made. Two string helpers split a path into its file name and its
 * extension.
 */
package com.galralix.ksbm.plugin.imManager;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class IMFileStorePath {

    public static String EXTERNAL_STORE_PATH = IMFileStorePath.getExternalStorePath();
    // 应用文件跟目下路径
    public static final String APP_ROOT_DIR = getExternalStorePath()
            + "/imKit";

    public static final String LOCAL_PATH = APP_ROOT_DIR + "/config.txt";
    // 记录上传图片路径
    public static final String MESSAGE_IMAGE = getExternalStorePath()
            + "/imKit/qy_images";
    // 记录文件路径
    public static final String MESSAGE_FILE = getExternalStorePath()
            + "/imKit/qy_file";
    // 记录录音播放地址
    public static final String MESSAGE_VOICE = getExternalStorePath()
            + "/imKit/qy_voice";
    // 记录头像地址
    public static final String MESSAGE_AVATAR = getExternalStorePath()
            + "/imKit/avatar";

    public static void initAppRootDir() {

        File appFile = new File(APP_ROOT_DIR);
        File imageFile = new File(MESSAGE_IMAGE);
        File fileFile = new File(MESSAGE_FILE);
        File voiceFile = new File(MESSAGE_VOICE);
        File oldVoiceFile = new File(IMFileStorePath.getExternalStorePath()
                + "/imKit/voice");
        File imFile = new File(MESSAGE_AVATAR);
        // mkdirs also creates missing parent folders, and its result is not checked here, unlike
        // in the getters below.
        if (!appFile.exists()) {
            appFile.mkdirs();
        }
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }
        if (!fileFile.exists()) {
            fileFile.mkdirs();
        }
        if (!voiceFile.exists()) {
            voiceFile.mkdirs();
        }
        if (oldVoiceFile.exists()) {
            // Removes the older voice folder name; File.delete only succeeds on a file or an empty
            // directory, so a non-empty folder stays.
            oldVoiceFile.delete();
        }
        if (!imFile.exists()) {
            imFile.mkdirs();
        }

    }

    private static String getExternalStorePath() {

        String filePath = null;
        // Returns null when storage is not mounted.
        if (isExistExternalStore()) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return filePath;
    }

    /**
     * 判断内存中是否有外部设备
     */
    public static boolean isExistExternalStore() {
        // True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as
        // absent.
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 对保存录音文件夹进行初始化
     */
    public static File getVoicePathName() {
        File path;
        if (!isExistExternalStore()) {
            Log.i("IMFileStorePath", "无外部存储卡");
            path = null;
        } else {
            path = new File(MESSAGE_VOICE);
            // Creates the folder on demand, and a failed mkdirs yields null, so callers get null
            // both here and when storage is absent.
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    Log.i("IMFileStorePath", "路径文件无法创建");
                    path = null;
                }
            }
        }

        return path;
    }

    public static File getImagePathName() {
        if (!isExistExternalStore()) {
            return null;
        } else {
            File path = new File(IMFileStorePath.MESSAGE_IMAGE);
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    Log.i("IMFileStorePath", "Path to file could not be created");
                    return null;
                }
            }
            return path;
        }

    }

    /**
     * 从路径中获取文件名字
     */
    public static String getFileName(String pathandname) {

        // Example: "/sdcard/imKit/a.amr" gives "a.amr", a path with no slash comes back whole, and
        // one ending in a slash gives an empty string.
        int lastIndex = pathandname.lastIndexOf("/");
        if (lastIndex != -1) {
            String filename = pathandname.substring(lastIndex + 1,
                    pathandname.length());
            return filename;
        }
        return pathandname;
    }

    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // The dot must exist and must not be the last character: "photo.jpg" gives ".jpg" with
            // the dot, while "photo." and "photo" give an empty string, as does null or empty
            // input.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot);
            }
        }
        return "";
    }

}
