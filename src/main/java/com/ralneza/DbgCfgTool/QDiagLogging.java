/*
 * Runs a preference screen that turns diag logging on and off, picks a filter config file for it,
 * marks logging to start at boot, and copies collected logs to internal storage. onCreate scans a
 * system config folder for .cfg files and builds a list preference of filter names mapped to
 * paths. The shared-preference listener keeps the selected path in mFilterPath, which checkFilter,
 * the dialogs and the confirm prompt all read. Turning logging on copies the chosen filter into
 * the log folders, toggles logging through Utils on a plain thread, and after a fixed delay
 * unchecks the box again if logging did not come up. Boot-run state lives in a small file plus a
 * system setting and is reread on each resume; the shared ProgressDialog pd is closed through
 * dismissDialog from either thread.
 */
package com.ralneza.DbgCfgTool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.Settings.System;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Handles clicks for the four preferences itself and listens to shared-preference changes to
 * follow the filter list selection.
 */
public class QDiagLogging extends PreferenceActivity implements OnPreferenceClickListener, OnSharedPreferenceChangeListener {

    private static final String TAG = "QDiagLogging";

    /**
     * Ids for the activity's managed dialogs built in onCreateDialog; a built dialog is reused on
     * later showDialog calls until removeDialog drops it.
     */
    private static final int PROMPT_NO_FILTER = 1;
    private static final int PROMPT_CANCEL_CONFIRM = 2;
    private static final int PROMPT_FILTER_NOT_EXIST = 3;
    private static final int PROMPT_ENABLE_FAILED = 4;

    /**
     * Keys looked up with findPreference in onCreate and compared in onPreferenceClick to pick the
     * action.
     */
    private static final String KEY_DIAG_SETTINGS = "diag_settings";
    private static final String KEY_DIAG_LOGCAT = "diag_logcat";
    private static final String KEY_DIAG_LOGCAT_BOOT_RUN = "diag_logcat_boot_run";
    private static final String KEY_DIAG_LOG_COPY = "diag_copy_logs";
    private static final String KEY_DIAG_DELETE_AFTER_COPY = "diag_delete_after_copy";

    /**
     * Milliseconds the watcher thread in changeQxdmLogStatus waits before checking whether logging
     * actually started.
     */
    private long mDelayTime = 4000;//default 4 second
    private CheckBoxPreference mDiagLogcatPreference;
    private CheckBoxPreference mDiagBootRunPreference;

    /**
     * Path of the user-defined filter; isExistDiagFile always appends it as the last list entry,
     * and checkFilter only checks it for existence.
     */
    String cfgPath = "/sdcard/diag.cfg";
    /**
     * Field initializers call the static path helpers, so the paths are fixed at construction from
     * the running SDK level.
     */
    String defaultCfgPath = getDefaultConfigPath();

    /**
     * Folder scanned for filter files in isExistDiagFile.
     */
    private final String FILTER_FOLDER_PATH = getConfigPath();

    private Context mContext;
    private ProgressDialog pd;

    /**
     * Filled in onCreate only when filter files were found; onSharedPreferenceChanged reads
     * mFilterPath only from these.
     */
    private ArrayList<ListPreference> mListPreferences = new ArrayList<ListPreference>();
    private String[] mListPreferencesKeys = {"diag_filter_key"};

    /**
     * Preferences disabled while logging is on and enabled again when it is off or fails to start,
     * so the filter cannot change and logs are not copied during a run.
     */
    private String[] mDisableWhenRuningPrefKeys = {"diag_filter_key", KEY_DIAG_LOG_COPY,
            KEY_DIAG_DELETE_AFTER_COPY};

