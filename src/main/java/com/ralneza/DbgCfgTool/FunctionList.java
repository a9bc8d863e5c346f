/*
 * A launcher-style list of the tool's functions. getTargetIntent picks which intent category to
 * list, based on which companion packages are installed. Before choosing, it compares the app's
 * versionName with the one stored in files/ver under the package data directory. On the first run,
 * or when the version changes, it copies four XML assets into private app files and rewrites that
 * version file. The options menu shows the version name in a toast.
 */
package com.ralneza.DbgCfgTool;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FunctionList extends LauncherActivity {

    /**
     * Category listed when neither companion package qualifies.
     */
    public static final String CATEGORY_DBGCFGTOOL = "android.intent.category.DBGCFGTOOL";
    private static final String DCTXML_MTK = "DCTTable_MTK.xml";
    private static final String DCTXML_QC = "DCTTable_QC.xml";
    private static final String DLCXML = "dynamic_log_ctrl_default.xml";
    private static final String DefaultDbgConfig = "DefaultDbgConfig.xml";
    /**
     * Fixed data-directory path. The version file under it sits in the same files directory that
     * openFileOutput writes the copied XMLs to.
     */
    private static final String pkgDataPath = "/data/data/" + "com.ralneza.DbgCfgTool";
    private String TAG = "FuncList";

    /**
     * Set in getTargetIntent and read by the menu; it stays empty until getTargetIntent has run.
     */
    private String mVersionName = "";

    /**
     * Copies each asset over the private file of the same name, overwriting any earlier copy. All
     * four copies share one try, so an IOException stops the copies that remain and is only
     * printed.
     */
    private void InitialDLCandCpyDaemon() {
        try {
            writeToStream(getAssets().open(DCTXML_QC),
                    openFileOutput(DCTXML_QC,
                            Context.MODE_PRIVATE));
            writeToStream(getAssets().open(DCTXML_MTK),
                    openFileOutput(DCTXML_MTK,
                            Context.MODE_PRIVATE));
            writeToStream(getAssets().open(DLCXML),
                    openFileOutput(DLCXML,
                            Context.MODE_PRIVATE));
            writeToStream(getAssets().open(DefaultDbgConfig),
                    openFileOutput(DefaultDbgConfig,
                            Context.MODE_PRIVATE));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the package is not found; otherwise it returns the package's versionName as
     * is.
     */
    private String getPkgVerInfo(String pkgName) {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(pkgName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        String strVersion = "";
        if (info != null) {
            strVersion = info.versionName;
        }
        return strVersion;
    }

    /**
     * True exactly when getPackageInfo finds the package; NameNotFoundException means it is not
     * installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch(PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * The companion counts only when Utils.getVersion reports at least 6001001 for it.
     */
    private boolean modemApkVersionCheck(Context ctx) {
       if(Utils.getVersion(ctx, "com.fihtdc.engineeringmode") >= 6001001)
           return true;
       else return false;
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. Only len bytes are written each time,
     * because the last read can fill the buffer only partly.
     */
    public static void writeToStream(InputStream in, OutputStream out)
         throws IOException {
       byte[] buffer = new byte[2048];
       int len = 0;
       try {
          while((len = in.read(buffer)) != -1) {
             out.write(buffer, 0, len);
          }
       } finally {
          // Both streams are closed here, also when the copy fails, so callers pass them in
          // unopened elsewhere.
          in.close();
          out.close();
       }
    }

    @Override
    protected Intent getTargetIntent() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        }
        catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // This version name is compared with the stored one and written back on re-initialisation.
        String strVersion = info.versionName;

        //Read the version
        File Checkversion = new File(pkgDataPath + "/files/ver");
        String VerNum = "";
        mVersionName = info.versionName;
        // First run: the assets are copied before the version file is written, so openFileOutput
        // has created the files directory that the FileWriter path needs.
        if(!Checkversion.exists()){
            InitialDLCandCpyDaemon();
            Log.i(TAG, "Initialization tool");
            FileWriter fw;
            try {
                fw = new FileWriter(pkgDataPath + "/files/ver");
                    fw.write(strVersion);
                    Log.i(TAG, "Initial version : " + strVersion);
                fw.flush();
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            FileReader fr;
            try {
                fr = new FileReader(pkgDataPath + "/files/ver");
                BufferedReader br = new BufferedReader(fr);
                // Keeps only the last line read. An empty file leaves VerNum as "", which never
                // equals a version name, so it triggers re-initialisation.
                while(br.ready()) {
                    VerNum = br.readLine();
                }
                fr.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Example: stored "1.0" and current "1.1" re-copy the assets and store "1.1"; equal
            // strings leave everything as it is.
            if(!VerNum.equals(strVersion)){
                Log.i(TAG, "Last version : " + VerNum);
                Log.i(TAG, "Current Version : " + strVersion);
                InitialDLCandCpyDaemon();
                Log.i(TAG,  "Initialization tool");
                //delete and creat the ver
                File ver = new File(pkgDataPath + "/files/ver");
                try {
                    ver.delete();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                FileWriter fw;
                try {
                    fw = new FileWriter(pkgDataPath + "/files/ver");
                    fw.write(strVersion);
                    Log.i(TAG, "New version : " + strVersion);
                    fw.flush();
                    fw.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                Log.i(TAG, "This is the newest version.");
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        boolean isPowerMonitorInstall = isAppInstalled("com.ralneza.PowerMonitor");
        boolean isModemConfigInstall  = isAppInstalled("com.fihtdc.engineeringmode");

        // A companion below the version threshold is treated as not installed.
        if (isModemConfigInstall && !modemApkVersionCheck(this))
            isModemConfigInstall = false;

        // Four outcomes: both companions, only isPowerMonitorInstall, only isModemConfigInstall,
        // or neither. Each selects its own category, so the list shows only entries declared for
        // that combination.
        if(isPowerMonitorInstall && isModemConfigInstall) {
            intent.addCategory("android.intent.category.PM_MC_DBGCFGTOOL");
        } else if (isPowerMonitorInstall) {
             intent.addCategory("android.intent.category.PM_DBGCFGTOOL");
          } else if (isModemConfigInstall) {
             intent.addCategory("android.intent.category.MODEMCONFIG_DBGCFGTOOL");
            }
             else {
                 intent.addCategory(CATEGORY_DBGCFGTOOL);
                 }
        // LauncherActivity lists the activities matching this intent and builds each entry's
        // launch intent from it, so every launched function starts in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Log.e(TAG, "getTargetIntent...");

        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Shows mVersionName, which getTargetIntent has already filled while the list was being
        // built.
        if (id == R.id.action_settings) {
            Toast.makeText(this, "Version:"+mVersionName, Toast.LENGTH_LONG).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
