/*
 * A broadcast receiver that can start diagnostic logging after a broadcast. When the first line of
 * the boot-run config file is "true", a worker thread runs isExistDiagFile and then runDiaglog.
 * isExistDiagFile fills in any missing diag.cfg in the main, mdm and qsc folders by copying the
 * system default through copyfile. When that option is off, two stored preferences can still start
 * logging directly, without touching the config files. onReceive stores the context before either
 * branch because runDiaglog needs it.
 */
package com.ralneza.DbgCfgTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QDiagLogBootRun extends BroadcastReceiver {

    private static final String TAG = "QDiagLogBootRun";
    /**
     * These paths are built once, when the receiver object is created. Each appends to the folder
     * path from GetStoragePath, so that path must already end with a separator.
     */
    String cfgPath = GetStoragePath.getQxdmFolderPath() + "diag.cfg";

    String cfgMdmPath = GetStoragePath.getQxdmFolderPath() + "mdm/diag.cfg";
    String cfgQscPath = GetStoragePath.getQxdmFolderPath() + "qsc/diag.cfg";
    String defaultCfgPath = "/system/etc/diag.cfg";
    String sdcardState = Environment.getExternalStorageState();

    private Context mContext;

    int m_iCount = 0;
    BufferedReader reader;


    /**
     * Copies in 1 KB chunks and then makes the target readable and writable by all users. Returns
     * false when the copy failed; the failure is logged.
     */
    private boolean copyfile(String srFile, String dtFile) {
        File f1 = new File(srFile);
        File f2 = new File(dtFile);
        // Try-with-resources closes both streams on every path, including when a read or write
        // throws.
        try (InputStream in = new FileInputStream(f1);
                OutputStream out = new FileOutputStream(f2)) {

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the len
            // bytes just read, so a 2500-byte file is copied as 1024, 1024 and then 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            if (f2 != null) {
                f2.setReadable(true, false);
                f2.setWritable(true, false);
            }
            return true;
        } catch (FileNotFoundException ex) {
            Log.d("QDiagLogging", "FileNotFoundException occurred when copy " + srFile + " to " + dtFile);
        } catch (IOException e) {
            Log.d("QDiagLogging", "IOException occurred when copy " + srFile + " to " + dtFile);
        }
        return false;
    }

    /**
     * Makes sure each of the three config locations has a diag.cfg, filling any gap from the
     * system default. Returns false when the main or mdm config is missing and no default exists
     * to copy from, or copying the default fails.
     */
    private boolean isExistDiagFile() {

        File file = new File(cfgPath);
        File fileMDM = new File(cfgMdmPath);
        File fileQSC = new File(cfgQscPath);
        File fileCfg = new File(defaultCfgPath);

        // Existence is checked once, up front. The steps below work from these values and do not
        // test the files again after earlier copies.
        boolean bExist = file.exists();
        boolean bExist_MDM = fileMDM.exists();
        boolean bExist_QSC = fileQSC.exists();
        boolean bExist_Cfg = fileCfg.exists();
        if (!bExist) {
            if (bExist_Cfg) {
                File folder = new File(GetStoragePath.getQxdmFolderPath());
                if (!folder.exists()) {
                    Log.d("QDiagLogging", folder.getPath() + " not exist...");
                    folder.mkdirs();
                    folder.setReadable(true, false);
                    folder.setWritable(true, false);
                }
                if (!copyfile(defaultCfgPath, cfgPath))
                    return false;
            } else {
                Log.d("QDiagLogging", GetStoragePath.getQxdmFolderPath() + "Diag.cfg not exist...");
                return false;
            }
        }
        if (!bExist_MDM) {
            if (bExist_Cfg) {
                File folder = new File(GetStoragePath.getQxdmFolderPath() + "mdm/");
                if (!folder.exists()) {
                    Log.d("QDiagLogging", folder.getPath() + " not exist...");
                    folder.mkdirs();
                    folder.setReadable(true, false);
                    folder.setWritable(true, false);
                }
                if (!copyfile(defaultCfgPath, cfgMdmPath))
                    return false;
            } else {
                Log.d("QDiagLogging", GetStoragePath.getQxdmFolderPath() + "mdm/Diag.cfg not exist...");
                return false;
            }
        }
        // Unlike the main and mdm steps, a missing qsc config never makes the check fail. The copy
        // result is ignored, and a missing default still returns true, so logging can start
        // without it.
        if (!bExist_QSC) {
            if (bExist_Cfg) {
                File folder = new File(GetStoragePath.getQxdmFolderPath() + "qsc/");
                if (!folder.exists()) {
                    Log.d("QDiagLogging", folder.getPath() + " not exist...");
                    // mkdir creates only the last level. The base folder exists at this point
                    // because the main config step either found a file inside it or created it
                    // before copying.
                    folder.mkdir();
                    folder.setReadable(true, false);
                    folder.setWritable(true, false);
                }
                copyfile(defaultCfgPath, cfgQscPath);
            } else {
                Log.d("QDiagLogging", GetStoragePath.getQxdmFolderPath() + "qsc/Diag.cfg not exist...");
                return true;
            }
        }
        return true;
    }

    private static void log(String msg) {
        Log.d("DbgCfgTool", msg);
    }

    private boolean readBootRunCfg() {

        boolean ret = false;
        String[] cfgVal = Utils.readLinesFromFile(new File(QDiagLogging.diagLogBootRunCfg));
        // Only the first line of the boot-run config is examined, and it must be exactly "true",
        // case included. A null result from the reader leaves boot-run off.
        if (cfgVal != null && cfgVal[0].equals("true")) {
            ret = true;
        }
        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any broadcast with an action gets past this check. The boot action is only logged, not
        // required.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                log("Intent.ACTION_BOOT_COMPLETED");
            }
            // The context is stored before either branch so that runDiaglog can pass it on,
            // including when it runs on the worker thread.
            mContext = context;

            if (readBootRunCfg()) {
                // File checks and copies run on a separate thread, which keeps storage I/O off the
                // thread that delivers the broadcast. Logging is enabled only if isExistDiagFile
                // reports the configs are in place.
                Thread CheckIsSDCardReady_Thread = new Thread(new Runnable() {
                    public void run() {
                        Log.d("DbgCfgTool", "Run to check sd card is ready...");
                        if (isExistDiagFile()) {
                            runDiaglog();
                        }
                    }
                });
                CheckIsSDCardReady_Thread.start();
            } else if (Utils.getPreference(context, "if_getlogapk_logging").equals("true")) {
                if (Utils.getPreference(context, "enable_qxdm_logging").equals("true")) {
                    Log.d("QDiagLogging", "start qxdm logging when boot becuase of GetLogApk");
                    runDiaglog();
                }
            }
        }
    }

    /**
     * Hands the enabled state to Utils together with the context stored in onReceive, so mContext
     * must be set before this is called.
     */
    private void runDiaglog() {
        Utils.updateQxdmEnabledVal(mContext, true);
    }
}