    private static final String STR_FILTER_USER_DEFINED = "user defined";
    /**
     * Boot-run flag file; readBootRunCfg treats it as set only when its first line is exactly
     * "true".
     */
    public static String diagLogBootRunCfg = "/data/data/com.ralneza.DbgCfgTool/diaglogbootrun.cfg";
    public static String diagLogRunDestCfg = "/data/data/com.ralneza.DbgCfgTool/diaglogrundest.cfg";
    /**
     * Starts at the default filter path and is replaced by the list preference value once onCreate
     * seeds it.
     */
    private String mFilterPath = defaultCfgPath;
    /**
     * Parallel lists: entry i of mFilterListKey is the shown filter name and entry i of
     * mFilterListValue is its file path, so every add must happen on both.
     */
    File[] mFilterFileList;
    ArrayList<String> mFilterListKey = new ArrayList<String>();
    ArrayList<String> mFilterListValue = new ArrayList<String>();

    /**
     * Enables or disables each key in mDisableWhenRuningPrefKeys; a key with no preference throws,
     * which is caught per key so the remaining keys are still handled.
     */
    private void changeListPreference(boolean bflag) {
        for (String item : mDisableWhenRuningPrefKeys) {
            try {
                getPreferenceManager().findPreference(item).setEnabled(bflag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts on the checkbox state the click has already set: checked means enable, unchecked means
     * disable. The progress dialog goes up first and is closed either on the early filter-failure
     * return or by the watcher thread.
     */
    private void changeQxdmLogStatus() {
        // Indeterminate and not cancelable, so the user waits for dismissDialog.
        pd = ProgressDialog.show(QDiagLogging.this, "Please wait.. ", " Please wait. This may take few seconds!", true, false);
        final CheckBoxPreference curCBP = mDiagLogcatPreference;
        if (curCBP.isChecked()) {
            if (!checkFilter()) {
                curCBP.setChecked(false);
                // Removing first makes onCreateDialog rebuild the message with the current
                // mFilterPath instead of reusing an older dialog.
                removeDialog(PROMPT_FILTER_NOT_EXIST);
                showDialog(PROMPT_FILTER_NOT_EXIST);
                changeListPreference(true);
                // No watcher thread runs on this path, so the progress dialog has to be closed
                // here.
                dismissDialog();
                return;
            }

            // The toggle runs off the UI thread; the preferences are disabled right away without
            // waiting for it.
            new Thread(new Runnable() {
                public void run() {
                    Utils.updateQxdmEnabledVal(mContext, true);
                }
            }).start();
            changeListPreference(false);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    Utils.updateQxdmEnabledVal(mContext, false);
                }
            }).start();
            changeListPreference(true);
        }

        // Watcher for both directions: after mDelayTime it closes the dialog, and only when the
        // box is still checked does it ask Utils.isQxdmEnabled whether logging came on; UI changes
        // are posted back with runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(mDelayTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismissDialog();

                if (curCBP.isChecked()) {
                    if (!Utils.isQxdmEnabled(mContext)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showDialog(PROMPT_ENABLE_FAILED);
                                curCBP.setChecked(false);
                                changeListPreference(true);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Returns true only when the selected filter file exists. The user-defined path (cfgPath) is
     * only checked, never copied. Any other selected filter is first copied as diag.cfg into the
     * QXDM log folder and its mdm/ and qsc/ subfolders, so enabling or boot-run picks it up; a
     * failed copy gives false.
     */
    private boolean checkFilter() {
        Log.d(TAG, "mFilterPath:" + mFilterPath);
        if (mFilterPath.equals(cfgPath)) {
            File tmpDiagCfg = new File(mFilterPath);
            if (tmpDiagCfg.exists()) {
                return true;
            }
            return false;
        }

        File diagCfg = new File(mFilterPath);
        if (diagCfg.exists()) {
            // &= does not short-circuit, so all three copies are attempted and the result is true
            // only if each one succeeded; one failure out of three gives false.
            boolean copied = copyFilter(GetStoragePath.getQxdmFolderPath());
            copied &= copyFilter(GetStoragePath.getQxdmFolderPath() + "mdm/");
            copied &= copyFilter(GetStoragePath.getQxdmFolderPath() + "qsc/");
            return copied;
        }
        return false;
    }

    /**
     * Copies the whole log folder into a new folder under internal storage named diag_log_ plus a
     * 14-digit yyyyMMddHHmmss timestamp, on a background thread behind the progress dialog.
     */
    private void copyDiagLogs() {
        Log.w("SEAN", "================= START");
        pd = ProgressDialog.show(QDiagLogging.this, "Please wait.. ", " Please wait. This may take few seconds!", true, false);
        new Thread(new Runnable() {
            public void run() {
                Date date = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String folderName = "diag_log_" + formatter.format(date);
                String path = GetStoragePath.getInternalStorage() + "/" + folderName;
                // n comes from Utils.copyFolder; 0 is reported as nothing to copy and skips the
                // delete step.
                int n = Utils.copyFolder(GetStoragePath.getQxdmFolderPath(), path);
                String toastMessage = "diag logs copy to " + path + ", n=" + n;
                if (n == 0) {
                    toastMessage = "Do not have anything to copy to " + path;
                } else {
                    // The source folder is deleted only after a non-zero copy and only when the
                    // delete-after-copy box is checked.
                    CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference(KEY_DIAG_DELETE_AFTER_COPY);
                    if (pref.isChecked()) {
                        Utils.deleteFolder(GetStoragePath.getQxdmFolderPath());
                    }
                }

                // Copied into a final local so the UI-thread runnable can capture it.
                final String toastMessage1 = toastMessage;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.w("SEAN", "================= FINISHED");
                        dismissDialog();
                        Toast.makeText(mContext, toastMessage1, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Puts the selected filter into folderPath as diag.cfg, removing any old copy first.
     * folderPath must end with '/' because the target path is built by plain concatenation.
     */
    private boolean copyFilter(String folderPath) {
        File folder = new File(folderPath);
        File file = new File(folder, "diag.cfg");
        if (file.exists()) {
            file.delete();
        }

        if (!folder.exists()) {
            Log.d(TAG, folderPath + " not exist...");
            // The mkdirs result is not checked; if the folder still does not exist, copyfile fails
            // to open the target and returns false.
            new File(folderPath).mkdirs();
            // A newly created folder is made readable and writable for all users.
            folder.setReadable(true, false);
            folder.setWritable(true, false);
        }

        return copyfile(mFilterPath, folderPath + "diag.cfg");
    }

    /**
     * Copies in 1 KB chunks and then makes the target readable by everyone but writable only by
     * its owner. Returns false when the copy failed; the error is logged.
     */
    private boolean copyfile(String source, String target) {
        File srcFile = new File(source);
        File trgFile = new File(target);
        try (InputStream in = new FileInputStream(srcFile);
                OutputStream out = new FileOutputStream(trgFile)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            trgFile.setReadable(true, false);
            // Order matters: write is cleared for everyone before it is given back to the owner;
            // reversing the two calls would leave no write bit.
            trgFile.setWritable(false, false);
            trgFile.setWritable(true, true);
            return true;
        } catch (FileNotFoundException ex) {
            Log.d(TAG, "FileNotFoundException occurred when copy " + source + " to " + target);
        } catch (IOException e) {
            Log.d(TAG, "IOException occurred when copy " + source + " to " + target);
        }
        return false;
    }

    /**
     * Callable from any thread: runs the dismissal directly on the main looper, otherwise posts
     * it. Setting pd to null makes a second call do nothing.
     */
    private void dismissDialog() {
        Runnable dismiss = new Runnable() {
            public void run() {
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                        pd = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        if (Looper.getMainLooper() == Looper.myLooper()) {
            dismiss.run();
        } else {
            runOnUiThread(dismiss);
        }
    }

    /**
     * Asks the user to confirm the selected filter path before enabling; OK proceeds to
     * changeQxdmLogStatus, Cancel only unchecks the box without touching logging.
     */
    private void filterSelectConfirm() {
        String msg = this.getResources().getString(R.string.str_diag_confirm_message) + ":\n" + mFilterPath + "?";

        new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.str_diag_confirm)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        changeQxdmLogStatus();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mDiagLogcatPreference.setChecked(false);
                            }
                        })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Not cancelable and the search key is swallowed, so only the two buttons can
                    // close the prompt.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH)
                            return true;
                        return false;
                    }
                })
                .show();
    }

    /**
     * Android P and later keep the config files under /product/etc, earlier releases under
     * /system/etc.
     */
    private static String getConfigPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return "/product/etc";
        } else {
            return "/system/etc";
        }
    }

    private static String getDefaultConfigPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return "/product/etc/diag.cfg";
        } else {
            return "/system/etc/diag.cfg";
        }
    }

