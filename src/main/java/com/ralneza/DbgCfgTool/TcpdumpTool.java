/*
 * Screen with start and stop buttons for tcpdump capture and a checkbox for starting capture after
 * boot. Start and stop launch no process here: they switch the "tcpdump_enabled" preference
 * through Utils between "true" and "false". Start also creates the log folder, and stop broadcasts
 * for a rescan of it. The button listeners check that preference first, so starting while it is
 * "true", or stopping while it is not, only shows a toast. The boot checkbox is stored as "1" or
 * "0" under BOOT_RUN_PREFERENCE_KEY in the private "Preference" shared preferences.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.io.File;

public class TcpdumpTool extends Activity {
    private static final String TAG = "TcpdumpTool";
    private Button BtnStartTcpdump;
    private Button BtnStopTcpdump;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tcpdump_tool);
        mContext = this;

        // Init check start logs after booting checkbox.
        checkStartLogsAfterBoot = (CheckBox) findViewById(R.id.checkStartLogAfterBoot);
        // The listener is attached before the stored state is applied, so setChecked(true) below
        // fires it and writes "1" back again; a stored "0" leaves the unchecked box as it is and
        // fires nothing.
        checkStartLogsAfterBoot.setOnCheckedChangeListener(checkStartLogsAfterBootListener);
        SharedPreferences sharedPref;
        sharedPref = getSharedPreferences("Preference", MODE_PRIVATE);
        if (sharedPref != null) {
            String boot_run = sharedPref.getString(BOOT_RUN_PREFERENCE_KEY, "0");
            // Any stored number above zero checks the box; text that is not an integer makes
            // Integer.valueOf throw NumberFormatException.
            checkStartLogsAfterBoot.setChecked(Integer.valueOf(boot_run) > 0 ? true : false);
        }
        else
            checkStartLogsAfterBoot.setChecked(false);

        // Start tcpdump
        BtnStartTcpdump = (Button) findViewById(R.id.buttonStartTcpdump);
        BtnStartTcpdump.setOnClickListener(new BtnStartTcpdumpListener());
        // Stop tcpdump
        BtnStopTcpdump = (Button) findViewById(R.id.buttonStopTcpdump);
        BtnStopTcpdump.setOnClickListener(new BtnStopTcpdumpListener());
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Start tcpdump tool to catch some data.
    //////////////////////////////////////////////////////////////////////////////
    public static void startTcpdump(Context context) {
        File file = new File("/sdcard/tcpdump/");
        if (file != null) {
            if (file.exists() == false) {
                // mkdirs also creates any missing parent folders; its boolean result is not
                // checked.
                file.mkdirs();
                Log.i(TAG, "Tcpdump log folder not exist! Make a one before logging!");
            }
        }
        else
            Log.e(TAG, "Can't get handle of tcpdump log folder!");

        // The button listeners read this same preference to decide whether capture counts as
        // running.
        Utils.setPreference(context, "tcpdump_enabled", "true");
        Log.i(TAG, "Start tcpdump...");
    }

    //////////////////////////////////////////////////////////////////////////////
    // Stop tcpdump tool.
    //////////////////////////////////////////////////////////////////////////////
    public static void stopTcpdump(Context context) {
        Utils.setPreference(context, "tcpdump_enabled", "false");
        Log.i(TAG, "Stop tcpdump_FIH...");

        // Issue a media rescan of the tcpdump folder.
        String uri = "file://" + GetStoragePath.env_getExternalStorageDirectory + "/tcpdump/";
        // This path is built from GetStoragePath.env_getExternalStorageDirectory rather than the
        // literal /sdcard path used in startTcpdump.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(uri)));
    }

    // Listner of Start tcpdump.
    class BtnStartTcpdumpListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // If the tcpdump enabled is true(which mean it is running), please stop tcpdump first.
            if (Utils.getPreference(mContext, "tcpdump_enabled").equals("true"))
                Toast.makeText(TcpdumpTool.this, "tcpdump is running, Please stop first!", Toast.LENGTH_LONG).show();
            else {
                // The static helpers take a Context, here the activity itself held in mContext, so
                // they can be called outside this screen too.
                startTcpdump(mContext);
                Toast.makeText(TcpdumpTool.this, "tcpdump Started!", Toast.LENGTH_LONG).show();
            }
        }
    }
    // Listner of Stop tcpdump.
    class BtnStopTcpdumpListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tcpdump enabled is true while tcpdump is running.
            if (Utils.getPreference(mContext, "tcpdump_enabled").equals("true")) {
                stopTcpdump(mContext);
                Toast.makeText(TcpdumpTool.this, "tcpdump Stopped!", Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(TcpdumpTool.this, "There is no running tcpdump!", Toast.LENGTH_LONG).show();
        }
    }

    CheckBox checkStartLogsAfterBoot;
    private CompoundButton.OnCheckedChangeListener checkStartLogsAfterBootListener =
    new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences sharedPref;
            sharedPref = getSharedPreferences("Preference", MODE_PRIVATE);
            if (sharedPref == null) {
                Toast.makeText(TcpdumpTool.this, "Set value fail, please try again!", Toast.LENGTH_LONG).show();
                return;
            }
            else {
                if (checkStartLogsAfterBoot.isChecked()) {
                    // commit writes the change to storage before returning; its boolean result is
                    // not checked.
                    sharedPref.edit().putString(BOOT_RUN_PREFERENCE_KEY, String.valueOf(1)).commit();
                }
                else {
                    sharedPref.edit().putString(BOOT_RUN_PREFERENCE_KEY, String.valueOf(0)).commit();
                }
            }
        }
    };
    /**
     * Key for the boot checkbox state, stored as "1" or "0"; it is public, so other classes can
     * read the same setting.
     */
    public static final String BOOT_RUN_PREFERENCE_KEY = "tcpdump_boot_run";
}
