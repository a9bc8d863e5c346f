/*
 * Gathers storage and device paths: environment variables, a device property and Android
 * Environment directories are read once into static fields when the class loads, and the getters
 * return these values or fixed paths. getInternalStorageMedia0 picks the media path from the
 * device property and a second property, and printStoragePath logs every value for debugging.
 */
package com.ralneza.DbgCfgTool;

import android.os.Environment;
import android.util.Log;

import java.util.Map;

public class GetStoragePath {
    /**
     * Snapshot of the process environment taken at class load. getInternalStorage and
     * getExternalStorage look names up here, and get returns null for a name that is not set.
     */
    public static Map<String, String> env = System.getenv();
    public static String sysGetenv_inStorage = env.get("EXTERNAL_STORAGE");
    public static String sysGetenv_exStorage = env.get("SECONDARY_STORAGE");
    public static String hostName = SystemProperties.get("ro.product.device");
    public static String env_getExternalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
    public static String env_getDataDirectory = Environment.getDataDirectory().getPath();
    public static String env_getDownloadCacheDirectory = Environment.getDownloadCacheDirectory().getPath();
    public static String env_getRootDirectory = Environment.getRootDirectory().getPath();

    private static String EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    private static String SECONDARY_STORAGE = "SECONDARY_STORAGE";
    private static String HOSTNAME = "HOSTNAME";

    private static String TAG = "DbgCfgTool_getStorage";

    public static String getInternalStorage() {
        return env.get(EXTERNAL_STORAGE);
    }

    public static String getExternalStorage() {
        return env.get(SECONDARY_STORAGE);
    }

    /**
     * Returns /hdd/media/0 only when hostName is exactly "WHD" and the fuse_sdcard property reads
     * as true. Boolean.valueOf accepts only "true" in any letter case, so a value such as "1"
     * falls back to /data/media/0 and logs the HDD error. A null hostName logs its own error, and
     * any other host returns /data/media/0 without logging.
     */
    public static String getInternalStorageMedia0() {
        if (hostName != null) {
            if (hostName.equals("WHD")) {
                if (Boolean.valueOf(SystemProperties.get("ro.bps.fuse_sdcard"))) {
                    return "/hdd/media/0";
                }
                Log.e(TAG, "HDD is broken!");
                return "/data/media/0";
            }
            return "/data/media/0";
        }
        Log.e(TAG, "Get host name fail!");
        return "/data/media/0";
    }

    public static String getQxdmFolderPath() {
        return "/data/vendor/diag_logs/";
    }

    public static void printStoragePath() {
        Log.i(TAG, "EXTERNAL_STORAGE = " + GetStoragePath.getInternalStorage());
        Log.i(TAG, "SECONDARY_STORAGE = " + GetStoragePath.getExternalStorage());
        Log.i(TAG, "HOSTNAME = " + hostName);
        Log.i(TAG, "getExternalStorageDirectory() = " + env_getExternalStorageDirectory);
        Log.i(TAG, "getDataDirectory() = " + env_getDataDirectory);
        Log.i(TAG, "getDownloadCacheDirectory() = " + env_getDownloadCacheDirectory);
        Log.i(TAG, "getRootDirectory() = " + env_getRootDirectory);
        Log.i(TAG, "getInternalStorageMedia0() = " + GetStoragePath.getInternalStorageMedia0());
    }
}