    /**
     * Fills the parallel filter lists and returns true when the user-defined file exists or the
     * folder holds at least one .cfg file. The lists are appended to, not cleared, so this is
     * meant to run once, from onCreate.
     */
    private boolean isExistDiagFile() {
        int NumOfFilter = 0;
        File file = new File(cfgPath);
        mFilterFileList = new File(FILTER_FOLDER_PATH).listFiles(new FilenameFilter() {
            private String[] filter = {".cfg"};

            @Override
            public boolean accept(File dir, String filename) {
                for (int i = 0; i < filter.length; ++i) {
                    if (filename.indexOf(filter[i]) != -1) {
                        return true;
                    }
                }
                return false;
            }
        });

        if (mFilterFileList != null && mFilterFileList.length > 0) {
            // Sorting by path fixes the entry order, so the shown list is alphabetical apart from
            // the default and user-defined entries.
            Arrays.sort(mFilterFileList);
            NumOfFilter = mFilterFileList.length;
            for (int i = 0; i < NumOfFilter; i++) {
                String fileName = mFilterFileList[i].getName();

                if (fileName.equals("diag.cfg")) {
                    // Inserted at index 0 in both lists, so diag.cfg becomes the first entry and
                    // therefore the list's default value.
                    mFilterListKey.add(0, "default");
                    mFilterListValue.add(0, mFilterFileList[i].getPath());
                    continue;
                }

                // Filter name is the part between the first '_' and the extension
                int startIndex = fileName.indexOf('_');
                int endIndex = fileName.lastIndexOf('.');
                if (startIndex != -1)
                    mFilterListKey.add(fileName.substring(startIndex + 1, endIndex));
                else
                    continue;

                mFilterListValue.add(mFilterFileList[i].getPath());
            }
            // The user-defined entry always goes last, whether or not any files were found.
            mFilterListKey.add(STR_FILTER_USER_DEFINED);
            mFilterListValue.add(cfgPath);
        } else {
            mFilterListKey.add(STR_FILTER_USER_DEFINED);
            mFilterListValue.add(cfgPath);
        }

        Log.e(TAG, "Number of filter:" + NumOfFilter);
        // NumOfFilter counts every matching file, including ones skipped for lacking '_', so such
        // a file alone still returns true.
        if (file.exists() || NumOfFilter != 0)
            return true;
        else
            return false;
    }

