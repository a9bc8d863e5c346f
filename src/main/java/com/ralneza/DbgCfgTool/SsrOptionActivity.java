/*
 * Lets the user choose between two restart levels, RELATED and SYSTEM, kept in a persistent system
 * property that is reached through the reflective SystemProperties wrapper. initUi sets the two
 * radio buttons to match the stored value. The save button writes the chosen level, reads the
 * property back to check that it took, and reports success or failure in an alert dialog.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public class SsrOptionActivity extends Activity {
    private static final String PROP = "persist.vendor.fih.mdm_restlevel";
    private static final String LEVEL_RELATED = "RELATED";
    private static final String LEVEL_SYSTEM = "SYSTEM";
    Button btnSave;
    RadioButton rbRelated;
    RadioButton rbSystem;

    private void initUi() {
        // A missing property reads as RELATED.
        String level = SystemProperties.get(PROP, LEVEL_RELATED);

        Log.e("ROBIN", "current level=" + level);
        // The comparison ignores the stored value's case; any value other than SYSTEM, including
        // unknown text, selects the Related button.
        if (LEVEL_SYSTEM.equals(level.toUpperCase())) {
            rbRelated.setChecked(false);
            rbSystem.setChecked(true);
        } else {
            rbRelated.setChecked(true);
            rbSystem.setChecked(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssr_option);
        // Set save button
        btnSave = (Button) findViewById(R.id.btnSsrOptionSave);
        rbRelated = (RadioButton) findViewById(R.id.RadioButton01);
        rbSystem = (RadioButton) findViewById(R.id.RadioButton02);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                String level = LEVEL_RELATED;
                String title = "";
                String msg = "";

                if (rbSystem.isChecked()) {
                    level = LEVEL_SYSTEM;
                }
                Log.e("ROBIN", "set level to " + level);
                SystemProperties.set(PROP, level);
                // If set fails, its error is only logged inside ReflectionUtil, so comparing the
                // value read back is where this screen learns the outcome.
                if (level.equals(SystemProperties.get(PROP, LEVEL_RELATED))) {
                    title = "Sucess";
                    msg = "Change restart level success";
                } else {
                    title = "Fail";
                    msg = "Fail to change restart level";
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SsrOptionActivity.this);
                alertDialog.setTitle(title);
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton("OK", null);
                alertDialog.show();
            }
        });
        // Called only after both radio buttons are looked up, because initUi dereferences them.
        initUi();
    }
}
