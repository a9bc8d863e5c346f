/*
 * Carries out broadcast commands for a device debug-logging tool. Each onReceive call first stores
 * the context and window manager in fields, then picks a branch by the action string: stop or
 * restart logging, dump a process heap, record modem crash and restart events in the DropBox
 * service, toggle ramdump settings, open the TestOptions activity, report or replace logging
 * configuration, or clear the log folder. Config and diag.cfg filter files are placed through
 * copyFile, which copyQxdmConfig and the ENABLE_LOG, DISABLE_LOG and UPDATE_LOG_CONFIG branches
 * call, and setConfigValue writes the boot-run flag file. The static hint view is shared by
 * showHint and removeHint, so a hint drawn by one call can be removed later from a background
 * thread.
 */
package com.ralneza.DbgCfgTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.DropBoxManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DbgCfgToolReceiver extends BroadcastReceiver{

    private final String TAG = "DbgCfgToolReceiver";
    public static final int notificationId = 0;
    /**
     * Set at the start of every onReceive before any branch runs; showHint and removeHint log and
     * return when either this or wm is still null.
     */
    private Context mContext;
    private WindowManager wm;
    /**
     * Static, so the overlay view outlives the receiver instance that added it and the delayed
     * removal thread can still find and remove it.
     */
    private static TextView hint = null;
    private final long INFO_UPDATE_INTERVAL = 8*1000;
    /**
     * Every config copy in the receiver writes to this path, and checkDefaultConfigFolderExistence
     * creates its parent folder so that copyFile can open it as a target.
     */
    private final String LOG_CONFIG_PATH = logger_config.log_config;

    /**
     * Creates the parent folder of LOG_CONFIG_PATH with mkdirs, which also creates any missing
     * ancestors. The mkdirs result is not checked: success and failure log the same message.
     */
    private void checkDefaultConfigFolderExistence() {
        File config_folder = null;
        File file = new File(LOG_CONFIG_PATH);
        if (file != null) {
            config_folder = file.getParentFile();
        }

        if (config_folder != null) {
            if (!config_folder.exists()) {
                config_folder.mkdirs();
                Log.i(TAG, config_folder.getPath() + " not exist, make a one!");
            } else {
                Log.i(TAG, config_folder.getPath() + " already exist!");
            }
        } else {
            Log.e(TAG, "Can't get " + config_folder.getPath() + " handle!");
        }
    }

    /**
     * Deletes files under path recursively, but any file named diag.cfg is kept at every depth.
     * deleteRootPath is passed down unchanged, so with true each subfolder is deleted after it is
     * emptied. File.delete does not remove a non-empty folder, though. Example: with
     * /data/logs/a/x.txt and /data/logs/a/diag.cfg, x.txt is deleted, while folder a and
     * /data/logs stay because diag.cfg is still inside.
     */
    private void clearFiles(String path, boolean deleteRootPath) {
        boolean bResult;
        File f = new File(path);
        if (f != null && f.exists()) {
            File dbgDataFolderList[] = f.listFiles();
            for (File child : dbgDataFolderList) {
                if (child.isDirectory()) {
                    Log.e(TAG, "delete fplder name:" + child.getName());
                    clearFiles(child.getPath(), deleteRootPath);
                } else {
                    // diag.cfg filter files are preserved so that a log clear does not drop the
                    // active filter configuration.
                    if (!child.getName().equals("diag.cfg")) {
                        bResult = child.delete();
                        Log.e(TAG, "Delete file:" + child.getName()
                                + "result:" + bResult);
                    }
                }
            }
            if (deleteRootPath) {
                f.delete();
            }
        }

    }

    /**
     * Returns false when the copy failed: the source or target could not be opened, or an I/O
     * error stopped it.
     */
    private boolean copyFile(String oldPath, String newPath) {
        // Copies byte for byte. FileOutputStream is opened without append, so an existing target
        // is truncated and overwritten. The target's parent folder must already exist, or the open
        // fails and false is returned. Try-with-resources closes both streams on success and on
        // every exception path.
        File oldfile = new File(oldPath);
        File newfile = new File(newPath);
        try (InputStream inStream = new FileInputStream(oldfile);
                OutputStream outStream = new FileOutputStream(newfile)) {
            int byteread = 0;

            byte[] buffer = new byte[1024];

            // read returns -1 at end of stream, which ends the loop. Example: a 2500-byte file is
            // written as chunks of 1024, 1024 and 452 bytes.
            while ((byteread = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, byteread);
            }
            // Success is logged only after every chunk has been written, just before returning
            // true.
            Log.e(TAG, "copy files from " + oldPath + " to " + newPath);
            return true;
        } catch (FileNotFoundException fe) {
            Log.d(TAG, "FileNotFoundException occurred when copy " + oldPath
                    + " to " + newPath);
        } catch (IOException e) {
            Log.e(TAG, "IOException occurred when copy " + oldPath + " to " + newPath, e);
        }
        return false;
    }

    /**
     * Places the filter at diag.cfg, mdm/diag.cfg and qsc/diag.cfg under the qxdm folder, and also
     * in the app cache folder when copyToCache is set. Nothing is done if the source is missing.
     * With overwriteExistFile false, only targets that do not yet exist are written; every caller
     * here passes true.
     */
    private void copyQxdmConfig(String qxdmFilterPath, boolean copyToCache,
            boolean overwriteExistFile) {
        File qxdmConfigSource = new File(qxdmFilterPath);
        // The cache path is computed from mContext, so this method relies on onReceive having set
        // that field first.
        String qxdmCacheFolderPath = getCachePath(mContext);
        if (qxdmConfigSource != null && qxdmConfigSource.exists()) {
            File qxdmFolder = new File(GetStoragePath.getQxdmFolderPath());
            // A newly made folder is opened to all users (ownerOnly false), so other processes can
            // read and write the filter files in it.
            if (!qxdmFolder.exists()) {
                qxdmFolder.mkdirs();
                qxdmFolder.setReadable(true, false);
                qxdmFolder.setWritable(true, false);
                qxdmFolder.setExecutable(true, false);
            }
            // The folder path and file name are joined without a separator, so this path is
            // correct only if getQxdmFolderPath ends in a separator.
            File qxdmTargetConfig = new File(
                    GetStoragePath.getQxdmFolderPath() + "diag.cfg");
            if (!overwriteExistFile) {
                if (!qxdmTargetConfig.exists()) {
                    copyFile(qxdmFilterPath, qxdmTargetConfig.getPath());
                }
            } else {
                copyFile(qxdmFilterPath, qxdmTargetConfig.getPath());
            }

            // The cache copy ignores overwriteExistFile and always replaces any diag.cfg already
            // in the cache folder.
            if (copyToCache) {
                File qxdmCacheFolder = new File(qxdmCacheFolderPath);
                if (qxdmCacheFolder != null && qxdmCacheFolder.exists()) {
                    copyFile(qxdmFilterPath, qxdmCacheFolderPath + "diag.cfg");
                } else {
                    qxdmCacheFolder.mkdirs();
                    copyFile(qxdmFilterPath, qxdmCacheFolderPath + "diag.cfg");
                }
            }
            // Permissions are applied whether or not the copy succeeded, and ownerOnly false
            // grants read, write and execute to all users.
            qxdmTargetConfig.setReadable(true, false);
            qxdmTargetConfig.setWritable(true, false);
            qxdmTargetConfig.setExecutable(true, false);

            // Also place the filter in the mdm folder
            File mdmFolder = new File(GetStoragePath.getQxdmFolderPath()
                    + "mdm/");
            // The mdm subfolder repeats the root-folder steps: make it, open its permissions, then
            // copy diag.cfg under the same overwrite rule.
            if (!mdmFolder.exists()) {
                mdmFolder.mkdirs();
                mdmFolder.setReadable(true, false);
                mdmFolder.setWritable(true, false);
                mdmFolder.setExecutable(true, false);
            }
            File mdmFilterPath = new File(GetStoragePath.getQxdmFolderPath()
                    + "mdm/diag.cfg");
            if (!overwriteExistFile) {
                if (!mdmFilterPath.exists()) {
                    copyFile(qxdmFilterPath, mdmFilterPath.getPath());
                }
            } else {
                copyFile(qxdmFilterPath, mdmFilterPath.getPath());
            }
            mdmFilterPath.setReadable(true, false);
            mdmFilterPath.setWritable(true, false);
            mdmFilterPath.setExecutable(true, false);

            // Also place the filter in the qsc folder
            File qscFolder = new File(GetStoragePath.getQxdmFolderPath()
                    + "qsc/");
            // The qsc subfolder is handled the same way as mdm, so all three filter copies come
            // from the same source file.
            if (!qscFolder.exists()) {
                qscFolder.mkdirs();
                qscFolder.setReadable(true, false);
                qscFolder.setWritable(true, false);
                qscFolder.setExecutable(true, false);
            }
            File qscFilterPath = new File(GetStoragePath.getQxdmFolderPath()
                    + "qsc/diag.cfg");
            if (!overwriteExistFile) {
                if (!qscFilterPath.exists()) {
                    copyFile(qxdmFilterPath, qscFilterPath.getPath());
                }
            } else {
                copyFile(qxdmFilterPath, qscFilterPath.getPath());
            }
            qscFilterPath.setReadable(true, false);
            qscFilterPath.setWritable(true, false);
            qscFilterPath.setExecutable(true, false);
        }
    }

    /**
     * The trailing slash lets callers append "diag.cfg" directly to form the cache filter path.
     */
    private String getCachePath(Context context) {
        return context.getCacheDir().getPath() + "/GetLogApk/";
    }

    private String getSDCardPath() {
        return GetStoragePath.getInternalStorageMedia0();
    }

    /**
     * Returns true when Utils.getVersion reports at least 6001001 for the package it names. The
     * modem branches of onReceive return early on true, which leaves those intents unhandled here.
     */
    private boolean modemApkVersionCheck(Context context)
    {
        int VerNum = Utils.getVersion(context,"com.fihtdc.engineeringmode");
        if(VerNum>=6001001)
            return true;
        else
            return false;

    }
    /**
     * Writes the literal text "true" or "false" into the boot-run file named by
     * QDiagLogging.diagLogBootRunCfg.
     */
    private void setBootRun(String command) {

        setConfigValue(QDiagLogging.diagLogBootRunCfg, command);

    }

    /**
     * createNewFile makes the file if it is missing, and FileWriter then truncates it, so the file
     * holds only command afterwards. IOException is printed and swallowed, so the try blocks
     * around setBootRun calls see only unchecked exceptions.
     */
    private void setConfigValue(String filePath, String command) {
        File file = new File(filePath);
        try {
            file.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(
                    filePath));
            out.write(command);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes command into the run-destination file named by QDiagLogging.diagLogRunDestCfg,
     * replacing its content.
     */
    private void setQxdmRunDest(String command) {

        setConfigValue(QDiagLogging.diagLogRunDestCfg, command);

    }

    /**
     * The DropBox write runs on a new thread so onReceive does not wait on the system service. key
     * becomes the entry tag and message its text.
     */
    private void writeDataToDropbox(final Context tempContext, final String key,
            final String message) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                DropBoxManager mgr = (DropBoxManager) tempContext
                        .getSystemService(Context.DROPBOX_SERVICE);
                mgr.addText(key, message);
            }
        });
        t.start();
    }

    /**
     * Every branch compares the action with equals on the left-hand action, so an intent without
     * an action throws before any branch runs.
     */
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "DbgCfgTool Receiver " + action + ", "
                + intent.getExtras());
        // Both fields are replaced on every broadcast, so the overlay helpers always use the
        // window manager from the most recent call.
        mContext = context;
        wm = (WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // On shutdown, logging stops unless debug.config.stopLogWhileShutdown is set to something
        // other than "1", because a missing property defaults to "1". The tcpdump preference is
        // then turned off, and qxdm logging is disabled if it is on.
        if (action.equals("ralneza.intent.action.DbgCfgTool.POWEROFF")) {

            String enable = SystemProperties.get("debug.config.stopLogWhileShutdown", "1");
            if("1".equals(enable)){
                Log.e(TAG, "ME is about to shut down, kill all logcat processes by DbgCfgTool to aoviding accessing ./data/ partition...");
                logger_config.stopLogging(mContext);
            }else{
                Log.e(TAG, "debug.config.stopLogWhileShutdown is " + enable + ", do not stop logging");
            }

            //Stop tcpdump
            Utils.setPreference(context, "tcpdump_enabled", "false");

            //Stop QXDM log
            if(Utils.isQxdmEnabled(mContext))
            {
                // The update runs only when qxdm logging is enabled, so a device with it already
                // off gets no extra update.
                Utils.updateQxdmEnabledVal(mContext, false);
            }

        }else if (action.equals("fih.dbgcfgtool.DUMP_HEAP")) {
            // pid and process_name are required, and the branch returns without dumping if either
            // is null. userId and file_path are optional, and file_path and process_name pass
            // through Utils.validateFilename first.
            final String pid = intent.getStringExtra("pid");
            final String userId = intent.getStringExtra("userId");
            final String file_path = Utils.validateFilename(intent
                    .getStringExtra("file_path"));
            final String process_name = Utils.validateFilename(intent
                    .getStringExtra("process_name"));
            if (process_name == null || pid == null) {
                Log.e("dumpHeap", "no process_name or pid, illegal heap dump...");
                return;
            }

            // The HHmmss time keeps repeated dumps of one process apart. Example: process "app"
            // dumped at 14:05:09 with no file_path goes to sysGetenv_inStorage +
            // "/app_140509.hprof".
            final Date dt = Calendar.getInstance().getTime();
            DateFormat df_short = new SimpleDateFormat("HHmmss");
            String dateStr_short = df_short.format(dt);
            // The old value of persist.sys.dbg_auto_dumpheap is saved before it is forced to "1"
            // and written back after dumpHeap returns, so the property holds "1" only while the
            // dump runs.
            int oldproperty = SystemProperties.getInt("persist.sys.dbg_auto_dumpheap", 0);
            SystemProperties.set("persist.sys.dbg_auto_dumpheap", "1");
            String heapFilePath;
            if (file_path == null || file_path.isEmpty()) {
                heapFilePath = GetStoragePath.sysGetenv_inStorage + "/"
                        + process_name + "_" + dateStr_short + ".hprof";
            } else {
                heapFilePath = file_path;
            }

            Log.e("dumpHeap", "heap file path:" + heapFilePath);
            String dumpResult = DalvikHeapDump.dumpHeap(pid, userId,heapFilePath);
            Log.e("dumpHeap", "process:" +pid +"(userId:"+ userId + ") " + dumpResult);
            SystemProperties.set("persist.sys.dbg_auto_dumpheap", String.valueOf(oldproperty));
        } else if (action.equals("fih.dbgcfgtool.stop_logging")) {

            Log.e("DbgCfgTool", "get shut down intent, turn off alog....");

            logger_config.stopLogging(mContext);
        } else if (action.equals("MDLOGGER_FIHSSR") == true) {
            String reason = intent.getStringExtra("reason");
            Log.e(TAG, "receive MDLOGGER_FIHSSR intent with reason:" + reason
                    + "...");
            if(modemApkVersionCheck(mContext))
            {
                Log.i(TAG,"modem apk found! Modem apk would handle modem related intents!(This intent would aborted here)");
                return;
            }
            else
            {
                Log.i(TAG,"modem apk not found or is earlier version, DbgCfgTool would handle modem related intents!");
            }

            String logtag = action + "\n";
            if (reason != null) {
                logtag = reason + "\n";
            }

            // write to dropbox
            writeDataToDropbox(context, action, logtag);

        } else if (action.equals("MDLOGGER_CRASHED") == true) {
            // getRamdumpSsr is read once for the log line and again for the hint decision below.
            Log.e(TAG, "receive MDLOGGER_CRASHED intent & ramdump_ssr:"
                    + Utils.getRamdumpSsr() + "...");
            if(modemApkVersionCheck(mContext))
            {
                Log.i(TAG,"modem apk found! Modem apk would handle modem related intents!(This intent would aborted here)");
                return;
            }
            else
            {
                Log.i(TAG,"modem apk not found or is earlier version, DbgCfgTool would handle modem related intents!");
            }
            // The red overlay hint is shown only while ramdump_ssr is above zero.
            if (Utils.getRamdumpSsr() > 0) {
                String hintMsg = "modem crashed.\n";
                hintMsg += "modem is re-starting ..\n";
                hintMsg += "All telephony-functions(MTcall/MOcall/mms/browser/..) are disabled for now.\n";
                hintMsg += "Please wait until it's ready again.\n";
                hintMsg += "Hint in red will disappear once modem is ready.\n";
                Log.i(TAG, "MDLOGGER_CRASHED show hint");
                showHint(hintMsg);

                // A separate thread sleeps 3000 ms and then removes the hint, so the overlay stays
                // up about three seconds without blocking onReceive. An interrupt cuts the wait
                // short, and the hint is still removed.
                Thread disappearHint = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        Log.i(TAG, "MDLOGGER_CRASHED remove hint");
                        removeHint();
                    }
                });
                disappearHint.start();
            }

            String reason = intent.getStringExtra("reason");
            Boolean showLoc = false;

            String logtag;
            // Location is added to the crash entry only when persist.radio.show_cid_enable is
            // true, and it defaults to false.
            showLoc = SystemProperties.getBoolean("persist.radio.show_cid_enable", false);
            Log.e(TAG, "receive MDLOGGER_CRASHED intent with reason:" + reason
                    + "...showLoc?" + showLoc);

            logtag = "modem crash\n";
            if (reason != null) {
                logtag = reason + "\n";
            }

            // The DropBox write sits inside the try, so any exception during the location lookup
            // skips the crash entry altogether.
            try {
                if (showLoc) {
                    String provider = null;
                    String loc = "";
                    FihWtfAccess locationAccess = new FihWtfAccess(mContext);
                    locationAccess.createEnabledLocationProviderList();
                    provider = locationAccess.getRemainingLocationProvider();
                    // A null provider triggers one more call to getRemainingLocationProvider. If
                    // that also returns null, loc stays empty and the entry gets only an extra
                    // newline.
                    if (provider == null) {
                        provider = locationAccess.getRemainingLocationProvider();
                        if (provider != null) {
                            Log.e(TAG, "next provider:" + provider);
                        } else {
                            Log.e(TAG, "next provider is also null!");
                        }
                    }
                    if(provider!=null) {
                        Log.d(TAG, "Provider = " + provider);
                        loc = locationAccess.GetLocation(provider);
                    }
                    // finalize is called directly once the location is read, before the reference
                    // is dropped.
                    locationAccess.finalize();
                    locationAccess = null;
                    logtag = logtag + loc + "\n";
                }
                // write to dropbox
                writeDataToDropbox(context, action, logtag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("MDLOGGER_RESTART")) {
            Log.i(TAG, "receive MDLOGGER_RESTART intent...");
            // Only a restart marker is recorded: the tag and the text are both "MDLOGGER_RESTART".
            if(modemApkVersionCheck(mContext))
            {
                Log.i(TAG,"modem apk found! Modem apk would handle modem related intents!(This intent would aborted here)");
                return;
            }
            else
            {
                Log.i(TAG,"modem apk not found or is earlier version, DbgCfgTool would handle modem related intents!");
            }
            writeDataToDropbox(context, "MDLOGGER_RESTART", "MDLOGGER_RESTART");

        } else if (action.equals("MDLOGGER_FINISH_MEMORY_DUMP") == true) {
            Log.i(TAG, "receive MDLOGGER_FINISH_MEMORY_DUMP intent...");
            if(modemApkVersionCheck(mContext))
            {
                Log.i(TAG,"modem apk found! Modem apk would handle modem related intents!(This intent would aborted here)");
                return;
            }
            else
            {
                Log.i(TAG,"modem apk not found or is earlier version, DbgCfgTool would handle modem related intents!");
            }

            // Newlines are appended only when both extras are present, and only then does the
            // DropBox entry carry path plus timeStamp. If either is missing, a fixed marker text
            // is written.
            String path = intent.getStringExtra("folderName");
            String timeStamp = intent.getStringExtra("timeStamp");
            if (path != null && timeStamp != null) {
                path = path + "\n";
                timeStamp = timeStamp + "\n";
            }
            // The toast is shown only while ramdump_ssr is above zero. The DropBox write below
            // happens either way.
            if (Utils.getRamdumpSsr() > 0) {
                String dispFolder = "\n\nmodem ram dump finish!!\n";
                dispFolder += "path:" + path;
                dispFolder += "timeStamp:" + timeStamp + "\n";
                Toast.makeText(mContext,dispFolder,Toast.LENGTH_LONG).show();
            }

            if (path == null || timeStamp == null) {
                writeDataToDropbox(context, "MDLOGGER_FINISH_MEMORY_DUMP",
                        "MDLOGGER_FINISH_MEMORY_DUMP");
            } else {
                writeDataToDropbox(context, "MDLOGGER_FINISH_MEMORY_DUMP",
                        path + timeStamp);
            }

        } else if (action.equals("fih.dbgcfgtool.ramdump")) {
            Log.i(TAG, "receive fih.dbgcfgtool.ramdump intent...");

            // The boolean extra is mapped to 1 or 0 for Utils.setRamdumpHost, and a missing extra
            // counts as 0. The external-storage file is created only when ramdump is enabled.
            int enable = intent.getBooleanExtra("enable", false) ? 1 : 0;
            Utils.setRamdumpHost(enable);

                if (enable == 1)
                    ModemRamdumpConfig.createFileInExtSd();

        } else if (action.equals("fih.dbgcfgtool.ramdump_ssr")) {
            Log.i(TAG, "receive fih.dbgcfgtool.ramdump_ssr intent...");
            if(modemApkVersionCheck(mContext))
            {
                Log.i(TAG,"modem apk found! Modem apk would handle modem related intents!(This intent would aborted here)");
                return;
            }
            else
            {
                Log.i(TAG,"modem apk not found or is earlier version, DbgCfgTool would handle modem related intents!");
            }

            // Unlike the ramdump branch, this setting is subject to the version check and is
            // skipped when that check passes.
            int enable = intent.getBooleanExtra("enable", false) ? 1 : 0;
            Utils.setRamdumpSsr(enable);
        } else if (action.equals("fih.dbgcfgtool.copytosd")) {
            Log.i(TAG, "receive fih.dbgcfgtool.copytosd intent...");
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context,
            // which has no task of its own.
            Intent startIntent = new Intent(Intent.ACTION_MAIN);
            startIntent.setClass(mContext, TestOptions.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("purpose", "copytosd");
            mContext.startActivity(startIntent);
        } else if (action.equals("fih.dbgcfgtool.copylog")) {
            Log.i(TAG, "receive fih.dbgcfgtool.copylog intent...");
            Intent startIntent = new Intent(Intent.ACTION_MAIN);
            startIntent.setClass(mContext, TestOptions.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("purpose", "copytosd");
            // Uses the same "copytosd" purpose as the branch above. dest and platform are
            // forwarded only when present, and reboot is always forwarded, defaulting to false.
            String logdest = intent.getStringExtra("dest");
            if (logdest != null) {
                startIntent.putExtra("dest", logdest);
            }
            String platformVer = intent.getStringExtra("platform");
            if (platformVer != null) {
                startIntent.putExtra("platform", platformVer);
            }
            startIntent.putExtra("reboot", intent.getBooleanExtra("reboot", false));
            mContext.startActivity(startIntent);

        } else if (action.equals("fih.dbgcfgtool.QUERY_STATUS")) {
            Log.i(TAG, "receive fih.dbgcfgtool.QUERY_STATUS intent...");
            // setPackage limits the reply to this app's own package. log_status is an empty string
            // when qxdm logging is off.
            Intent qLogIntent = new Intent("fih.dbgcfgtool.LOG_STATUS", null);
            qLogIntent.setPackage(mContext.getPackageName());
            String logStatus = "";
            if (Utils.isQxdmEnabled(this.mContext)) {
                logStatus += "qxdm log enable;";
            }
            qLogIntent.putExtra("log_status", logStatus);
            mContext.sendBroadcast(qLogIntent);
            Log.e("QUERY_LOG_STATUS", "log_status:" + logStatus);
        } else if (action.equals("fih.dbgcfgtool.DISABLE_LOG")) {
            Log.e(TAG, "receive fih.dbgcfgtool.DISABLE_LOG intent...");
            // The defaults without extras: restore the release config and replace it, stop qxdm
            // logging, and leave get_log_apk and the boot run untouched.
            boolean replace_config = intent.getBooleanExtra("replace_config", true);
            boolean get_log_apk = intent.getBooleanExtra("get_log_apk", false);
            boolean restore_release_config = intent.getBooleanExtra("restore_release_config", true);
            boolean stop_qxdm_logging = intent.getBooleanExtra(
                    "stop_qxdm_logging", true);
            boolean set_qxdm_boot_run = intent.getBooleanExtra("set_qxdm_boot_run", false);
            boolean qxdm_boot_run_value = intent.getBooleanExtra("qxdm_boot_run_value", false);
            // If the current config exists and replace_config is set, it is overwritten with the
            // release config, preferring the _BBS variant and falling back to the plain one when
            // that file is missing. If there is no current config, persist.sys.dbgconfig is set to
            // "3" instead.
            if (restore_release_config) {
                File original_config = new File(LOG_CONFIG_PATH);
                if (original_config.exists()) {
                    if (replace_config) {
                        File releaseConfig;
                        String releaseETCPath = "/system/etc/DefaultDbgConfig_small_release_BBS.xml";
                        releaseConfig = new File(releaseETCPath);
                        if (releaseConfig != null && !releaseConfig.exists()) {
                            releaseETCPath = "/system/etc/DefaultDbgConfig_small_release.xml";
                        }
                        copyFile(releaseETCPath, LOG_CONFIG_PATH);
                        Log.e(TAG, "Replace original configuration for disable log...");
                    }
                } else {
                    SystemProperties.set("persist.sys.dbgconfig", "3");
                }
            }
            // Logging is stopped in every case, whatever the config flags say.
            logger_config.stopLogging(mContext);
            if (stop_qxdm_logging) {
                if (Utils.isQxdmEnabled(mContext)) {
                    Utils.updateQxdmEnabledVal(mContext,false);
                }
            }
            if(get_log_apk)
            {
                Utils.setPreference(context, "if_getlogapk_logging", "false");
            }

            // Setup QXDM boot run
            if (set_qxdm_boot_run) {
                try {
                    if (qxdm_boot_run_value) {
                        setBootRun("true");
                    } else {
                        setBootRun("false");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "set qxdm log boot_run fail!");
                }
            }
        } else if (action.equals("fih.dbgcfgtool.ENABLE_LOG")) {
            Log.e(TAG, "receive fih.dbgcfgtool.ENABLE_LOG intent...");
            // The defaults without extras: keep the original config when it exists, replace it
            // when a path is given, and leave qxdm log enabling and the boot run unchanged.
            boolean use_original_config = intent.getBooleanExtra(
                    "use_original_config", true);
            boolean replace_config = intent.getBooleanExtra("replace_config",true);
            boolean get_log_apk = intent.getBooleanExtra("get_log_apk", false);
            String config_path = Utils.validateFilename(intent.getStringExtra("config_path"));
            boolean enable_qxdm_log = intent.getBooleanExtra(
                    "enable_qxdm_log", false);
            boolean use_default_qxdm_config = intent.getBooleanExtra(
                    "use_default_qxdm_config", false);
            String qxdm_filter_path = Utils.validateFilename(intent.getStringExtra("qxdm_filter_path"));
            boolean set_qxdm_boot_run = intent.getBooleanExtra("set_qxdm_boot_run", false);
            boolean qxdm_boot_run_value = intent.getBooleanExtra("qxdm_boot_run_value", false);

            // The config folder must exist before any copy to LOG_CONFIG_PATH below, since
            // copyFile does not create parent folders.
            checkDefaultConfigFolderExistence();

            // An empty config_path becomes null. With get_log_apk, the current config path itself
            // becomes the chosen path; if that file is missing, the new_config check below falls
            // back to the default debug config.
            if (config_path == null || config_path.isEmpty()) {
                config_path = null;
                if (get_log_apk) {
                    config_path = LOG_CONFIG_PATH;
                }
            }

            File original_config = new File(LOG_CONFIG_PATH);
            // With a path: when no config exists yet or replace_config is set, the given file is
            // copied in, or the default debug config if the given file is missing. Without a path:
            // the default is copied unless use_original_config is set and a config already exists.
            if (config_path != null && !config_path.isEmpty()) {
                if (!original_config.exists() || replace_config) {
                    File new_config = new File(config_path);
                    if (new_config != null && new_config.exists()) {
                        copyFile(config_path, LOG_CONFIG_PATH);
                        Log.e(TAG,
                                "Replace original configuration with configPath:" + config_path
                                + "...");
                    } else {
                        copyFile("/system/etc/DefaultDbgConfig_debug_BBS.xml",
                                LOG_CONFIG_PATH);
                        Log.e(TAG,
                                "Can't open " + config_path
                                + ", replace original configuration with default one...");
                    }
                } else {
                    // No change for cfg file.
                }
            } else {
                if (!use_original_config || original_config == null || !original_config.exists()) {
                    copyFile("/system/etc/DefaultDbgConfig_debug_BBS.xml",LOG_CONFIG_PATH);
                    Log.e(TAG,
                            "There is no configPath, replace original configuration with default one...");
                } else {
                    // Use original configuration.
                }
            }

            // Runs after the copy steps, so the chosen config file is in place before logging
            // restarts.
            logger_config.restartLogging(mContext);

            // The preference records whether logging was started through the get_log_apk path.
            // DISABLE_LOG sets it back to "false".
            if(get_log_apk)
            {
                Utils.setPreference(context, "if_getlogapk_logging", "true");
            }
            else
            {
                Utils.setPreference(context, "if_getlogapk_logging", "false");
            }

            // An explicit filter path takes priority, and /system/etc/diag.cfg is used only when
            // none is given and use_default_qxdm_config is set. Both copies overwrite existing
            // files and skip the cache.
            if (qxdm_filter_path != null && !qxdm_filter_path.equals("")) {
                copyQxdmConfig(qxdm_filter_path, false, true);
            } else {
                if (use_default_qxdm_config) {
                    copyQxdmConfig("/system/etc/diag.cfg", false, true);
                }
            }

            // With get_log_apk, qxdm logging stays on only if it is already enabled. Otherwise it
            // follows the enable_qxdm_logging preference, which the change_qxdm_prefernce_setting
            // branch writes.
            boolean allowBoot = false;
            if(get_log_apk)
            {
                allowBoot = Utils.isQxdmEnabled(context);
            }
            else
            {
                allowBoot = Utils.getPreference(context,"enable_qxdm_logging").equals("true");
            }

            // Either the explicit enable_qxdm_log extra or allowBoot turns qxdm logging on. Both
            // the preference and the live value are updated.
            if (enable_qxdm_log || allowBoot) {
                try {
                    Utils.setPreference(mContext, "qxdm_log_enabled", "true");
                    Utils.updateQxdmEnabledVal(mContext,true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Setup QXDM boot run
            if (set_qxdm_boot_run) {
                try {
                    if (qxdm_boot_run_value) {
                        setBootRun("true");
                    } else {
                        setBootRun("false");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "set qxdm log boot_run fail!");
                }
            }
        } else if (action.equals("fih.dbgcfgtool.change_qxdm_prefernce_setting")) {
            // Only stores the preference. It takes effect the next time ENABLE_LOG computes
            // allowBoot.
            boolean qxdm_setting = intent.getBooleanExtra("qxdm_setting", false);
            if (qxdm_setting) {
                Utils.setPreference(mContext, "enable_qxdm_logging","true");
            } else {
                Utils.setPreference(mContext, "enable_qxdm_logging", "false");
            }
        } else if (action.equals("fih.dbgcfgtool.UPDATE_LOG_CONFIG")) {
            // resultMessage collects one line per failure, and an empty message is reported as
            // "success" in the done broadcast.
            String resultMessage = "";
            String diagLogConfigPath = intent.getStringExtra("log_config_path");
            diagLogConfigPath = Utils.validateFilename(diagLogConfigPath);
            String diagQxdmFilterConfigPath = intent.getStringExtra("qxdm_filter_path");
            diagQxdmFilterConfigPath = Utils.validateFilename(diagQxdmFilterConfigPath);
            boolean replace_exist_config = intent.getBooleanExtra("replace_exist_config", true);
            boolean set_qxdm_boot_run = intent.getBooleanExtra("set_qxdm_boot_run", false);
            boolean qxdm_boot_run_value = intent.getBooleanExtra("qxdm_boot_run_value", false);
            boolean restart_logging = intent.getBooleanExtra("restart_logging", false);
            boolean use_default_config = intent.getBooleanExtra("use_default_config", false);
            boolean use_default_qxdm_config = intent.getBooleanExtra("use_default_qxdm_config", false);
            boolean copy_to_cache = intent.getBooleanExtra("copy_config_to_cache", true);
            boolean copy_qxdm_filter_to_cache = intent.getBooleanExtra("copy_qxdm_filter_to_cache", true);
            checkDefaultConfigFolderExistence();
            if (replace_exist_config) {
                if (diagLogConfigPath != null && !diagLogConfigPath.equals("")) {
                    try {
                        // A false return from copyFile is turned into an IOException so that it
                        // reaches the same catch that records the failure.
                        if (!copyFile(diagLogConfigPath, LOG_CONFIG_PATH))
                            throw new IOException("can't copy " + diagLogConfigPath);
                    } catch (Exception e) {
                        Log.e(TAG, "Update DbgCfgTool configuration fails!");
                        resultMessage += "Update DbgCfgTool config fail\n";
                    }
                } else {
                    // use_default_config applies only when no config path was given, and only
                    // while replace_exist_config is set.
                    if (use_default_config) {
                        copyFile("/system/etc/DefaultDbgConfig_debug_BBS.xml", LOG_CONFIG_PATH);
                    }
                }
            }

            // The cache copy does not depend on replace_exist_config. The config is stored in the
            // cache under the name diag.cfg, using the same source choice as above.
            if(copy_to_cache)
            {
                String cachePath = getCachePath(mContext);
                File destination_folder = new File(cachePath);
                if (destination_folder == null || !destination_folder.exists()) {
                    destination_folder.mkdirs();
                }

                if (diagLogConfigPath == null || diagLogConfigPath.equals("")) {
                    if (use_default_config) {
                        copyFile("/system/etc/DefaultDbgConfig_debug_BBS.xml", cachePath
                                + "diag.cfg");
                    }
                } else {
                    copyFile(diagLogConfigPath, cachePath + "diag.cfg");
                }
            }

            // copy_qxdm_filter_to_cache decides whether the filter also goes to the cache folder.
            // Filter copy failures are not added to resultMessage.
            if (diagQxdmFilterConfigPath != null && !diagQxdmFilterConfigPath.equals("")) {
                copyQxdmConfig(diagQxdmFilterConfigPath, copy_qxdm_filter_to_cache, true);
            } else {
                if (use_default_qxdm_config) {
                    copyQxdmConfig("/system/etc/diag.cfg", copy_qxdm_filter_to_cache, true);
                }
            }

            // Setup QXDM boot run
            if (set_qxdm_boot_run) {
                try {
                    if (qxdm_boot_run_value) {
                        setBootRun("true");
                    } else {
                        setBootRun("false");
                    }
                } catch (Exception e) {
                        resultMessage += "set qxdm log boot_run fail!\n";
                        Log.e(TAG, "set qxdm log boot_run fail!");
                }
            }

            // The done broadcast goes only to this app's package and is sent before the optional
            // restart, so update_result covers only the copy and boot-run steps.
            Intent doneIntent = new Intent("fih.dbgcfgtool.UPDATE_LOG_CONFIG_DONE", null);
            doneIntent.setPackage(mContext.getPackageName());
            if (resultMessage.equals("")) {
                doneIntent.putExtra("update_result", "success");
            } else {
                doneIntent.putExtra("update_result", resultMessage);
            }
            mContext.sendBroadcast(doneIntent);

            // Logging restarts only on request, after the new files are in place and the result
            // has been sent.
            if(restart_logging) {
                logger_config.restartLogging(mContext);
            }
        } else if (action.equals("com.fih.dbgcfgtool.clearLogs")) {
            Log.e(TAG, "receive com.fih.dbgcfgtool.clearLogs intent...");
            // The root folder is deleted too, but every diag.cfg is kept, so folders that contain
            // one remain on disk.
            String path = "/data/logs/";
            try {
                clearFiles(path, true);
            } catch (Exception e) {
                Log.e(TAG, "generate delete flag error : " + e);
            }
        }
    }



    /**
     * Called from the delayed thread in the crash branch. The static reference is cleared even
     * when no view was attached, so a later showHint builds a new view.
     */
    public void removeHint(){
        if(wm==null || mContext ==null){
            Log.e("DbgCfgTool","removeHint: wm is null or context is null");
            return;
        }
        if(hint!=null) wm.removeView(hint);
        hint = null;
    }

    /**
     * Removes any hint already shown before adding the new one and reuses the existing TextView,
     * so at most one hint is on screen. The overlay spans the full width at the top, and the
     * not-focusable and not-touchable flags let touches pass through to the apps below.
     */
    public void showHint(String htext){
        if(wm==null || mContext ==null){
            Log.e("DbgCfgTool","showHint: wm is null or context is null");
            return;
        }
        if(hint!=null) wm.removeView(hint);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type     = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        lp.flags    = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.format = PixelFormat.TRANSPARENT;
        lp.width    = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP;
        // The view is built on the application context rather than the receiver's, so it does not
        // depend on the broadcast call's context.
        if(hint==null)hint = new TextView(mContext.getApplicationContext());
        hint.setBackgroundColor(Color.TRANSPARENT);
        hint.setText(htext);
        hint.setTextColor(Color.RED);
        hint.setTextSize(20);
        hint.setGravity(Gravity.LEFT);
        wm.addView(hint,lp);
        WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams(
                 WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                 PixelFormat.RGBA_8888);
        lp1.width = 400;
        lp1.height = 400;
    }

}
