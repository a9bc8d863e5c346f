/*
 * Same screen and flow as the host ramdump page, but for the modem SSR ramdump setting. onCreate
 * preselects a button from Utils.getRamdumpSsr. The save listener records the user update in a
 * preference, writes the choice with Utils.setRamdumpSsr and shows a result dialog.
 * set_modem_debug_nv passes the chosen mode from the listener to the success dialog's OK handler.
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

public class ModemSSRRamdumpConfig extends Activity {
    private static final String TAG = "ModemSSRRamdumpConfig";
    private final static String config_path = "/system/etc/ssr_ramdump_config.txt";

    /**
     * Dialog ids used with showDialog and matched in onCreateDialog.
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
     * Becomes 1 after saving Disable and 0 after Enable or the hidden option, and the success
     * dialog reads it to pick its follow-up.
     */
    public int set_modem_debug_nv = 0;
    private Button btnModemRamDumpSave;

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
            // A value that can't be read leaves every button unchecked and shows the error
            // dialog; an unknown value instead checks Disable.
            btnDisable.setText("Disable SSR Ramdump");
            btnEnable.setText("Enable SSR Ramdump");
            // The option is hidden, though a stored 2 still checks it.
            btnNoAction.setVisibility(View.GONE);
            int ramdump_ssr = Utils.getRamdumpSsr();
            if (ramdump_ssr == 0) {
                btnDisable.setChecked(true);
            } else if (ramdump_ssr == 1) {
                btnEnable.setChecked(true);
            } else if (ramdump_ssr == 2) {
                btnNoAction.setChecked(true);
            } else {
                btnDisable.setChecked(true);
            }
        } catch (Exception e) {
            // The exception goes to the log with the message, and the failure dialog replaces any
            // preselection.
            Log.e(TAG, "can't read ramdump_ssr", e);
            showDialog(DIALOG_FAIL);
        }
    }

    class btnSaveListener implements View.OnClickListener {
        public void onClick(View view) {
            // The user-updated flag is written before the value, so it is set even if
            // setRamdumpSsr fails.
            Utils.setPreference(ModemSSRRamdumpConfig.this, BootBroadcastReceiver.PREF_KEY_USER_UPDATE_SSR_RAMDUMP_ENABLE, "1");
            // With no button checked, 0 is written and set_modem_debug_nv keeps its last value.
            int ramdump_ssr = 0;
            int selectedId = ramdumpRadioGroup.getCheckedRadioButtonId();
            if (selectedId == btnDisable.getId()) {
                ramdump_ssr = 0;
                set_modem_debug_nv = 1;
            } else if (selectedId == btnEnable.getId()) {
                ramdump_ssr = 1;
                set_modem_debug_nv = 0;
            } else if (selectedId == btnNoAction.getId()) {
                ramdump_ssr = 2;
                set_modem_debug_nv = 0;
            }
            try {
                // Unlike the host ramdump setting, saving Enable here creates no cookie files.
                Utils.setRamdumpSsr(ramdump_ssr);
                Log.i(TAG, "ramdump_ssr set to " + ramdump_ssr);
                showDialog(DIALOG_SUCCESS);
            } catch (Exception e) {
                Log.e(TAG, "can't set ramdump_ssr to " + ramdump_ssr, e);
                showDialog(DIALOG_FAIL);
            }
        }
    }

    /**
     * Builds a dialog the first time its id is shown, and the Activity reuses it afterwards. Any
     * id without a case here returns null.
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
                                        // Picks the follow-up from set_modem_debug_nv: 1, after
                                        // Disable was saved, requests the enable notice, and any
                                        // other value requests the disable notice.
                                        if (set_modem_debug_nv == 1)
                                            showDialog(SHOW_SET_MODEM_DEBUG_ENABLE);
                                        else
                                            showDialog(SHOW_SET_MODEM_DEBUG_DISABLE);
                                    }
                                })
                        .create();
            }
        }
        return null;
    }
}