    /**
     * Returns true only when Utils.readLinesFromFile gives lines and the first is exactly "true";
     * a null result counts as off.
     */
    private boolean readBootRunCfg() {
        File file = new File(diagLogBootRunCfg);
        String[] out = Utils.readLinesFromFile(file);
        if (out != null && out[0].equals("true"))
            return true;
        else
            return false;
    }

    private void setBootRun(String content) {
        setConfig(diagLogBootRunCfg, content);
    }

    /**
     * The parameter shadows the cfgPath field. Permissions are set on the file before writing;
     * FileWriter then truncates it and writes content as the whole file. An IOException is only
     * logged.
     */
    private void setConfig(String cfgPath, String content) {
        try {
            File file = new File(cfgPath);
            file.createNewFile();
            file.setReadable(true, false);
            file.setWritable(false, false);
            file.setWritable(true, true);
            BufferedWriter bw = new BufferedWriter(new FileWriter(cfgPath));
            bw.write(content);
            bw.close();
            Log.e(TAG, "The diagLog setting of path:" + cfgPath + " is set to:" + content);
        } catch (IOException e) {
            Log.e(TAG, "set config of path:" + cfgPath + " fail...");
            e.printStackTrace();
        }
    }

    /**
     * Order: inflate the preferences, block with a finishing dialog if the "if_getlogapk_logging"
     * preference is "true", wire the click listeners, scan the filters, then set up the filter
     * list and finally sync both checkboxes with the current state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        addPreferencesFromResource(R.xml.qdiaglogcat_preferences);
        String getLogApkLoggingCheck = Utils.getPreference(this, "if_getlogapk_logging");
        if (getLogApkLoggingCheck.equals("true")) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.str_get_log_apk)
                    .setMessage(R.string.str_getlogapk_logging)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            QDiagLogging.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                return true;
                            else
                                return false;
                        }
                    })
                    .show();
        }

        final Preference diagSettings = findPreference(KEY_DIAG_SETTINGS);
        mDiagLogcatPreference = (CheckBoxPreference) findPreference(KEY_DIAG_LOGCAT);
        mDiagBootRunPreference = (CheckBoxPreference) findPreference(KEY_DIAG_LOGCAT_BOOT_RUN);
        final Preference diagCopyLogs = findPreference(KEY_DIAG_LOG_COPY);

        diagSettings.setOnPreferenceClickListener(this);
        mDiagLogcatPreference.setOnPreferenceClickListener(this);
        mDiagBootRunPreference.setOnPreferenceClickListener(this);
        diagCopyLogs.setOnPreferenceClickListener(this);

        // With no filter at all the PROMPT_NO_FILTER dialog's OK closes the activity.
        if (!isExistDiagFile()) {
            showDialog(PROMPT_NO_FILTER);
        }
        // When no .cfg file was found the list preference is left unset and mFilterPath stays at
        // the default path.
        if (mFilterFileList != null && mFilterFileList.length > 0) {
            mListPreferences = new ArrayList<ListPreference>();
            SharedPreferences sharedPref;
            sharedPref = getPreferenceManager().getSharedPreferences();
            // Registered so later selections in the list update mFilterPath.
            sharedPref.registerOnSharedPreferenceChangeListener(this);
            for (String item : mListPreferencesKeys) {
                try {
                    ListPreference lp = (ListPreference) getPreferenceManager().findPreference(item);
                    if (lp != null) {
                        mListPreferences.add(lp);

                        String[] entries = mFilterListKey.toArray(new String[mFilterListKey.size()]);
                        String[] entryValues = mFilterListValue.toArray(new String[mFilterListValue.size()]);

                        if (entries != null)
                            lp.setEntries(entries);
                        else
                            Log.e(TAG, "mFilterListKey is null...");
                        if (entryValues != null) {
                            lp.setEntryValues(entryValues);
                            // The first value is diag.cfg's path when that file exists, because it
                            // was inserted at index 0.
                            lp.setDefaultValue(entryValues[0]);
                        } else
                            Log.e(TAG, "mFilterListValue is null...");
                        // Without a stored value, the first entry is selected.
                        if (lp.getValue() == null) {
                            lp.setValueIndex(0);
                        }
                        lp.setSummary(lp.getEntry());
                        // Called directly so mFilterPath is seeded from the stored selection
                        // before any change happens.
                        onSharedPreferenceChanged(sharedPref, item);
                    } else {
                        Log.e(TAG, "can't find ListPreference corresponding to " + item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (readBootRunCfg())
            mDiagBootRunPreference.setChecked(true);

        // The logging checkbox follows the real state from Utils, and the filter and copy
        // preferences are disabled whenever logging is already on.
        mDiagLogcatPreference.setChecked(Utils.isQxdmEnabled(mContext));
        changeListPreference(!Utils.isQxdmEnabled(mContext));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROMPT_NO_FILTER:
                return new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.str_diag_confirm)
                        .setMessage(R.string.str_diag_no_filter_warning)
                        .setPositiveButton(R.string.str_diag_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .create();
            // OK stores "1" under BootBroadcastReceiver.PREF_KEY_USER_UPDATE_QXDM_ENABLE and then
            // runs changeQxdmLogStatus, which disables logging since the box is unchecked; Cancel
            // checks the box again.
            case PROMPT_CANCEL_CONFIRM:
                return new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.str_diag_cancel_confirm)
                        .setMessage(R.string.str_diag_cancel_confirm)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.setPreference(mContext, BootBroadcastReceiver.PREF_KEY_USER_UPDATE_QXDM_ENABLE, "1");
                                changeQxdmLogStatus();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDiagLogcatPreference.setChecked(true);
                            }
                        })
                        .setCancelable(false)
                        .create();
            // The message embeds mFilterPath at build time, which is why callers remove this
            // dialog before each show.
            case PROMPT_FILTER_NOT_EXIST:
                String msg = "The selected filter:\n" + mFilterPath + " \nnot exist!";
                return new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.str_diag_confirm)
                        .setMessage(msg)
                        .setPositiveButton(R.string.str_diag_ok, null)
                        .create();
            case PROMPT_ENABLE_FAILED:
                return new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.str_diag_confirm)
                        .setMessage(R.string.str_diag_enable_failed)
                        .setPositiveButton(R.string.str_diag_ok, null)
                        .create();
        }
        // Unknown ids produce no dialog.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Call onDestroy");
        // Closes a progress dialog still showing when the activity goes away.
        dismissDialog();
    }

    /**
     * A CheckBoxPreference toggles itself before this listener runs, so isChecked already holds
     * the state the user asked for. Always returns true, marking each click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference p) {
        if (p.getKey().equals(KEY_DIAG_SETTINGS)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(mContext, qxdm_config.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } else if (p.getKey().equals(KEY_DIAG_LOGCAT)) {
            if (mDiagLogcatPreference.isChecked()) {
                filterSelectConfirm();
            } else {
                showDialog(PROMPT_CANCEL_CONFIRM);
            }
        } else if (p.getKey().equals(KEY_DIAG_LOGCAT_BOOT_RUN)) {
            if (mDiagBootRunPreference.isChecked()) {
                // checkFilter copies the filter on the UI thread; on success the flag file and the
                // "qxdmlog_boot" system setting are written on a background thread.
                if (checkFilter()) {
                    new Thread(new Runnable() {
                        public void run() {
                            setBootRun("true");
                            System.putString(getContentResolver(),
                                    "qxdmlog_boot", "true");
                        }
                    }).start();
                } else {
                    // On failure the box is reverted and the setting written "false" on the UI
                    // thread, then the not-exist dialog is rebuilt and shown.
                    mDiagBootRunPreference.setChecked(false);
                    System.putString(getContentResolver(),
                            "qxdmlog_boot", "false");
                    removeDialog(PROMPT_FILTER_NOT_EXIST);
                    showDialog(PROMPT_FILTER_NOT_EXIST);
                }
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        setBootRun("false");
                        System.putString(getContentResolver(),
                                "qxdmlog_boot", "false");
                    }
                }).start();
            }
            // Blocks the UI thread for 600 ms after every boot-run click, on each of the three
            // paths.
            try {
                Thread.sleep(600);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (p.getKey().equals(KEY_DIAG_LOG_COPY)) {
            // The copy runs in the background behind the progress dialog.
            copyDiagLogs();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the flag file on each resume, so the checkbox follows the file rather than the
        // stored preference value.
        if (readBootRunCfg())
            mDiagBootRunPreference.setChecked(true);
        else
            mDiagBootRunPreference.setChecked(false);
    }

    /**
     * Reacts only to keys of list preferences in mListPreferences; for those it refreshes the
     * summary and takes the selected path into mFilterPath. Changes to other keys find no match
     * and do nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            for (ListPreference item : mListPreferences) {
                if (item.getKey().equals(key)) {
                    item.setSummary(item.getEntry());
                    mFilterPath = item.getValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Adds nothing beyond the base class behaviour.
        super.onStart();
    }

}
