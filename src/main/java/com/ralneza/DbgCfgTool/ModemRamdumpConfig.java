/*
 * Lets the user disable or enable the modem host ramdump, stores that choice through Utils and
 * reports the result in dialogs. onCreate reads the current value with Utils.getRamdumpHost to
 * preselect a radio button. The save listener writes the selected value back and records in a
 * preference that the user changed it. On enable it also starts a background thread that finds a
 * read-write external mount in the output of the mount command and creates two cookie files there.
 * The set_modem_debug_nv field carries the chosen mode from the save listener to the success
 * dialog, which then opens one of two follow-up notices.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ModemRamdumpConfig extends Activity {
    private static final String TAG = "ModemRamdumpConfig";
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog, so each must stay distinct.
     */
    private final int DIALOG_SUCCESS = 1;
    private final int DIALOG_FAIL = 2;
    private final int SHOW_SET_MODEM_DEBUG_ENABLE = 3;
    private final int SHOW_SET_MODEM_DEBUG_DISABLE = 4;
    private RadioGroup ramdumpRadioGroup;
    private RadioButton btnDisable;
    private RadioButton btnEnable;
    private RadioButton btnNoAction;
    /**
     * The save listener sets this and the success dialog's OK handler reads it later. It becomes 1
     * after Disable and 0 after Enable or the hidden third option, and keeps its previous value if
     * no button was checked.
     */
    public int set_modem_debug_nv = 0;
    private Button btnModemRamDumpSave;

    /**
     * Runs the mount lookup and file I/O on a new thread, so the method returns at once. Any
     * failure is only printed and never reaches the UI.
     */
    public static void createFileInExtSd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "createFileInExtSd");
                HashSet<String> set = null;
                try {
                    set = getExternalMounts();
                    if (set != null) {
                        Iterator iterator = set.iterator();
                        if (iterator.hasNext()) {
                            // Only one mount is used, whichever the set's iterator yields first.
                            // Its last path segment is joined onto /storage, so a mount at
                            // /mnt/media_rw/ABCD-1234 gives /storage/ABCD-1234/rdcookie.txt.
                            String[] tmppath = ((String) iterator.next()).split("/");
                            String extname = tmppath[tmppath.length - 1];
                            File mountDir = new File("/storage", extname);
                            File rdcookie = new File(mountDir, "rdcookie.txt");
                            Log.d(TAG, "createFileInExtSd: rdcookie=" + rdcookie);
                            // Existing cookie files are left as they are, so repeated saves create
                            // each file at most once.
                            if (!rdcookie.exists()) rdcookie.createNewFile();
                            File rtcookie = new File(mountDir, "rtcookie.txt");
                            Log.d(TAG, "createFileInExtSd: rtcookie=" + rtcookie);
                            if (!rtcookie.exists()) rtcookie.createNewFile();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the mount points of read-write filesystems listed by the mount command. If the
     * command fails, the collected output is empty and so is the set, and duplicate mount points
     * collapse in the HashSet.
     */
    public static HashSet<String> getExternalMounts() {
        final HashSet<String> out = new HashSet<String>();
        // The match ignores case and must cover the whole line, which needs "vold", then one of
        // the listed filesystem names, then "rw", in that order.
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";

        String s = "";
        try {
            final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // Waits at most two seconds. The output, with stderr merged in by redirectErrorStream,
            // is then read until the end of the stream.
            process.waitFor(2, TimeUnit.SECONDS);
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                s = s + new String(buffer, 0, count);
            }
            is.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        final String[] lines = s.split("\n");
        for (String line : lines) {
            // Lines that mention asec are skipped even if they would otherwise match.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches(reg)) {
                    // Tokens are split on single spaces, and each token that starts with "/" and
                    // does not mention vold is kept. For "/dev/block/vold/public:179,1
                    // /mnt/media_rw/ABCD-1234 vfat rw", only /mnt/media_rw/ABCD-1234 is added.
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold"))
                                out.add(part);
                    }
                }
            }
        }
        return out;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.modem_ramdump_config);
        ramdumpRadioGroup = (RadioGroup) findViewById(R.id.RadioGroup01);
        btnDisable = (RadioButton) findViewById(R.id.RadioButton01);
        btnEnable = (RadioButton) findViewById(R.id.RadioButton02);
        btnNoAction = (RadioButton) findViewById(R.id.RadioButton03);
        btnModemRamDumpSave = (Button) findViewById(R.id.btnModemRamDumpSave);
        btnModemRamDumpSave.setOnClickListener(new btnSaveListener());

        try {
            // Any value other than 0, 1 or 2, or a value that can't be read, shows the error
            // dialog and leaves no button checked.
            btnDisable.setText("Disable Ramdump");
            btnEnable.setText("Enable Ramdump");
            // The third option is hidden, yet a stored value of 2 still checks it.
            btnNoAction.setVisibility(View.GONE);
            int ramdump_host = Utils.getRamdumpHost();
            if (ramdump_host == 0) {
                btnDisable.setChecked(true);
            } else if (ramdump_host == 1) {
                btnEnable.setChecked(true);
            } else if (ramdump_host == 2) {
                btnNoAction.setChecked(true);
            } else {
                showDialog(DIALOG_FAIL);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ModemRamdumpConfig onCreate fail...");
            showDialog(DIALOG_FAIL);
        }
    }

    class btnSaveListener implements View.OnClickListener {
        public void onClick(View view) {
            // The preference is written before the new value is saved, so it is "1" even when
            // setRamdumpHost then throws.
            Utils.setPreference(ModemRamdumpConfig.this, BootBroadcastReceiver.PREF_KEY_USER_UPDATE_HOST_RAMDUMP_ENABLE, "1");
            // If no radio button is checked, no branch matches and 0, which means disable, is
            // written.
            int ramdump_host = 0;
            int selectedId = ramdumpRadioGroup.getCheckedRadioButtonId();
            if (selectedId == btnDisable.getId()) {
                ramdump_host = 0;
                set_modem_debug_nv = 1;
            } else if (selectedId == btnEnable.getId()) {
                ramdump_host = 1;
                set_modem_debug_nv = 0;
            } else if (selectedId == btnNoAction.getId()) {
                ramdump_host = 2;
                set_modem_debug_nv = 0;
            }
            try {
                Utils.setRamdumpHost(ramdump_host);
                Log.i(TAG, "ramdump_host set to " + ramdump_host);
                // File creation runs in the background, so the success dialog appears without
                // waiting for it.
                if (ramdump_host == 1) createFileInExtSd();
                showDialog(DIALOG_SUCCESS);
            } catch (Exception e) {
                Log.e(TAG, "can't set ramdump_host to " + ramdump_host, e);
                showDialog(DIALOG_FAIL);
            }
        }
    }

    /**
     * Reached through showDialog, which builds each dialog once per id and reuses it afterwards.
     * An id with no case returns null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_FAIL: {
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.str_button_error)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
            }
            case DIALOG_SUCCESS: {
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.str_button_saved_reset)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Saving Disable leads to the modem-debug-enable notice,
                                        // and Enable or the hidden option leads to the disable
                                        // notice.
                                        if (set_modem_debug_nv == 1)
                                            showDialog(SHOW_SET_MODEM_DEBUG_ENABLE);
                                        else
                                            showDialog(SHOW_SET_MODEM_DEBUG_DISABLE);
                                    }
                                })
                        .create();
            }
            case SHOW_SET_MODEM_DEBUG_ENABLE: {
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.okcancel_4_modem_debug_enable)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
            }
            case SHOW_SET_MODEM_DEBUG_DISABLE: {
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.okcancel_4_modem_debug_disable)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
            }
        }
        return null;
    }
}
