/*
 * Static helpers for a debug-configuration tool: file copy and recursive delete, filesystem size,
 * default shared preferences, package version lookup, and paired system-property settings. Each
 * setting lives under a persist.sys.fih key and a persist.vendor.fih key. Setters write the sys
 * key first and then the vendor key; getters read the vendor key first and fall back to the sys
 * key with a default. isQxdmEnabled can itself write, because it clears a stale mdlog flag through
 * setMdLog. The instance side keeps a statically cached upload agent and a block of config ids
 * numbered by group.
 */
package com.ralneza.DbgCfgTool;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.fihtdc.UploadAgentService.IUploadAgent;
import com.fihtdc.UploadAgentService.UploadAgent;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    private static final String TAG = "Utils";

    public static final int ERR_DLOAD = 0;
    public static final int ERR_RESET = 1;
    public static final int ERR_NO_ACTION = 2;

    protected Process mExec = null;

    /**
     * Returns false when the copy failed; the failure is logged.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        // Set to true only after the whole source has been written, so an exception anywhere
        // earlier leaves false.
        boolean copied = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            File fromFile = new File(srcPath);
            File toFile = new File(dstPath);
            // Missing parent directories of the destination are created before the streams open.
            if (toFile.getParentFile().exists() == false) {
                toFile.getParentFile().mkdirs();
            }
            is = new FileInputStream(fromFile);
            // An existing destination file is truncated and overwritten.
            os = new FileOutputStream(toFile);

            byte[] buf = new byte[1024];
            int bytesRead = 0;

            // Copies in 1024-byte chunks until read() returns -1 at end of stream; a 2500-byte
            // file takes writes of 1024, 1024 and 452 bytes.
            while ((bytesRead = is.read(buf)) > 0) {
                os.write(buf, 0, bytesRead);
            }

            Log.d(TAG, "copy files from " + srcPath + " to " + dstPath);
            copied = true;

        } catch (FileNotFoundException fnf) {
            Log.d(TAG, "FileNotFoundException occurred when copy " + srcPath + " to " + dstPath
                    + ", " + fnf.getMessage());
        } catch (IOException io) {
            Log.d(TAG, "copyFile(): ERROR. ", io);
        } finally {
            // Each stream is closed on its own and close errors are swallowed, so the result
            // depends only on the copy loop.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException io) {
                }
            }
        }
        return copied;
    }

    /**
     * Returns how many regular files were copied, subdirectories included; a file whose copy
     * failed is not counted. A missing, unreadable or empty source gives 0.
     */
    public static int copyFolder(String srcFolder, String dstFolder) {
        int fileNo = 0;

        File fromFolder = new File(srcFolder);
        File toFolder = new File(dstFolder);

        File[] files;
        if (fromFolder.exists()) {
            files = fromFolder.listFiles();
            if (files == null) {
                Log.w(TAG, "Can't access folder:" + srcFolder + "...");
                return fileNo;
            }

        } else {
            Log.e(TAG, "srcFolder:" + srcFolder + " seems not exist!");
            return fileNo;
        }

        if (files.length == 0) {
            Log.w(TAG, "No any file in " + srcFolder + "...");
            return fileNo;
        }

        // Each entry maps to the same name under dstFolder; regular files are copied, and any
        // other entry recurses and adds the count for its subtree.
        for (File file : files) {

            File lastFile = new File(dstFolder, file.getName());

            if (file.isFile()) {
                // The destination folder is created only when a regular file is about to go into
                // it. A source subtree with no files at any depth therefore leaves no folder
                // behind.
                if (!toFolder.exists()) {
                    toFolder.mkdirs();
                }

                if (copyFile(file.getPath(), lastFile.getPath()))
                    fileNo++;

            } else {
                fileNo = fileNo + copyFolder(file.getPath(), lastFile.getPath());
            }
        }

        return fileNo;
    }

    /**
     * Deletes depth-first and returns how many non-directory entries it called delete() on,
     * including those in subfolders. Children go first because File.delete() cannot remove a
     * non-empty directory. If srcFolder is a plain file, listFiles() is null, the file itself is
     * deleted and 0 is returned; a missing path also gives 0.
     */
    public static int deleteFolder(String srcFolder) {

        int fileNo = 0;
        File fromFolder = new File(srcFolder);

        if (fromFolder.exists()) {
            File[] files = fromFolder.listFiles();
            // listFiles() is null for an unreadable directory or a non-directory path; there is
            // nothing under it to delete then.
            int nFileNum = (files == null) ? 0 : files.length;
            for (int i = 0; i < nFileNum; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    fileNo = fileNo + deleteFolder(file.getPath());
                } else {
                    try {
                        file.delete();
                        fileNo++;
                    } catch (Exception e) {
                        Log.e(TAG, "deleteFolder " + srcFolder + " failed", e);
                    }
                }
            }
            try {
                fromFolder.delete();
            } catch (Exception e) {
                Log.e(TAG, "deleteFolder " + srcFolder + " failed", e);
            }
        }

        Log.v(TAG, "deleteFolder: " + srcFolder + ", file:" + fileNo);

        return fileNo;
    }

    /**
     * Returns the total or the available size of the filesystem holding path, in whole MiB
     * truncated by integer division. For example, 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 / 1,048,576 = 3906 (3906.25 truncated). The product is computed as a long.
     */
    public static long getMemorySpace(String path, boolean isTotal) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long totalBlocks = stat.getBlockCount();

        return isTotal ? (totalBlocks * blockSize / (1024 * 1024)) : (availableBlocks * blockSize / (1024 * 1024));
    }

    /**
     * Reads from the app's default SharedPreferences. A missing key gives "", and so does any
     * exception, such as the ClassCastException getString throws when the key holds a non-string
     * value.
     */
    public static String getPreference(Context context, String key) {
        String value = "";
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            value = preferences.getString(key, "");

        } catch (Exception e) {
            Log.e(TAG, "can't get perference...");
            e.printStackTrace();
            return "";
        }

        return value;
    }

    /**
     * Reads the vendor key first. If that read throws or returns an empty value, the sys key is
     * used, with a default of "3". The qxdm, mdlog and ramdump getters below follow this same
     * vendor-then-sys order.
     */
    public static String getQxdmMaxDir() {
        String qxdmMaxDir = null;
        try {
            qxdmMaxDir = SystemProperties.get("persist.vendor.fih.qxdm_MaxDirNo", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(qxdmMaxDir)) {
            return qxdmMaxDir;
        } else {
            return SystemProperties.get("persist.sys.fih.qxdm_MaxDirNo", "3");
        }
    }

    /**
     * Same fallback order; the sys default is "100".
     */
    public static String getQxdmFileSizeM() {
        String qxdmFileSizeM = null;
        try {
            qxdmFileSizeM = SystemProperties.get("persist.vendor.fih.qxdm_FileSizeM", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(qxdmFileSizeM)) {
            return qxdmFileSizeM;
        } else {
            return SystemProperties.get("persist.sys.fih.qxdm_FileSizeM", "100");
        }
    }

    /**
     * Same fallback order; the sys default is "10".
     */
    public static String getQxdmLogCnt() {
        String qxdmLogCnt = null;
        try {
            qxdmLogCnt = SystemProperties.get("persist.vendor.fih.qxdm_logcnt", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(qxdmLogCnt)) {
            return qxdmLogCnt;
        } else {
            return SystemProperties.get("persist.sys.fih.qxdm_logcnt", "10");
        }
    }

    /**
     * The sys key is written outside the try and the vendor key inside it. A failure on the vendor
     * key is therefore printed, and the sys key keeps the new value. The other setters keep this
     * order.
     */
    public static void setQxdmMaxDir(String dirNo) {
        SystemProperties.set("persist.sys.fih.qxdm_MaxDirNo", dirNo);
        try {
            SystemProperties.set("persist.vendor.fih.qxdm_MaxDirNo", dirNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setQxdmFileSizeM(String FileSizeM) {
        SystemProperties.set("persist.sys.fih.qxdm_FileSizeM", FileSizeM);
        try {
            SystemProperties.set("persist.vendor.fih.qxdm_FileSizeM", FileSizeM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setQxdmLogCnt(String logCnt) {
        SystemProperties.set("persist.sys.fih.qxdm_logcnt", logCnt);
        try {
            SystemProperties.set("persist.vendor.fih.qxdm_logcnt", logCnt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so one agent is shared by all instances. It stays null, and is fetched again on the
     * next call, if getUploadAgent throws or returns null.
     */
    private static IUploadAgent iUploadAgent = null;

    /**
     * Returns "" when obtaining the agent or calling it throws, including a null agent failing on
     * the call.
     */
    public String getDutInfo(Context mContext) {

        try {
            if (iUploadAgent == null)
                iUploadAgent = UploadAgent.getUploadAgent(mContext);
            return iUploadAgent.getDUTInfoString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void convertStringToFile(String strFileContent, File file) {
        BufferedWriter bw = null;
        try {
            // Overwrites the file using the default charset; write errors are logged.
            FileWriter fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            bw.append(strFileContent);
        } catch (Exception e) {
            Log.e(TAG, "can't write " + file, e);
        } finally {
            // Flushing before close pushes buffered text into the file; errors at this stage are
            // ignored.
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception e) {

                }

            }

        }
    }

    /**
     * Returns the installed package's versionCode, or -1 when the package is not found.
     */
    public static int getVersion(Context context, String pkg) {
        int versionCode = -1;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);

            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }

        } catch (NameNotFoundException e) {
            Log.i(TAG, "getVersion(): Name not found" + pkg);
        }

        return versionCode;
    }

    /**
     * commit() writes synchronously, so the value is stored before this returns; exceptions are
     * printed.
     */
    public static void setPreference(Context context, String key, String value) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putString(key, value).commit();

        } catch (Exception e) {
            Log.e(TAG, "can't get perference...");
            e.printStackTrace();
        }

    }

    // following functions are related to qxdm.
    public static boolean isQxdmEnabled(Context ctx) {
        return isMdLogRunning(ctx);
    }

    private static boolean isMdLogRunning(Context ctx) {
        // get status of qxdm; a stale flag without a running mdlog pid file is reset
        String val = null;
        try {
            val = SystemProperties.get("persist.vendor.fih.mdlog", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A vendor value other than "0" counts as running only while the diag_mdlog_pid file
        // exists. Otherwise setMdLog(ctx, 0) writes 0 to both keys and "false" to the qxdmlog
        // setting. For example, vendor "1" with no pid file returns false and leaves the flag off.
        if (!TextUtils.isEmpty(val)) {
            boolean status = !val.equals("0");
            if (status && !new File("/data/vendor/diag_logs/diag_mdlog_pid").exists()) {
                Utils.setMdLog(ctx, 0);
                status = false;
            }
            return status;
        } else {
            // Without a vendor value the sys key decides, with no pid-file check. A missing sys
            // key reads as "0", meaning off.
            val = SystemProperties.get("persist.sys.fih.mdlog", "0");
            boolean status = false;
            if (val != null && !val.equals("0")) {
                status = true;
            }
            return status;
        }
    }

    /**
     * mode is stored as its decimal string in both keys. The qxdmlog system setting gets "true"
     * only for mode 1, so any other mode stores "false". Writing Settings.System needs
     * WRITE_SETTINGS, and a SecurityException there is caught after both keys are written.
     */
    private static void setMdLog(Context ctx, int mode) {
        SystemProperties.set("persist.sys.fih.mdlog", String.valueOf(mode));
        try {
            SystemProperties.set("persist.vendor.fih.mdlog", String.valueOf(mode));
            ContentResolver cr = ctx.getContentResolver();
            Settings.System.putString(cr, "qxdmlog", (mode == 1) ? "true" : "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true maps to mode 1 and false to 0, which isQxdmEnabled later reads back as running or not.
     */
    public static void updateQxdmEnabledVal(Context ctx, boolean en) {
        // set qxdm enable/disable
        int mode = en ? 1 : 0;
        setMdLog(ctx, mode);
    }

    public static void setRamdumpHost(int val) {
        SystemProperties.set("persist.sys.fih.ramdump_host", String.valueOf(val));
        try {
            SystemProperties.set("persist.vendor.fih.ramdump_host", String.valueOf(val));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A vendor value that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException, which is not caught here. Without a vendor value, the sys key is read
     * as an int with default 0.
     */
    public static int getRamdumpHost() {
        String val = null;
        try {
            val = SystemProperties.get("persist.vendor.fih.ramdump_host", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(val)) {
            return Integer.parseInt(val);
        } else {
            return SystemProperties.getInt("persist.sys.fih.ramdump_host", 0);
        }
    }

    /**
     * Same sys-then-vendor write order as setRamdumpHost, on the ssr keys.
     */
    public static void setRamdumpSsr(int val) {
        SystemProperties.set("persist.sys.fih.ramdump_ssr", String.valueOf(val));
        try {
            SystemProperties.set("persist.vendor.fih.ramdump_ssr", String.valueOf(val));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as getRamdumpHost, on the ssr keys.
     */
    public static int getRamdumpSsr() {
        String val = null;
        try {
            val = SystemProperties.get("persist.vendor.fih.ramdump_ssr", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(val)) {
            return Integer.parseInt(val);
        } else {
            return SystemProperties.getInt("persist.sys.fih.ramdump_ssr", 0);
        }
    }

    /**
     * Strips every character other than digits, ASCII letters, space, underscore, dot, hyphen and
     * slash, so "log:1?.txt" becomes "log1.txt". Slashes are kept, so directory parts of a path
     * pass through; null stays null.
     */
    public static String validateFilename(String filename) {
        if (filename != null) {
            return filename.replaceAll("[^0-9a-zA-Z _\\.\\-./]", "");
        } else {
            return null;
        }
    }

    /**
     * Reads the whole file with the platform default charset and splits it on LF or CRLF. Returns
     * null when the path is not an existing regular file or the read throws. split drops trailing
     * empty lines, so "a\r\nb\n\n" gives {"a","b"}, while an empty file gives one empty string.
     */
    protected static String[] readLinesFromFile(File file) {
        if ((file.exists() && file.isFile()) == false) {
            return null;
        }

        String[] lines = null;
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));

            byte[] buf = new byte[1024];
            int bytesRead = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((bytesRead = is.read(buf)) > 0) {
                baos.write(buf, 0, bytesRead);
            }

            String text = new String(baos.toByteArray());
            lines = text.split("(\n|\r\n)");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return lines;
    }

    /**
     * Config ids are group * GROUP_SIZE + index, giving each group 32 slots. UART ids run 0 to 8,
     * misc ids start at 64 and modem ids at 96, so DEBUG_RAM_DUMP_TO_SD_CFG is 3 * 32 + 4 = 100.
     * These are instance fields, so reading them needs a Utils object.
     */
    public final int GROUP_SIZE = 32;
    public final int DEBUG_UART_GROUP = 0;
    public final int DEBUG_MISC_GROUP = 2;
    public final int DEBUG_MODEM_GROUP = 3;

    public final int DEBUG_UARTMSG_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 0;
    public final int DEBUG_PRINTF_UARTMSG_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 1;
    public final int DEBUG_ANDROID_UARTMSG_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 2;
    public final int DEBUG_CPU_USAGE_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 3;
    public final int DEBUG_RPCMSG_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 4;
    public final int DEBUG_ANDROID_UARTMSG_MAIN_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 5;
    public final int DEBUG_ANDROID_UARTMSG_SYSTEM_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 6;
    public final int DEBUG_ANDROID_UARTMSG_RADIO_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 7;
    public final int DEBUG_ANDROID_UARTMSG_EVENTS_CFG = DEBUG_UART_GROUP * GROUP_SIZE + 8;

    public final int DEBUG_DISABLE_POWER_OFF_CHARGING_CFG = DEBUG_MISC_GROUP * GROUP_SIZE + 0;
    public final int DEBUG_AGING_TEST_CFG = DEBUG_MISC_GROUP * GROUP_SIZE + 1;
    public final int DEBUG_FORCE_TRIGGER_RAMDUMP_CFG = DEBUG_MISC_GROUP * GROUP_SIZE + 2;

    public final int DEBUG_MODEM_LOGGER_CFG = DEBUG_MODEM_GROUP * GROUP_SIZE + 0;
    public final int DEBUG_USB_QXDM_MODE_CFG = DEBUG_MODEM_GROUP * GROUP_SIZE + 1;
    public final int DEBUG_AUTO_START_EML_CFG = DEBUG_MODEM_GROUP * GROUP_SIZE + 2;
    public final int DEBUG_WP_DBGBUF_CFG = DEBUG_MODEM_GROUP * GROUP_SIZE + 3;
    public final int DEBUG_RAM_DUMP_TO_SD_CFG = DEBUG_MODEM_GROUP * GROUP_SIZE + 4;

}
