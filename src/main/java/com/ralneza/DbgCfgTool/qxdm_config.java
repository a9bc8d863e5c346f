/*
 * Screen that shows three QXDM log settings as text and saves them when one button is pressed. The
 * fields are filled from Utils when the screen is created. The button passes the raw text of each
 * field back to Utils unchecked, so empty or non-numeric input goes through as typed. The toast is
 * shown only after all three setters have returned.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * QXDM log settings: max dir number, file size (MB) and log count, read and written through Utils.
 */
public class qxdm_config extends Activity {
    private EditText editMaxDirNo;
    private EditText editFileSizeM;
    private EditText editLogCnt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qxdm_config);

        editMaxDirNo = (EditText) findViewById(R.id.editMaxDirNo);
        editFileSizeM = (EditText) findViewById(R.id.editFileSizeM);
        editLogCnt = (EditText) findViewById(R.id.editLogCnt);
        // Each getter's string is shown as it is. The fields are read again only on save, so edits
        // stay local until the button is pressed.
        editMaxDirNo.setText(Utils.getQxdmMaxDir());
        editFileSizeM.setText(Utils.getQxdmFileSizeM());
        editLogCnt.setText(Utils.getQxdmLogCnt());

        Button btnSave = (Button) findViewById(R.id.btnQxdmSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The three values are written in a fixed order. A setter that throws stops the
                // later setters and the toast.
                Utils.setQxdmMaxDir(editMaxDirNo.getText().toString());
                Utils.setQxdmFileSizeM(editFileSizeM.getText().toString());
                Utils.setQxdmLogCnt(editLogCnt.getText().toString());
                Toast.makeText(qxdm_config.this, R.string.str_button_saved_reset, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
