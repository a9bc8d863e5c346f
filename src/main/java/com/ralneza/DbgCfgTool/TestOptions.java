/*
 * Collects device debug logs into a timestamped folder on shared storage, driven from a settings
 * screen or directly by an incoming "copytosd" intent. A save request first runs a background
 * free-space estimate. That estimate posts a dialog id to the main-thread handler, and the confirm
 * dialog starts one worker thread. The worker starts a bugreport, copies fixed /data log folders,
 * tcpdump data and a DUTInfo.txt, then asks the bound BBS and power-log services to save into the
 * same folder. It polls shared flags that their binder callbacks set, and finally waits for the
 * bugreport and wlan logs. Checkbox choices persist as "0"/"1" strings in the "Preference" shared
 * preferences and mirror into boolean fields that the worker reads.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralneza.PowerMonitor.service.aidl.IPowerLogService;
import com.ralneza.PowerMonitor.service.aidl.IPwlCallback;
import com.fihtdc.bboxsbox.IBBSCallback;
import com.fihtdc.bboxsbox.IBBoxsBoxService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity that owns all copy state; most fields are written on the main thread by listeners and
 * read later by the copy worker thread.
 */
public class TestOptions extends Activity {
	private static final String TAG = "DbgCfgTool";
	/**
	 * Folder path taken once per instance from GetStoragePath; also used as the parent of the
	 * "log/" folder copied into diag_logs.
	 */
	private final String INSD_QXDM_LOG_PATH = GetStoragePath.getQxdmFolderPath();
	private final String EXSD_QXDM_LOG_PATH = INSD_QXDM_LOG_PATH;
	/**
	 * Destination of the BBS save; rebuilt on every copyBBSLogs call and read again by the
	 * callback that confirms the save.
	 */
	private String sBBSLogPath = "";
	/**
	 * Set by the BBS onDataSaved callback and polled by copyBBSLogs on the worker thread; reset to
	 * false before each save request.
	 */
	private boolean bBBSLogCopyFinish = false;
	private String sPMLogPath = "";
	private boolean bPMLogCopyFinish = false;
	/**
	 * Name of the init service state property ("init.svc.cpyFile2iSD" or "init.svc.cpyFile2eSD")
	 * chosen in onCreate from the intent; stays empty when the copy is started from the button.
	 */
	private String prop_sd = "";
	/**
	 * Name of the per-run output folder, twelve digits (yyyyMMdd then HHmm), set at the start of
	 * each copy so every later step writes under the same folder.
	 */
	private String logDirName = "";
	private final String mPowerMonitorFolderName = "powerlog";
	/**
	 * When true, copyLogFile deletes each source file after copying it, and the handler restarts
	 * logging after the copy finishes.
	 */
	private boolean bDeleteLogs = false;
	private boolean bShowResult = true;
	private boolean bCopyBugreport = false;
	/**
	 * Set just before the checkbox is ticked in code so that the listener consumes the flag
	 * instead of showing the large-data warning dialog.
	 */
	private boolean bCopyBugreportFirstClicked = false;
	private boolean bCopyTcpdump = false;
	private boolean bCopyTcpdumpFirstClick = false;
	/**
	 * Holds one of the two command strings, internal_sd_command or external_sd_command; every
	 * destination path is chosen by comparing against internal_sd_command.
	 */
	private String sdcard_path = "cpyFile2iSD";
	private String package_path = "/data/data/com.ralneza.DbgCfgTool/";
	/**
	 * Set only on the intent-driven path so the success message also closes the activity.
	 */
	private boolean bCloseActivityAfterCopy = false;
	
	private Utils osUtils = new Utils();
	List<String> filelist = new ArrayList<String>();
	
	private IPowerLogService mPMService;
	/**
	 * Bugreport checkbox state saved while the wlan option forces it on; restored and cleared when
	 * wlan is unticked.
	 */
	Boolean bugreportValBackup = null;
	/**
	 * Result code sent to the handler as msg.what when the copy ends: 1 shows the finished toast
	 * path and 0 shows the no-SD dialog.
	 */
	private static int mResults = 0;
	/**
	 * Static guard: 1 while a copy worker runs, so a second ShowCopyingSdFiles call does not start
	 * another thread.
	 */
	private static int onlyOneProgressDialog = 0;
	private static final String internal_memory_path = "data";
	private static final String log_file = "alog";
	private static final String internal_sd_command = "cpyFile2iSD";
    private static final String external_sd_command = "cpyFile2eSD";
    private static final String internal_sd_card_path = GetStoragePath.sysGetenv_inStorage;
    private static final String external_sd_card_path = GetStoragePath.sysGetenv_exStorage;
    
	/**
	 * Broadcast actions for the bugreport start and finish; both the newer internal names and the
	 * older public names are listened for, and the receiver treats either form the same way.
	 */
	private static final String ACTION_BUGREPORT_FINISH_26 	= "com.android.internal.intent.action.BUGREPORT_FINISHED";
	private static final String ACTION_BUGREPORT_STARTED_26 = "com.android.internal.intent.action.BUGREPORT_STARTED";
	private static final String ACTION_BUGREPORT_FINISH_UNDER26 = "android.intent.action.BUGREPORT_FINISHED";
	private static final String ACTION_BUGREPORT_STARTED_UNDER26 = "android.intent.action.BUGREPORT_STARTED";
	/**
	 * Default for the "copy_bugreport" preference, so bugreport copying is on until the user turns
	 * it off.
	 */
	private static final String BUGREPORT_DEFAULT_ENABLED = "1";
	

    /**
     * Dialog ids for showDialog/onCreateDialog; OPEN_DIALOG and the other non-dialog values are
     * handler message codes.
     */
    private static final int OPEN_DIALOG = 9;
    private static final int SHOW_COPY_SD_DIALOG = 1;
    private static final int SHOW_NO_SD_DIALOG = 2;
    private static final int SHOW_COPY_DONE_DIALOG = 3;
    private static final int SHOW_UNMOUNT_SD_CARD = 4;
    
    private static final int SHOW_MODEM_DIAG_ERR = 5;
    private static final int SHOW_NEED_REBOOT = 6;
    private static final int SHOW_MONITORING_DIALOG = 8;
    private static final int SHOW_MEMORY_NOT_ENOUGH = 14;
    private static final int SHOW_COPY_BUGREPORT_WARNING = 13;
    private static final int SHOW_TCPDUMP_RUNNING_WARNING = 16;
    private static final int SHOW_COPY_TCPDUMP_WARNING = 15;
    private static final int SHOW_WLAN_LOG_WARNING = 17;
    private static final int UPDATE_LOG_LEVEL_UI = 12;
    private static final int START_NEXT_TEST = 10;
    
    private static final int UPDATE_MESSAGE = 7;
    private static final int CLOSE_ACTIVITY = 11;
    
    public static String target_platform = "QC";
    static int iHeapFileRotateCount = 3;
    /**
     * Set after each copy from the existence of a storage_less marker file; the handler then shows
     * "Storage not enough!" instead of the finished toast.
     */
    public static boolean storage_less = false;
    public static boolean cpyFile2SDfinished = false;
    private static final String[] arrayCommand = {
		"/system/bin/dumpstate",
		"/system/bin/dumpsys",
		"/system/bin/ps",
		"/system/bin/bugreport"
    };
    
    /**
     * Spinner entries; position 0 maps to the first target_platform value, any other position to
     * the second.
     */
    private static final String[] platformSelection = {
    	"QC",
    	"MTK"
    };
    private static final String[] sourcePath = { 
    	"internal memory"
	};
	
    private static final String[] destPath = { 
    	"internal SD card"
    };
    
	/**
	 * Static so the observer created in onCreate stays referenced while watching; onPause and
	 * onResume stop and restart it.
	 */
	private static FileObserver mFileObserver;
	private IBBoxsBoxService mBBoxService;
	BugreportReceiver mBugreportReceiver;
    Context mContext;
    private BroadcastReceiver cpyReceiver, mReceiver;	
    private ProgressDialog pd;
    private ProgressDialog cpypd;
    private ProgressDialog scanPd;
    private ProgressDialog preparePd;
    private ProgressDialog updateMTPInfoPd;
    private ProgressDialog remainedMemoryCheckPd;
    private boolean isRegisterIPwlCallback = false;
    
    private Button BtnSaveLog;
    private Spinner spinnerDestination;
    private Spinner spinnerSource;
    private Spinner spinnerPlatformSelection;
    
    CheckBox checkEnableSystemDump;
    CheckBox checkDeleteLogs;
    CheckBox checkEnableDirectPowerOff;
    CheckBox checkCopyBugreport;
    CheckBox checkCopyWlanlog;
    CheckBox checkCopyTcpdump;
    
	/**
	 * Main-thread handler; worker threads reach the UI only through messages here, keyed by
	 * msg.what.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// msg.what 0 arrives as mResults when the copy reports failure.
				case 0:
					showDialog(SHOW_NO_SD_DIALOG);
					break;
				// Progress text posted by updateMsg from any thread; ignored when no progress
				// dialog has been created yet.
				case UPDATE_MESSAGE:
					if (pd != null)
					{
						pd.setMessage((String)msg.obj); 
						Log.e(TAG, "update progress dialog message:" + msg.obj);
					}
					break;
				// msg.what 1 is mResults after a successful copy, sent once the worker has
				// dismissed the progress dialog.
				case 1:
					if (storage_less) 
					{
						Toast.makeText(mContext, "Storage not enough!", Toast.LENGTH_LONG).show();
					}
					else 
					{
						Toast.makeText(mContext, "Copy finished!", Toast.LENGTH_LONG).show();
						// copyLogFile deleted the source logs in this mode, so an active logger is
						// restarted to begin fresh files.
						if (bDeleteLogs)
						{
							if(logger_config.isLogEnabled(mContext))
							{
								logger_config.restartLogging(mContext);
							}
						}
					}
					// Only the intent-driven run closes itself; closing goes through a second
					// message so the toast is queued first.
					if (bCloseActivityAfterCopy)
					{
						handler.sendMessage(Message.obtain(handler, CLOSE_ACTIVITY));
					}
					break;
				case CLOSE_ACTIVITY:
					finish();
					break;            
				// msg.obj carries the dialog id boxed as an Integer, for example
				// SHOW_COPY_SD_DIALOG or SHOW_MEMORY_NOT_ENOUGH from the memory check.
				case OPEN_DIALOG:
					int dialogId = ((Integer)msg.obj).intValue();
					showDialog(dialogId);
					break;    
			}
		}
	};
	/**
	 * Binder callback from the power-log service; a completed save is reported back to the polling
	 * worker through bPMLogCopyFinish.
	 */
	private IPwlCallback.Stub mIPwlCallback = new IPwlCallback.Stub()
	{
       @Override
       public void onPowerLogSaved(String paramString, boolean paramBoolean)
         {
	    	Log.d(TAG, "onPowerLogSaved: " + paramString + ", " + paramBoolean);
	    	// The binder call arrives on a binder thread, so the work is posted to the main-thread
	    	// handler.
	    	handler.post(new Runnable() { 
	    		public void run() {
	    			// Releases the polling loop in copyPMLogs, which checks this flag every 3
	    			// seconds.
	    			bPMLogCopyFinish = true;
	    			updateFolderPermission(sPMLogPath);
	    	  		scanlogfolder(new File(sPMLogPath));
	            	updateMsg("Power Monitor log has been saved!");
	    			try
	    	        {	
	    			    	Thread.sleep(1000);
	    	        }
	    	        catch (Exception e)
	    	        {
	    	               e.printStackTrace();
	    	        }
	    		}
	    	});
         }
       @Override
       public void onPowerLogSaving(String paramString)
         {
	    	Log.d(TAG, "onPowerLogSaving: " + paramString);         
         }
	};
	
	/**
	 * Keeps mPMService current; copyPMLogs returns early while it is still null, such as before
	 * the bind completes.
	 */
	private ServiceConnection mPMServiceConnection = new ServiceConnection()
	{
       public void onServiceConnected(ComponentName name, IBinder service) 
       {
    	   mPMService = IPowerLogService.Stub.asInterface(service);
           Log.d(TAG, "onServiceConnected for Power Monitor service...");
       }
       
       public void onServiceDisconnected(ComponentName className)   
       {  	   
    	   try
    	   {
    		   // Unregistering may fail once the remote process is gone; the exception is only
    		   // logged.
    		   mPMService.unregisterIPwlCallback(mIPwlCallback);
    	   }
    	   catch(Exception e)
    	   {
    		   Log.d(TAG, "onServiceDisconnected exception: " + e.toString());
    		   e.printStackTrace();
    	   }
    	   Log.d(TAG, "onServiceDisconnected for Power Monitor service...");
		   mPMService = null;
		   isRegisterIPwlCallback = false;   // a new binding needs the callback registered again
       }
    };
	
	/**
	 * Callbacks from the BBS service; only onDataSaved affects the copy, the others just log.
	 */
	private IBBSCallback.Stub mIBBSCallback = new IBBSCallback.Stub() {

		@Override
		public void onDataUpload() throws RemoteException {
			Log.d(TAG, "Start uploading data");

		}

		@Override
		public void onServcieStart() throws RemoteException {
			Log.d(TAG, "Service is on");
		}

		@Override
		public void onServiceStop() throws RemoteException {
			Log.d(TAG, "Service is off");
		}

		@Override
		public void onIntervalChanged(String paramString, long paramLong)
				throws RemoteException {

		}

		@Override
		public void onDataSaved(String paramString) throws RemoteException {
			Log.d(TAG, "BBS log has been saved to " + paramString);
	    		// Posted to the main thread; setting bBBSLogCopyFinish lets copyBBSLogs stop
	    		// polling and continue with the next step.
	    		handler.post(new Runnable() { 
	            public void run() {               		
	                   bBBSLogCopyFinish = true;
	            	   // Opens the saved BBS folder to all users and queues its files for media
	            	   // scanning so they show up over USB.
	            	   updateFolderPermission(sBBSLogPath);
	            	   scanlogfolder(new File(sBBSLogPath));
		            	updateMsg("BBS log has been saved!");
		    			try
		    	        {	
		    			    	Thread.sleep(2000);
		    	        }
		    	        catch (Exception e)
		    	        {
		    	               e.printStackTrace();
		    	        }
	    		}
	    	});	
			
		}
	};
	
	
	/**
	 * Registers the BBS callback as soon as the binder arrives, because copyBBSLogs relies on
	 * onDataSaved to learn that a save is done.
	 */
	private ServiceConnection mBBSServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected for BBS");
			mBBoxService = IBBoxsBoxService.Stub.asInterface(service);

			try {
				mBBoxService.registerIBBSCallback(mIBBSCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.e(TAG, "Service has unexpectedly disconnected");
			// After an unexpected disconnect the old binding is dropped and bindBBSService
			// resolves and binds again.
			unbindService(mBBSServiceConnection);
			mBBoxService = null;
			// Let's retry
			bindBBSService();
		}
	};  
	/**
	 * One copy job for copyToSdcard2: a source file or folder, its destination, and an optional
	 * regular expression applied to the entry names directly under the source.
	 */
	static class LogCopyItem
	{
		public String sourceDir;
		public String destDir;
		public String fileKeyword;
		
		public LogCopyItem(String source, String dest, String keyword)
		{
			sourceDir = source;
			destDir = dest;
			fileKeyword = keyword;
		}
	}
	
	/**
	 * Receives the reply to the support-check broadcast sent in onCreate; any reply shows the
	 * bugreport options.
	 */
	BroadcastReceiver bugreportSupportedCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			enableBugreports(true);
		}
	};
    /**
     * Mirrors the checkbox into a system property; it is written immediately, not saved to
     * preferences.
     */
    private CompoundButton.OnCheckedChangeListener chkEnableDirectPowerOffListener = new CompoundButton.OnCheckedChangeListener() {
 
 		public void onCheckedChanged (CompoundButton checkbox, boolean isChecked) {
 			if (checkEnableDirectPowerOff.isChecked()) {
 				SystemProperties.set("factory.long_press_power_off","1");
 			} else {
 				SystemProperties.set("factory.long_press_power_off","0");
 			}
 		}
 	};
 	
    /**
     * Persists the delete-after-copy choice as "1"/"0" and updates bDeleteLogs, which copyLogFile
     * reads during the next copy.
     */
    private CompoundButton.OnCheckedChangeListener checkDeleteLogsListener = new CompoundButton.OnCheckedChangeListener() {
 
 		public void onCheckedChanged (CompoundButton checkbox, boolean isChecked) {
 			SharedPreferences settings = getSharedPreferences("Preference", 0);
 			if (checkDeleteLogs.isChecked()) {
 				settings.edit().putString("delete_logs", "1").commit();
 				bDeleteLogs = true;
 			} else {
 				settings.edit().putString("delete_logs", "0").commit();
 				bDeleteLogs = false;
 			}
 		}
 	};	
 	/**
 	 * The wlan log option depends on bugreport; turning it on ticks and locks the bugreport box,
 	 * and turning it off unlocks it and restores the saved state.
 	 */
 	private CompoundButton.OnCheckedChangeListener checkCopyWlanlogListener = new CompoundButton.OnCheckedChangeListener() {
 
 		public void onCheckedChanged (CompoundButton checkbox, boolean isChecked) {
 			SharedPreferences settings = getSharedPreferences("Preference", 0);
 			if (isChecked) {
 				// With bugreport off the user must confirm; the dialog's OK performs the tick and
 				// lock, and Cancel unticks wlan again.
 				if (!checkCopyBugreport.isChecked()) {
 					showDialog(SHOW_WLAN_LOG_WARNING);
 				} else {
 					settings.edit().putString("copy_wlan_log", String.valueOf(1)).commit();
 					// Already checked here, so the saved state is true and unticking wlan later
 					// leaves bugreport on.
 					bugreportValBackup = checkCopyBugreport.isChecked();
 					checkCopyBugreport.setEnabled(false);
 				}
 				
 			} else {
 				// Unlock first so that the restored value can be applied and edited again.
 				checkCopyBugreport.setEnabled(true);
 				if (bugreportValBackup != null) {
 					checkCopyBugreport.setChecked(bugreportValBackup);
 					bugreportValBackup = null;
 				}
 				settings.edit().putString("copy_wlan_log", "0").commit();
 			}
 		}
 	};
 	
 	/**
 	 * Ticking by hand shows the large-data warning, whose OK saves "1"; a programmatic tick made
 	 * with bCopyBugreportFirstClicked set only clears that flag.
 	 */
 	private CompoundButton.OnCheckedChangeListener checkCopyBugreportListener = new CompoundButton.OnCheckedChangeListener() {
 
 		public void onCheckedChanged (CompoundButton checkbox, boolean isChecked) {
 			SharedPreferences settings = getSharedPreferences("Preference", 0);
 			if (isChecked) {
 				// The flag is consumed on this first change, so later manual ticks show the
 				// warning again.
 				if (!bCopyBugreportFirstClicked)
 				{
 					showDialog(SHOW_COPY_BUGREPORT_WARNING);
 				}
 				else {
 					bCopyBugreportFirstClicked = false;
 					bCopyBugreport = true;
 				}
 			} else {
 				settings.edit().putString("copy_bugreport", String.valueOf(0)).commit();
 				bCopyBugreport = false;
 				bCopyBugreportFirstClicked = false;
 			}
 		}
 	};
 	
 	/**
 	 * Same pattern as the bugreport box: a manual tick opens the tcpdump warning dialog, which
 	 * sets bCopyTcpdump on OK, while a restore-time tick only clears bCopyTcpdumpFirstClick.
 	 */
 	private CompoundButton.OnCheckedChangeListener checkCopyTcpdumpListener = new CompoundButton.OnCheckedChangeListener() {
 		
 		public void onCheckedChanged (CompoundButton checkbox, boolean isChecked) {
 			SharedPreferences settings = getSharedPreferences("Preference", 0);
 			if (checkCopyTcpdump.isChecked()) {
 				if (!bCopyTcpdumpFirstClick)
 				{
 					showDialog(SHOW_COPY_TCPDUMP_WARNING);
 				}
 				else {
 					bCopyTcpdumpFirstClick = false;
 				}
 			} else {
 				settings.edit().putString("copy_tcpdump", String.valueOf(0)).commit();
 				bCopyTcpdump = false;
 				bCopyTcpdumpFirstClick = false;
 			}
 		}
 	};
	
	/**
	 * Runs on the copy worker thread; asks the BBS service to save into the run folder, then
	 * blocks until the callback sets bBBSLogCopyFinish or a timeout passes.
	 */
	private void copyBBSLogs()
	{
		if (null == mBBoxService)
		{
			Log.e(TAG, "mBBoxService is null....");
			return;
		}
		
		int counter = 0;
    		
    		updateMsg("Saving BBS Log...");
    		bBBSLogCopyFinish = false;
    		// Destination base follows the chosen storage: the external-storage directory for the
    		// internal command, otherwise the exStorage path.
    		if (sdcard_path.equals(internal_sd_command))
    		{
    			sBBSLogPath = GetStoragePath.env_getExternalStorageDirectory + File.separator + logDirName + File.separator + "BBSData";
    		}
    		else
    		{
    			sBBSLogPath = GetStoragePath.sysGetenv_exStorage + File.separator + logDirName + File.separator + "BBSData";
    		}

    		// saveBBS only starts the save; completion arrives asynchronously through
    		// mIBBSCallback.onDataSaved.
    		try {
    			mBBoxService.saveBBS(sBBSLogPath);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    			updateMsg("Failed to save BBS log...");
    		}
    		catch (Exception e2) {
    			Log.e(TAG, "copyBBSLogs happen exception....");
    			e2.printStackTrace();
    		}    
    		
    		// Poll loop: counter 1 to 15 each sleep 3 s, so the wait is about 45 s before the 16th
    		// pass takes the timeout branch.
    		while (true)
    		{
    			if (bBBSLogCopyFinish)
    				return;
    			
    			if (++counter < 16)
    			{
    				try {
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    			else
    			{
    				// On timeout a partial BBSData folder is renamed to BBSLogCopyFail; if nothing
    				// was written an empty BBSLogCopyFail folder is created instead, so the result
    				// folder records the failure.
    				try 
    				{
    					updateMsg("Failed to save BBS log(exceeds timeout)...");
    					String destFile;
    					if (sdcard_path.equals(internal_sd_command))
    	    			{
    						destFile = GetStoragePath.env_getExternalStorageDirectory + File.separator + logDirName + File.separator + "BBSLogCopyFail";
    	    			}
    	    			else
    	    			{
    	    				destFile = GetStoragePath.sysGetenv_exStorage + File.separator + logDirName + File.separator + "BBSLogCopyFail";
    	    			}
    					File sBBSLogFile = new File(sBBSLogPath);
    					File destFile2 = new File(destFile);
    					if (sBBSLogFile != null && sBBSLogFile.exists())
    					{
    						sBBSLogFile.renameTo(destFile2);
    					}
    					else
    					{
    						destFile2.mkdirs();
    					}
    					Thread.sleep(2000);
    					return;
    				}
    				catch (Exception e) 
    				{
    					e.printStackTrace();
    				}
    			}
    		}
	}
	
	/**
	 * Same save-and-poll sequence as copyBBSLogs, but against the power-log service and its
	 * powerlog subfolder, with the same roughly 45 s limit.
	 */
	private void copyPMLogs()
	{
		updateMsg("Saving PowerMonitor Log...");
		if (null == mPMService)
   		{
   			Log.d(TAG, "mPMService is null; Bind service fails....");
   			return;
   		}
		
		int counter = 0;
		bPMLogCopyFinish = false;
		if (sdcard_path.equals(internal_sd_command))
		{
			sPMLogPath = GetStoragePath.env_getExternalStorageDirectory + File.separator + logDirName + File.separator + mPowerMonitorFolderName;
		}
		else
		{
			sPMLogPath = GetStoragePath.sysGetenv_exStorage + File.separator + logDirName + File.separator + mPowerMonitorFolderName;
		}

   		try {
   			// The callback is registered once per binding; onServiceDisconnected and onDestroy
   			// clear the flag so a new binding registers again.
   			if (!isRegisterIPwlCallback)
   			{
      			isRegisterIPwlCallback = true;
   				mPMService.registerIPwlCallback(mIPwlCallback);
   			}
   			mPMService.savePowerLog(sPMLogPath);
   		} catch (RemoteException e) {
   			e.printStackTrace();
   			updateMsg("Failed to save PowerMonitor log...");
   		}
   		
   		// Returns as soon as onPowerLogSaved has set bPMLogCopyFinish; otherwise it sleeps 3 s per
   		// pass up to 15 times.
   		while (true)
   		{
   			if (bPMLogCopyFinish)
   				return;
   			
   			if (++counter < 16)
   			{
   				try {
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
   			}
   			else
   			{
   				// Timeout handling mirrors the BBS case, using the PowerMonitorLogCopyFail folder
   				// name.
   				try 
   				{
   					updateMsg("Failed to save PowerMonitor log(exceeds timeout)...");
   					String destFile;
   					if (sdcard_path.equals(internal_sd_command))
	    			{
   						destFile = GetStoragePath.env_getExternalStorageDirectory + File.separator + logDirName + File.separator + "PowerMonitorLogCopyFail";
	    			}
	    			else
	    			{
	    				destFile = GetStoragePath.sysGetenv_exStorage + File.separator + logDirName + File.separator + "PowerMonitorLogCopyFail";
	    			}
   					File sPMLogFile = new File(sPMLogPath);
   					File destFile2 = new File(destFile);
   					if (sPMLogFile != null && sPMLogFile.exists())
   					{
   						sPMLogFile.renameTo(destFile2);
   					}
   					else
   					{
   						destFile2.mkdirs();
   					}
   					Thread.sleep(2000);
   					return;
   				}
   				catch (Exception e) 
   				{
   					e.printStackTrace();
   				}
   			}
   		}
	}
	
	/**
	 * Shows a modal, non-cancelable progress dialog and runs the whole collection sequence on a
	 * new thread, which ends by sending mResults to the handler.
	 */
	private void ShowCopyingSdFiles() {
    	
    	pd = ProgressDialog.show(this, "Copying.. ", "Please wait. This may need several minutes!", true, false);
        // Each step below writes under the same logDirName, so the order matters: the folder name
        // must be set before any path is built.
        Thread threadCpyLogFiles = new Thread() {
            public void run() {
            	onlyOneProgressDialog = 1;	// means copy is processing, another copy will be not executed.
        		PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        		// A partial wake lock keeps the CPU running while the screen is off for the
        		// several-minute copy; it is released only after the result message is sent.
        		PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DbgCfgTool");
                Log.i(TAG, "Copy log to SD wake_lock");
        		wl.acquire();
        		Date curDate = new Date(System.currentTimeMillis());
        		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        		SimpleDateFormat formatter2 = new SimpleDateFormat("HHmm");
        		// Concatenates date and hour-minute into a twelve-digit folder name; two runs in
        		// the same minute share a folder.
        		logDirName = formatter.format(curDate)+formatter2.format(curDate);
        		String sBugreportPath = null;
        		BugreportReceiver br = null;
        		// The bugreport is started first so that it runs in the background while the file
        		// copies proceed; copyBugreport waits for it later.
        		if (bCopyBugreport) {
        			sBugreportPath = GetStoragePath.env_getExternalStorageDirectory + 
        								File.separator +  
        								logDirName + 
        								File.separator + 
        								"bugreports";
        			File bugreportDir = new File(sBugreportPath);
        			bugreportDir.mkdirs();
        			// Any receiver left from an earlier run is unregistered before a new one
        			// replaces it in mBugreportReceiver.
        			if (mBugreportReceiver != null)
        			{
        				mBugreportReceiver.stop(mContext);
        			}
        	        br = new BugreportReceiver();
        	        mBugreportReceiver = br;
        			callBugreport(br, sBugreportPath);
        		}
        		
                // copyToSdcard2 returns true after its loop, so mResults is set to 1 once all
                // listed folders are processed.
                if(true == copyToSdcard2()){
                mResults = 1;
                }else{
                mResults = 0;
                }
                Log.i(TAG, "Copy log to SD wake_lock release");
                // storage_less is taken from whether this marker file exists right after the copy;
                // the handler then shows the matching toast.
                File file = new File("/data/data/com.ralneza.DbgCfgTool/files/storage_less"); 
    			storage_less = file.exists();
        		// tcpdump output is copied from /sdcard/tcpdump into a tcpdump subfolder of the
        		// run folder only when the tcpdump option is on.
        		if (bCopyTcpdump)
        		{
        			updateMsg("Start copy tcpdump data...");
                	String sTcpdumpPath = GetStoragePath.env_getExternalStorageDirectory + 
                			"/" + 
                			logDirName + 
                			File.separator +
                			"tcpdump/";
                	Log.i(TAG, "copy tcpdump data to " + sTcpdumpPath + "...");
        			File tcpdumpDir = new File(sTcpdumpPath);
        			if (tcpdumpDir != null)
        			{
        				tcpdumpDir.mkdirs();
        			}
        			else
        			{
        				Log.e(TAG, "Can't get " + sTcpdumpPath + " file handle...");
        			}
        			
        			Utils.copyFolder("/sdcard/tcpdump", sTcpdumpPath);
        			updateMsg("Copy tcpdump data finish...");
        		}
        		
        		// DUTInfo.txt holds the text returned by Utils.getDutInfo; both Exception and
        		// Error are caught so a failure here does not stop the remaining steps.
        		updateMsg("start generating DUTInfo.txt...");
            		
            	try {
                	String DUTInfoPath = GetStoragePath.env_getExternalStorageDirectory + 
                			"/" + 
                			logDirName + 
                			File.separator +
                			"DUTInfo.txt";
                	File file2 = new File(DUTInfoPath);
            		osUtils.convertStringToFile(osUtils.getDutInfo(mContext), file2);
            		
            		updateMsg("Generating DUTInfo.txt finish...");
            	} 
            	catch (Exception e) {
            		updateMsg("Can't generate DUTInfo.txt...");
                	Log.e(TAG, "Can't generate DUTInfo.txt...");
            		e.printStackTrace();
            	}
            	catch (Error err) {
            		updateMsg("Can't generate DUTInfo.txt...");
                	Log.e(TAG, "Can't generate DUTInfo.txt...");
            		err.printStackTrace();
            	}
                    
                Log.i(TAG, prop_sd + ":" + SystemProperties.get(prop_sd) + ",  Call pd.dismiss() .");
                
                // Internal-storage results get world-readable permissions before scanning;
                // external results are only scanned.
                try {
                	if (sdcard_path.equals(internal_sd_command))
                	{
                		String path = GetStoragePath.env_getExternalStorageDirectory + "/" + logDirName;
                		updateFolderPermission(path);
                		scanlogfolder(new File(path));
                	}
                	else
                	{
                		String path = GetStoragePath.sysGetenv_exStorage + "/" + logDirName;
                		scanlogfolder(new File(path));
                	}
				} catch (Exception e) {
					e.printStackTrace();
				}
                Log.i(TAG, "Scan storage finised");
                
                // The service saves run one after another on this thread, each blocking up to
                // about 45 s.
                copyBBSLogs();
                copyPMLogs();
                
                if (bCopyBugreport)
                {
                	// Waits up to 90 s for the bugreport started above, then scans its folder.
                	copyBugreport(br);
                }
                
                // The checkbox is read directly from this worker thread at this point, not from a
                // saved flag.
                if (checkCopyWlanlog.isChecked()) 
                {
                	copyWlanlog();
                }
                
                // Final scan of the whole run folder so files added by the later steps are
                // indexed.
                scanlogfolder(new File(GetStoragePath.env_getExternalStorageDirectory + "/" + logDirName));
           
                dismissDialog(pd); 
                Log.i(TAG, "Cpy File to SD finished : " + cpyFile2SDfinished);
                onlyOneProgressDialog = 0;
                // For the intent-driven run prop_sd names an init service; if its state is not
                // "stopped", the folder is rescanned and the dialog dismissed again.
                if(!SystemProperties.get(prop_sd).equals("stopped"))
                {
                	Log.i(TAG, "pd.dismiss(), " + prop_sd + ":" + SystemProperties.get(prop_sd) + " ..");
                	try {
                		if (sdcard_path.equals(internal_sd_command))
                    	{
                    		String path = GetStoragePath.env_getExternalStorageDirectory + "/" + logDirName;
                    		updateFolderPermission(path);
                    		scanlogfolder(new File(path));
                    	}
                    	else
                    	{
                    		String path = GetStoragePath.sysGetenv_exStorage + "/" + logDirName;
                    		scanlogfolder(new File(path));
                    	}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                    Log.i(TAG, "Scan storage finised");
                    dismissDialog(pd);
                }
                // Last check: if the dialog is still showing, the permission update, scan and
                // dismiss are repeated.
                if(pd.isShowing())
                {
                	Log.i(TAG, " pd.dismiss(), pd.isShowing==true ...");
                    try {
                    	if (sdcard_path.equals(internal_sd_command))
                    	{
                    		String path = GetStoragePath.env_getExternalStorageDirectory + "/" + logDirName;
                    		updateFolderPermission(path);
                    		scanlogfolder(new File(path));
                    	}
                    	else
                    	{
                    		String path = GetStoragePath.sysGetenv_exStorage + "/" + logDirName;
                    		scanlogfolder(new File(path));
                    	}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                    Log.i(TAG, "Scan storage finised");
                	dismissDialog(pd);
                }
				
                // mResults is used directly as msg.what, selecting handler case 0 or case 1.
                handler.sendMessage(Message.obtain(handler, mResults));
                wl.release();
            }
        };
        
        // The thread starts only when no other copy has set onlyOneProgressDialog to 1; the
        // progress dialog above is shown either way.
        if(onlyOneProgressDialog != 1)
        {
          threadCpyLogFiles.start();
    	}
	}
	
	/**
	 * Passes the output folder through the debug.bugreport.dest property, then starts the
	 * "bugreport" init service via ctl.start.
	 */
	private void callBugreport(BugreportReceiver br, String path) {
		Log.e(TAG, "callBugreport() to "+path);
		SystemProperties.set("debug.bugreport.dest", path);
		
		try  {
			// The receiver is registered before the service starts so no start or finish broadcast
			// is missed.
			br.start(mContext);
			SystemProperties.set("ctl.start", "bugreport");
			// Marked started as soon as the service start is requested, which is what
			// copyBugreport checks; an exception before this line leaves it false and skips the
			// wait.
			br.started = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receiver that turns bugreport broadcasts into two one-shot gates: the worker thread blocks
	 * on them while the receiver opens them on the main thread.
	 */
	class BugreportReceiver extends BroadcastReceiver {
        /**
         * Both gates are created closed; once opened they stay open, so a wait after the broadcast
         * returns at once.
         */
        ConditionVariable mStartBlocker = new ConditionVariable(false);
        ConditionVariable mFinishBlocker = new ConditionVariable(false);
        private boolean mRegReceiver = false;
        boolean finished;
        Intent finishIntent;
        File bugreportFile;
        boolean started;
		
		/**
		 * Start actions open the start gate; every other registered action, including
		 * BUGREPORT_CANCEL, marks the report finished and opens the finish gate.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "onReceive(bugreport): "+intent.getAction());
			
			if (ACTION_BUGREPORT_STARTED_UNDER26.equals(intent.getAction()) ||
					ACTION_BUGREPORT_STARTED_26.equals(intent.getAction()))
			{
				started = true;
				mStartBlocker.open();
			}
			else
			{
				finished = true;
				finishIntent = intent;
				
				if (ACTION_BUGREPORT_FINISH_26.equals(intent.getAction()) ||
						ACTION_BUGREPORT_FINISH_UNDER26.equals(intent.getAction()))
				{
					// When a path extra is present, its ".txt" suffix is changed to ".zip", for
					// example "report.txt" becomes "report.zip"; the result is kept in
					// bugreportFile.
					String sPath = intent.getStringExtra("android.intent.extra.BUGREPORT");
					if (sPath != null)
					{
						sPath = sPath.replace(".txt", ".zip");
						bugreportFile = new File(sPath);
					}
				}
				
				mFinishBlocker.open();	
			}
		}
		
		/**
		 * Registration is guarded by mRegReceiver so repeated start or stop calls neither register
		 * twice nor unregister an unregistered receiver.
		 */
		public void start(Context context)
		{
			if (!mRegReceiver)
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_BUGREPORT_STARTED_UNDER26);
				filter.addAction(ACTION_BUGREPORT_STARTED_26);
				filter.addAction(ACTION_BUGREPORT_FINISH_UNDER26);
				filter.addAction(ACTION_BUGREPORT_FINISH_26);
				filter.addAction("android.intent.action.BUGREPORT_CANCEL");
				context.registerReceiver(this, filter);
				mRegReceiver = true;
			}
		}
		public void stop(Context context)
		{
			if (mRegReceiver)
			{
				context.unregisterReceiver(this);
				mRegReceiver = false;
			}
		}
		/**
		 * Blocks the calling thread until a start broadcast or the timeout; it must not be called
		 * on the main thread, where the receiver runs.
		 */
		public void waitForStart(int milliseconds)
		{
			mStartBlocker.block(milliseconds);
		}
		public void waitForFinish(int milliseconds)
		{
			mFinishBlocker.block(milliseconds);
		}
	}

	
	/**
	 * Copies /sdcard/wlan_logs into logs/wlan_logs under the run folder on the selected storage,
	 * then scans the copied files.
	 */
	private void copyWlanlog()
	{
		updateMsg("Saving Wlan Log...");
		String destPath;
		if (sdcard_path.equals(internal_sd_command))
		{
			destPath = GetStoragePath.env_getExternalStorageDirectory + File.separator + logDirName + File.separator + "logs/wlan_logs/";
		}
		else
		{
			destPath = GetStoragePath.sysGetenv_exStorage + File.separator + logDirName + File.separator + "logs/wlan_logs/";
		}
		Utils.copyFolder("/sdcard/wlan_logs", destPath);
		scanlogfolder(new File(destPath));
	}

	/**
	 * Blocks the worker until the bugreport finishes or 90 s pass, then gives the output folder a
	 * short time to show files before scanning it.
	 */
	private void copyBugreport(BugreportReceiver br) {
		if (br != null && br.started)
		{
    		// Progress text is posted to the handler because this method runs on the worker
    		// thread.
    		Runnable runnable = new Runnable() { 
                public void run() {               		
                       updateMsg("Wait for bugreport finish...");
                }
        	};	     
        	handler.post(runnable);
        	
			Log.d(TAG, "copyBugreport(): wait for bugreport finish");
			br.waitForFinish(90000);
        	Log.d(TAG, "copyBugreport(): dump bugreport finish");
        	
        	File bugreportFolder = new File(GetStoragePath.env_getExternalStorageDirectory + "/" + logDirName + "/bugreports/");

			runnable = new Runnable() { 
				public void run() {               		
					updateMsg("Copy bugreport...");
                }
			};	     
			handler.post(runnable);

        	// Up to 9 checks 500 ms apart: retry counts 8 down to -1, so the folder may stay empty
        	// for about 4.5 s before the scan goes ahead anyway.
        	int retry = 8;
        	while (true)		    		{
        		try {
        			Thread.sleep(500);
        			String files[] = bugreportFolder.list();
        			if (files != null && files.length > 0)
        			{
        				break;
        			}
        			if (--retry < 0)
        				break;
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        			break;
        		}
        	}

        	// Removes the "Copy bugreport..." update if the handler has not run it yet.
        	handler.removeCallbacks(runnable);

        	Log.d(TAG, "copyBugreport(): finish");
        	scanlogfolder(bugreportFolder);
		}
		else
		{
        	Log.w(TAG, "copyBugreport(): bugreport not started");
		}
	}
	
	/**
	 * Recursive copy: a directory is mirrored entry by entry, and a file is copied through a 2 KB
	 * buffer and deleted afterwards when bDeleteLogs is set.
	 */
	private void copyLogFile(File source, File dest, String keyword)
	{
		InputStream in = null;
	    OutputStream out = null;
	    try {
			if (source.isDirectory())
			{
				Log.v(TAG, "copyLogFile Dir: "+source+" to "+dest);
			    if(!dest.exists())  dest.mkdirs();
			    
				String[] children = source.list();
				for (int i = 0; i < children.length; i++) {
					// keyword is a Java regex that must match the whole entry name;
					// "tombstone(.*)" keeps names starting with "tombstone", and the dot in
					// "asic_1.log" matches any character.
					if (keyword != null && !children[i].matches(keyword))
					{
						Log.v(TAG, "copyLogFile: skip copy "+children[i]);
						continue;
					}
					File sourceFile= new File(source, children[i]);
					File destFile= new File(dest, children[i]);
					// Passing null means the filter applies only to the top-level entries;
					// everything inside a selected subfolder is copied.
					copyLogFile(sourceFile, destFile, null);
				}
				return;

			}
			else
			{
				Log.v(TAG, "copyLogFile File: "+source+" to "+dest);
			}
	    	in = new FileInputStream(source);
	      	 out = new FileOutputStream(dest);
	      	 byte[] buf = new byte[2048];
	      	 int len;
	      	 // Copies until read returns -1 at end of file; streams are closed before the optional
	      	 // delete so the copy is complete first.
	      	 while ((len = in.read(buf)) > 0) {
	      		 out.write(buf, 0, len);
	      	 }
	      	 in.close();
	      	 in = null;

	      	 out.close();
	    	 out = null;
		
	      	 if (bDeleteLogs)
	         {
	      		source.delete();
	         }
	    } 
	    catch (FileNotFoundException fnfe1) { 
	        // A missing source such as an absent tombstone folder is logged and skipped, so one
	        // missing folder does not stop the remaining items.
	        Log.i(TAG, "copyLogFile: Not found:" + fnfe1.getMessage());
	    }
		catch(Exception e){
	        Log.e(TAG, "copyLogFile fail: ", e);
		}
		finally
		{
		      if (in != null) {
			      try {
			    	  in.close();
			      } catch (IOException e) {
					e.printStackTrace();
			      }
		      }
		      if (out != null) {
			      try {
			    	  out.close();
			      } catch (IOException e) {
					e.printStackTrace();
			      }
		      }
		}
	}
	
	/**
	 * Copies the fixed list of /data log locations into subfolders of the run folder; each item is
	 * independent and failures are only logged.
	 */
	private boolean copyToSdcard2()
	{
		String src = "/data/logs/";
	    String logfoldername = "alog";
		
    	Log.d(TAG, "copyToSdcard2  >");
    	
		// For the internal destination the base is the literal "/sdcard", not GetStoragePath; the
		// result is base + "/" + logDirName.
		String mLogDirName = (sdcard_path.equals(internal_sd_command) ? "/sdcard" : GetStoragePath.sysGetenv_exStorage) + "/" + logDirName;
    		
    	// Both asic_log items target the same destination folder, so whichever source exists fills
    	// it; the later item overwrites matching names.
    	LogCopyItem itemList[] = 
    	{
    		new LogCopyItem("/data/anr/", mLogDirName+"/trace", null),
    		new LogCopyItem(src, mLogDirName+"/logs/data", logfoldername+"(.*)"),
    		new LogCopyItem("/data/tombstones/", mLogDirName+"/tombstone", "tombstone(.*)"),
    		new LogCopyItem("/data/system/dropbox/", mLogDirName+"/dropbox", null),
    		new LogCopyItem("/data/local/tmp/MKY_Log", mLogDirName+"/MKY_LOG", null),
    		new LogCopyItem("/data/MKY_LOG", mLogDirName+"/MKY_LOG2", null),
    		new LogCopyItem(GetStoragePath.getQxdmFolderPath() + "log/", mLogDirName+"/diag_logs", null),
    		new LogCopyItem("/data/light/", mLogDirName+"/asic_log", "asic_1.log"),
    		new LogCopyItem("/data/vendor/light/", mLogDirName+"/asic_log", "asic_1.log")
    	};

    	for (LogCopyItem item : itemList)
    	{
    		copyLogFile(new File(item.sourceDir), new File(item.destDir), item.fileKeyword);
    	}

		Log.d(TAG, "copyToSdcard2  <");
		
		return true;
	}

	/**
	 * Returns the total byte size of all files under path, recursing into subfolders; a missing or
	 * unlistable folder counts as 0.
	 */
	private long getFolderSize(String path)
	{		
		File folder = new File(path);
		long ret = 0;
		
		if (null == folder || !folder.exists())
			return 0;
		
		File[] list = folder.listFiles();
		
		if (list == null)
		{
			Log.e(TAG, "Can't access folder:" + path + "...");
			return 0;
		}
		for (int i = 0; i < list.length; i++) 
		{
			// Anything that is not a plain file is treated as a folder and summed recursively.
			if (!list[i].isFile()) 
			{
				ret += getFolderSize(list[i].getPath());
			}
			else {
				ret+=list[i].length();
				Log.e(TAG, "file size of:" + list[i].getPath() + " is " + ret );
			}
		}
		return ret;          
	}
	
	/**
	 * Estimates the space the copy needs on a background thread and asks the handler to open
	 * either the confirm dialog or the not-enough-memory dialog.
	 */
	private void checkRemainedMemorySize(Context context)
	{
		remainedMemoryCheckPd = ProgressDialog.show(TestOptions.this, "Memeory check...", "Please wait! This may need several seconds!", true,false);
	
		new Thread(){
			public void run(){
				try 
				{
					File file = null;
					long freeBytes = 0, requiredSize = 0;
					// The copy proceeds only if more than 500 MB stay free after the estimated
					// amount is taken off.
					long memLowThreshold = 500 * 1024 * 1024;
					long logSize = getFolderSize("/data/logs/");
					long tcpdumpSize = 0;
					requiredSize = logSize;
					if (bCopyBugreport)
					{
						requiredSize += 15 * 1024 * 1024; //assume bugreport is about 15MB 
					}
					
					if (bCopyTcpdump)
					{
						tcpdumpSize = getFolderSize("/sdcard/tcpdump/");
						requiredSize += tcpdumpSize;
					}
					// Adds a fixed 19 MB on top. Example: 300 MB logs plus 15 MB bugreport plus 19
					// MB gives 334 MB; with 2000 MB free, 1666 MB remain, above 500 MB, so
					// SHOW_COPY_SD_DIALOG opens.
					requiredSize += (8 * 1024 * 1024) + (1 * 1024 * 1024) + (10 * 1024 * 1024);
					file = new File("/sdcard/");
					if (file != null)
					{
						freeBytes = file.getFreeSpace();
					}

					Log.i(TAG, "freeBytes:" + freeBytes + ";memLowThreshold:" + memLowThreshold + ";requiredSize:" + requiredSize + ";logSize:" + logSize + ";tcpdumpSize:" + tcpdumpSize + "...");
					Message msg = Message.obtain();
					msg.what = OPEN_DIALOG;
					
					if ((freeBytes - requiredSize) > memLowThreshold)
					{
						msg.obj = SHOW_COPY_SD_DIALOG;
					}
					else
					{
						msg.obj = SHOW_MEMORY_NOT_ENOUGH;
					}
					// The dialog id is autoboxed into msg.obj and unboxed in the OPEN_DIALOG case
					// of the handler.
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "Memory check for \"Copy logs to SD\" failed!");
					e.printStackTrace();
				}
				// Runs whether the check succeeded or not, so the "Memory check" dialog never
				// stays open after the thread ends.
				dismissDialog(remainedMemoryCheckPd); 
			}
		}.start();
	}

	/**
	 * Dismisses only a non-null, showing dialog of an activity that is not destroyed, so it can be
	 * called more than once on the same dialog.
	 */
	private void dismissDialog(Dialog dialog) {
		if (!isDestroyed() && dialog!= null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
	
	/**
	 * Selects the copy table for the given platform by copying the matching DCTTable variant over
	 * DCTTable.xml, then starts the init service named by action even when the platform is
	 * unknown.
	 */
	public static void copyLogs(String action, String platform) {
		if (platform.equals("QC"))
		{
			try {
				Utils.copyFile("/data/data/com.ralneza.DbgCfgTool/files/DCTTable_QC.xml", 
						"/data/data/com.ralneza.DbgCfgTool/files/DCTTable.xml");
				Log.i(TAG, "Platform : " + platform);
			} catch (Exception e) {
				Log.e(TAG, "Copy QC logs error : " + e);
			}	
		}
		else if (platform.equals("MTK"))
		{
			try {
				Utils.copyFile("/data/data/com.ralneza.DbgCfgTool/files/DCTTable_MTK.xml", 
						"/data/data/com.ralneza.DbgCfgTool/files/DCTTable.xml");
				Log.i(TAG, "Platform : " + platform);
			} catch (Exception e) {
				Log.e(TAG, "Copy MTK logs error : " + e);
			}	
		}
		else
		{
			Log.i(TAG, "Copy logs : Platform not found");
		}
		
		SystemProperties.set("ctl.start", action);
		Log.i(TAG, "Copy logs : " + action);
	}
	
    /**
     * Save button: when tcpdump copying is enabled while a capture still runs, it shows a warning
     * instead; otherwise it starts the memory check, which leads to the confirm dialog.
     */
    class BtnSaveLogListener implements View.OnClickListener {
    	public void onClick(View view) {
			if (bCopyTcpdump && Utils.getPreference(mContext, "tcpdump_enabled").equals("true"))
			{
				showDialog(SHOW_TCPDUMP_RUNNING_WARNING);
			}
			else
			{
				checkRemainedMemorySize(mContext);
			}
    	}
	}

	private void unmount() {    	
    }

	/**
	 * Rewrites the sysGetenv_inStorage prefix to the external-storage directory path, then asks
	 * the media scanner to index that single file through a broadcast.
	 */
	public void fileScan(String path) {
    	Intent intent = null;
		path = path.replace(GetStoragePath.sysGetenv_inStorage, GetStoragePath.env_getExternalStorageDirectory);
    	intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+path));
        
        sendBroadcast(intent);
    }
    
    /**
     * Walks a folder tree and sends one scan broadcast per file; a non-folder path is only logged.
     */
    public void folderScan(String path)
    {
		File f = new File(path);
		if (f.isDirectory())
		{
			File file[] = f.listFiles();//获取文件夹当中的所有文件
			if(file == null)
			{ 
				Log.e(TAG, "There is no file under this directory...");
				return; 
			}
			for(int i=0; i < file.length; i++)
			{
				File fileRead = file[i];
				if (fileRead.isFile())
				{
					fileScan(fileRead.getAbsolutePath());
				}
				else
				{
					folderScan(fileRead.getAbsolutePath());
				}
			}
		}
		else
		{
			Log.e(TAG, "Scan fail : path is not a Directory");
		}
    }
    
    /**
     * Safe to call from any thread: the text travels as msg.obj to the handler's UPDATE_MESSAGE
     * case, which updates pd.
     */
    private void updateMsg(String msg) {
    	Message m = Message.obtain();
        m.what = UPDATE_MESSAGE;
        m.obj = msg;
        handler.sendMessage(m);
    }

    private void updateMTPInfo() {
    	Log.i(TAG, "updateMTPInfo start...");
    	for (int i = 0; i < filelist.size(); i++)
    	{
    		Uri uri = Uri.parse("file://mnt/" + filelist.get(i));
    		Log.i(TAG, "scan target uri:" + uri);
    		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    	}
    	Log.i(TAG, "updateMTPInfo end...");
    }

    /**
     * Broadcasts ACTION_MEDIA_MOUNTED for the log folders; the include-background flag lets
     * receivers that are not running in the foreground get it as well.
     */
    private void scanQXDMLogFolder() {
    	Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + INSD_QXDM_LOG_PATH));
    	intent.setFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
    	mContext.sendBroadcast(intent);
    	if (GetStoragePath.sysGetenv_exStorage != null)
    	{
    		Intent intent2 = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + EXSD_QXDM_LOG_PATH));
    		intent2.setFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
    		mContext.sendBroadcast(intent2);
    	}
    }

    /**
     * Recursively opens a copied folder tree: folders become readable, writable and traversable by
     * everyone, files readable by everyone but writable only by the owner and not executable.
     */
    public static void updateFolderPermission(String path) {
    	File folder = new File(path);
    	if (folder.isDirectory())
    	{
    		folder.setReadable(true, false);
    		folder.setWritable(true, false);
    		folder.setExecutable(true, false);
    		for (File f : folder.listFiles())
    		{
    			if (f.isFile())
    			{
    				f.setReadable(true, false);
    				f.setWritable(true, true);
    				f.setExecutable(false, false);
    			}
    			else
    			{
    				updateFolderPermission(f.getAbsolutePath());
    			}
    		}
    	}
    }

    /**
     * Copies the content behind a URI into dest, creating parent folders; returns true when the
     * whole stream was written and false on any exception.
     */
    boolean copy(Uri uri, File dest) {
    	// The caller's binder identity is cleared for the content resolver calls and restored in
    	// finally on every path.
    	long token = Binder.clearCallingIdentity();
    	InputStream in = null;
    	OutputStream out = null;
    	ParcelFileDescriptor pfd = null;
    	try {
    		grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		if (!dest.getParentFile().exists())
    		{
    			dest.getParentFile().mkdirs();
    		}
    		// The descriptor is opened read-only and wrapped in a 2 KB buffered stream; the
    		// finally block closes the streams and the descriptor.
    		pfd = getContentResolver().openFileDescriptor(uri, "r");
    		out = new BufferedOutputStream(new FileOutputStream(dest), 2048);
    		FileDescriptor fd = pfd.getFileDescriptor();
    		in = new BufferedInputStream(new FileInputStream(fd), 2048);
    		byte[] buf = new byte[2048];
    		int len;
    		while ((len = in.read(buf)) > 0) {
    			out.write(buf, 0, len);
    		}
    		out.flush();
    		return true;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
    		Binder.restoreCallingIdentity(token);
    		if (in != null) {
    			try {
    				in.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		if (out != null) {
    			try {
    				out.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		if (pfd != null) {
    			try {
    				pfd.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }

    /**
     * Called when the support check is answered: true shows the bugreport row and restores its
     * saved state, false hides it and turns bugreport copying off.
     */
    public void enableBugreports(boolean enable) {
    	Log.i(TAG, "enableBugreports(" + enable + ")");
    	LinearLayout llBugreport = (LinearLayout) findViewById(R.id.llBugreport);
    	if (enable)
    	{
    		llBugreport.setVisibility(View.VISIBLE);
    		SharedPreferences settings = getSharedPreferences("Preference", 0);
    		// Preference strings are parsed as integers; the default "1" turns bugreport copying
    		// on for a user who never changed it.
    		bCopyBugreport = (Integer.valueOf(settings.getString("copy_bugreport", BUGREPORT_DEFAULT_ENABLED)) > 0) ? true : false;
    		if (bCopyBugreport)
    		{
    			// Arms the first-click flag before setChecked so the listener skips the warning
    			// dialog for this restore-time tick.
    			bCopyBugreportFirstClicked = true;
    		}
    		checkCopyBugreport.setChecked(bCopyBugreport);
    		if (supportWlanLog(mContext))
    		{
    			((LinearLayout) findViewById(R.id.llWlanlog)).setVisibility(View.VISIBLE);
    			// A saved wlan choice forces bugreport on and locks it, keeping the earlier
    			// checkbox state in bugreportValBackup as the wlan listener would.
    			boolean bCopyWlanlog = settings.getString("copy_wlan_log", "0").equals("1");
    			if (bCopyWlanlog)
    			{
    				bCopyBugreportFirstClicked = true;
    				bugreportValBackup = checkCopyBugreport.isChecked();
    				checkCopyBugreport.setChecked(true);
    				checkCopyBugreport.setEnabled(false);
    			}
    			checkCopyWlanlog.setChecked(bCopyWlanlog);
    			// The wlan listener is attached only after restoring the box, so the restore
    			// itself does not open the warning dialog.
    			checkCopyWlanlog.setOnCheckedChangeListener(checkCopyWlanlogListener);
    		}
    		else
    		{
    			checkCopyWlanlog.setChecked(false);
    		}
    		return;
    	}
    	llBugreport.setVisibility(View.GONE);
    	checkCopyBugreport.setChecked(false);
    	bCopyBugreport = false;
    }

    /**
     * Looks up the spinner by id and fills it with the given strings; the passed-in spinner value
     * is replaced, so callers must use the returned one.
     */
    private Spinner setSpinner(Spinner spinner, int spinner_id, String[] array)
    {
    	spinner = (Spinner) findViewById(spinner_id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        return spinner;
    }

	/**
	 * True when ro.board.platform equals, ignoring case, any entry of the
	 * wlan_log_support_platform string array.
	 */
	private boolean supportWlanLog(Context context){
    	boolean support = false;
		String boardPlatform = SystemProperties.get("ro.board.platform");
		String[] supportPlatform = context.getResources().getStringArray(R.array.wlan_log_support_platform);
		
		for (String s : supportPlatform) {
			if (s.equalsIgnoreCase(boardPlatform)) {
				support = true;
				break;
			}
		}
		
    	return support;
    }
    
	/**
	 * Builds the UI, restores saved choices, binds the two log services and sends the bugreport
	 * support check; an incoming "copytosd" intent starts the copy right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "TestOptions.onCreate");
        setContentView(R.layout.test_options);
        
        // A default DCTTable.xml is created from the first platform's table when none exists yet.
        File file = new File("/data/data/com.ralneza.DbgCfgTool/files/DCTTable.xml"); 
    	if (false ==file.exists()) {
    		try {
    			Log.i(TAG, "Create default copy list");
				Utils.copyFile("/data/data/com.ralneza.DbgCfgTool/files/DCTTable_QC.xml", 
							"/data/data/com.ralneza.DbgCfgTool/files/DCTTable.xml");
			} catch (Exception e) {
				Log.e(TAG, "Copy QC log list to be default : " + e);
			}	
    	}
        
        BtnSaveLog  = (Button) findViewById(R.id.buttonCopyToSD);
        BtnSaveLog.setOnClickListener(new BtnSaveLogListener());
        // mContext is assigned here, before anything below uses it; the spinner and intent paths
        // depend on it.
        mContext = this;
        
        // platform selection spinner
        spinnerPlatformSelection = setSpinner(spinnerPlatformSelection, R.id.platformSelectionSpinner, platformSelection);
        spinnerPlatformSelection.setOnItemSelectedListener(new OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		// Position 0 selects the first platform name and any other position the second;
        		// the index is saved as "platform_slection".
        		if (position == 0)
        		{
        			target_platform = "QC";
        		}
        		else
        		{
        			target_platform = "MTK";
        		}
        		SharedPreferences settings = getSharedPreferences("Preference", 0);
        		settings.edit().putString("platform_slection", String.valueOf(position)).commit();
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        	}
        });
        
        // source folder spinner
        spinnerSource = setSpinner(spinnerSource, R.id.sdCardSpinnerSource, sourcePath);
        spinnerSource.setOnItemSelectedListener(new OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position, 	long id) {
    			int iSelection = spinnerSource.getSelectedItemPosition();
    			SharedPreferences settings = getSharedPreferences("Preference", 0);
    			settings.edit().putString("source_path", String.valueOf(iSelection)).commit();
    			Log.i(TAG, "source folder spinner select index:" + position + "," + iSelection);
    		}

    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
        });

        // destination folder spinner
        spinnerDestination = setSpinner(spinnerDestination, R.id.sdCardSpinnerDestination, destPath);
        spinnerDestination.setOnItemSelectedListener(new OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
    			int iSelection = spinnerDestination.getSelectedItemPosition();
    			// Position 0 picks internal storage; any other position picks external and warns
    			// if the exStorage folder is missing, but still selects it.
    			if (0 == position)
    				sdcard_path = internal_sd_command;
    			else
    			{
    				String path = GetStoragePath.sysGetenv_exStorage + "/.";
    				if (!new File(path).exists())
    				{
    					Toast.makeText(mContext, "Exteral SD not found!", Toast.LENGTH_LONG).show();
    				}
    				sdcard_path = external_sd_command;
    			}
    			
    			SharedPreferences settings = getSharedPreferences("Preference", 0);
    			settings.edit().putString("dest_path", String.valueOf(iSelection)).commit();
    		}

    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
        });
        
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        
        // restore source spinner last selection
        String iSelection = settings.getString("source_path", "0");
        // Saved indexes are applied only when they fit the current arrays, so a stale index from a
        // longer list is ignored.
        if (sourcePath.length > Integer.valueOf(iSelection)) 
        {
        	spinnerSource.setSelection(Integer.valueOf(iSelection));
        }
        
        // restore destination spinner last selection
        iSelection = settings.getString("dest_path", "0");
        if (destPath.length > Integer.valueOf(iSelection)) 
        {
        	spinnerDestination.setSelection(Integer.valueOf(iSelection));
        }
        
        // restore platform selection spinner last selection
        iSelection = settings.getString("platform_slection", "0");
        if (platformSelection.length > Integer.valueOf(iSelection)) 
        {
        	spinnerPlatformSelection.setSelection(Integer.valueOf(iSelection));
        }
        
        // checkboxes
        checkDeleteLogs = (CheckBox) findViewById(R.id.checkDelLogs);
        checkDeleteLogs.setOnCheckedChangeListener(checkDeleteLogsListener);
        
        checkCopyBugreport = (CheckBox) findViewById(R.id.checkCopyBugreport);
        checkCopyBugreport.setOnCheckedChangeListener(checkCopyBugreportListener);
        checkCopyWlanlog = (CheckBox) findViewById(R.id.checkCopyWlanlog);
        
        checkCopyTcpdump = (CheckBox) findViewById(R.id.checkCopyTcpdump);
        checkCopyTcpdump.setOnCheckedChangeListener(checkCopyTcpdumpListener);
        
        // Delete and tcpdump choices are restored from "0"/"1" strings; the tcpdump first-click
        // flag is armed so restoring a ticked box does not reopen its warning.
        bDeleteLogs = (Integer.valueOf(settings.getString("delete_logs", "0")) > 0) ? true : false;
        checkDeleteLogs.setChecked(bDeleteLogs);
        
        bCopyTcpdump = (Integer.valueOf(settings.getString("copy_tcpdump", "0")) > 0) ? true : false;
        if (bCopyTcpdump)
        {
        	bCopyTcpdumpFirstClick = true;
        }
        checkCopyTcpdump.setChecked(bCopyTcpdump);
        
        ((LinearLayout)findViewById(R.id.LLPlatformSelection)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.LLLogSource)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.LLLogDestination)).setVisibility(View.GONE);       
        
  		// Get incoming intent
        Intent intent = getIntent();
        // The intent path copies without user interaction, using the destination and platform from
        // the extras.
        if (null != intent)
        {
	        //Copy to SD button
	        String sPurpose = intent.getStringExtra("purpose");
	        if (null != sPurpose && sPurpose.equals("copytosd"))
	        {
		        String sDestPath = intent.getStringExtra("dest");
		        if (null != sDestPath)
		        {
			        	// A dest containing the internal storage path or "/emulated/0" selects
			        	// internal storage; any other dest selects external, and no dest defaults
			        	// to internal.
			        	if (sDestPath.indexOf(GetStoragePath.sysGetenv_inStorage) >= 0
			        			|| sDestPath.indexOf("/emulated/0") >= 0)
			        	{
			        		sdcard_path = internal_sd_command;
			        		prop_sd = "init.svc.cpyFile2iSD";
			        	}
			        	else
			        	{
			        		sdcard_path = external_sd_command;
			        		prop_sd = "init.svc.cpyFile2eSD";
			        	}
		        }
		        else
		        {
		        	sdcard_path = internal_sd_command;
		        	prop_sd = "init.svc.cpyFile2iSD";
		        }
		        
		        String sPlatform = intent.getStringExtra("platform");
		        if (null != sPlatform)
		        {
		        	target_platform = sPlatform;
		        }
		        else
		        {
		        	target_platform = "QC";
		        }
		        
		        intent.getBooleanExtra("reboot", false);

		        // The flag can be set after the worker starts because the result message is
		        // handled on this main thread, only after onCreate returns.
		        ShowCopyingSdFiles();
		        bCloseActivityAfterCopy = true;
	        }
        }
        else
        {
        	Log.e(TAG, "There is no incoming intent...");
        }
        
        // Watches the app's data folder for new files and deletes any whose name contains
        // "copyFinish".
        mFileObserver = new FileObserver(package_path, FileObserver.CREATE) {
			@Override
			public void onEvent(int event, String path) {
				if (path == null)
				{
					return;
				}
				
				Log.i(TAG, "new file is added under:" + path);
				
				// remove the copy-finished marker file
				if (path.indexOf("copyFinish") >= 0)
				{
					File pFile = new File(package_path + path);
					if (pFile != null)
					{
						pFile.delete();
					}
				}
			}
        };
        mFileObserver.startWatching();
        
        // Both bindings are asynchronous; their service fields stay null until onServiceConnected
        // runs, and the copy steps skip a service that is still null.
        bindBBSService();
        bindPMService();

        // Asks the shell package whether bugreports are supported; a reply on the RESP action
        // reaches bugreportSupportedCheckReceiver, which shows the bugreport options.
        Intent intentSupportCheck = new Intent("com.ralneza.intent.action.SUPPORT_DEBUG");
        intentSupportCheck.setPackage("com.android.shell");
        intentSupportCheck.putExtra("extra.packagename", getPackageName());
        sendBroadcast(intentSupportCheck);
        registerReceiver(bugreportSupportedCheckReceiver, new IntentFilter("com.ralneza.intent.action.bugreport.RESP"));

	}

	/**
	 * Creates the dialogs for showDialog; the activity caches each one by id, so except where
	 * removeDialog is called the same instance is reused.
	 */
	protected Dialog onCreateDialog(int id) {	
		switch (id) 
		{   
			// Confirming the wlan warning forces bugreport on and locks it; cancelling unticks
			// wlan, whose listener then restores the bugreport box.
			case SHOW_WLAN_LOG_WARNING:
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.str_copy_wlanlog)
		            .setMessage(R.string.str_copy_wlan_warning)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		            		SharedPreferences settings = getSharedPreferences("Preference", 0);
		            		settings.edit().putString("copy_wlan_log", String.valueOf(1)).commit();
		            		// Saves the bugreport state before forcing it on, matching the direct
		            		// path in the wlan listener.
		            		bugreportValBackup = checkCopyBugreport.isChecked();
		            		bCopyBugreport = true;
		            		bCopyBugreportFirstClicked = true;
		            		checkCopyBugreport.setChecked(true);
		            		checkCopyBugreport.setEnabled(false);
		            	}
		            })
		            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                	checkCopyBugreport.setEnabled(true);
		                	checkCopyWlanlog.setChecked(false);
		                }
		            })
		            .create();
			// OK starts the copy; the dialog is removed from the cache afterwards so the next save
			// builds a fresh one.
			case SHOW_COPY_SD_DIALOG:	 
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.okcancel_4_copytosd)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                	ShowCopyingSdFiles();              
		                	removeDialog(SHOW_COPY_SD_DIALOG);
		                }
		            })
		            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                	removeDialog(SHOW_COPY_SD_DIALOG);
		                }
		            })
		            .create();
			case SHOW_NO_SD_DIALOG:	 
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.okcancel_4_nosdcard)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		                }
		            })
		            .create();
			// OK chains to the unmount prompt, whose OK calls unmount.
			case SHOW_COPY_DONE_DIALOG:	 
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.okcancel_4_copytoSdDone)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	showDialog(SHOW_UNMOUNT_SD_CARD);
		                }
		            })
		            .create();
			case SHOW_UNMOUNT_SD_CARD:	 
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.okcancel_4_unmountsd)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                	unmount();
		                }
		            })
		            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                }
		            })
		            .create();
			case SHOW_MODEM_DIAG_ERR:	 
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle("Error")
		            .setMessage(R.string.okcancel_4_modemdiagerror)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                }
		            })
		        .create();
			case SHOW_NEED_REBOOT:	 
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle("Error")
		            .setMessage(R.string.okcancel_4_needreboot)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		            	}
		            })
		        .create();
			case SHOW_MONITORING_DIALOG:	 
		        return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.str_monitor_dialog_title)
		            .setMessage(R.string.str_monitor_dialog_msg)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		            	}
		            })
		        .create();
			case SHOW_MEMORY_NOT_ENOUGH:
				return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.str_memory_not_enough)
		            .setMessage(R.string.str_memory_not_enough_warning)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		            	}
		            })
		        .create();
			// OK persists "1" and enables copying; Cancel unticks the box, which runs the
			// listener's unticked branch and writes "0" again.
			case SHOW_COPY_BUGREPORT_WARNING:
				return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.str_copy_bugreport)
		            .setMessage(R.string.str_copy_large_data_warning)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		            		SharedPreferences settings = getSharedPreferences("Preference", 0);
		            		settings.edit().putString("copy_bugreport", String.valueOf(1)).commit();
		            		bCopyBugreport = true;
		            	}
		            })
		            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                	SharedPreferences settings = getSharedPreferences("Preference", 0);
		                	checkCopyBugreport.setChecked(false);
		                	settings.edit().putString("copy_bugreport", String.valueOf(0)).commit();
		                	bCopyBugreport = false;
		                }
		            })
		        .create();
			// Same OK/Cancel handling as the bugreport warning, for the copy_tcpdump preference
			// and bCopyTcpdump.
			case SHOW_COPY_TCPDUMP_WARNING:
				return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.str_copy_tcpdump)
		            .setMessage(R.string.str_copy_large_data_warning)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		            		SharedPreferences settings = getSharedPreferences("Preference", 0);
		            		settings.edit().putString("copy_tcpdump", String.valueOf(1)).commit();
		            		bCopyTcpdump = true;
		            	}
		            })
		            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                	SharedPreferences settings = getSharedPreferences("Preference", 0);
		                	checkCopyTcpdump.setChecked(false);
		                	settings.edit().putString("copy_tcpdump", String.valueOf(0)).commit();
		                	bCopyTcpdump = false;
		                }
		            })
		        .create();
			case SHOW_TCPDUMP_RUNNING_WARNING:
				return new AlertDialog.Builder(TestOptions.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.str_copy_tcpdump)
		            .setMessage(R.string.str_tcpdump_still_running_warning)
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) { 
		            	}
		            })
		        .create();
		}	
		// Unknown ids produce no dialog.
		return null;
	}

	/**
	 * Tears down in reverse of setup: stops the observer and bugreport receiver, unregisters
	 * service callbacks before unbinding, and removes the support-check receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "TestOptions.onDestroy");
		// Not read by any of the code above.
		bShowResult = false;
		if (mFileObserver != null)
		{
			mFileObserver.stopWatching();
		}
		if (mBugreportReceiver != null)
		{
			mBugreportReceiver.stop(this);
		}
		// Unbinding happens only when a BBS binder was obtained; a connection that never connected
		// is not unbound here.
		if (mBBoxService != null)
		{
			try {
				mBBoxService.unRegisterIBBSCallback(mIBBSCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (mBBSServiceConnection != null)
			{
				unbindService(mBBSServiceConnection);
			}
		}
		if (mPMService != null)
		{
			try {
				isRegisterIPwlCallback = false;
				mPMService.unregisterIPwlCallback(mIPwlCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "unregisterIPwlCallback exception " + e.toString());
				e.printStackTrace();
			}
			unbindService(mPMServiceConnection);
		}
		// Unregistered without a check because onCreate always registers this receiver.
		unregisterReceiver(bugreportSupportedCheckReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mFileObserver != null)
		{
			mFileObserver.stopWatching();
		}
		Log.i(TAG, "DbgCfgTool onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mFileObserver != null)
		{
			mFileObserver.startWatching();
		}
	}
	
	/**
	 * Resolves the implicit BBS action to one explicit service before binding; if it does not
	 * resolve to exactly one service, nothing is bound and only an error is logged.
	 */
	public void bindBBSService() {
		Intent bindIntent = new Intent("com.fihtdc.bboxsbox.bboxsboxservice");
		try {
			Intent execIntent = transImplicitToExplicit(mContext, bindIntent);

			if (execIntent != null && mBBSServiceConnection != null)
				bindService(execIntent, mBBSServiceConnection, Context.BIND_AUTO_CREATE);
			else
				Log.e(TAG, "can't bind BBS service...");
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Binds the power-log service by explicit component; a SecurityException means the app may not
	 * bind it, so the activity shows a toast and closes.
	 */
	public void bindPMService() {
		try
		{
			Intent bindIntent = new Intent("com.ralneza.PowerMonitor.SaveLog");
			// bind with an explicit component instead of an implicit intent
			final ComponentName cn = new ComponentName("com.ralneza.PowerMonitor", "com.ralneza.PowerMonitor.service.aidl.PowerLogSavingService");
			bindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bindIntent.setComponent(cn);
			bindService(bindIntent, mPMServiceConnection, Context.BIND_AUTO_CREATE);
		}
        catch (SecurityException e)
        {
              Toast.makeText(this, "Do not have psermission to connect to PowerMonitor Service", Toast.LENGTH_SHORT).show();
              finish();
        }
	}

	/**
	 * Turns an implicit service intent into an explicit one when exactly one service matches; zero
	 * or several matches give null.
	 */
	private static Intent transImplicitToExplicit(Context context, Intent implicitIntent) {

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfoList = pm.queryIntentServices(implicitIntent, 0);
		if (resInfoList == null || resInfoList.size() != 1) {
			return null;
		}

		ResolveInfo serviceInfo = resInfoList.get(0);
		ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);

		return explicitIntent;
	}
	
	/**
	 * Queues every file under a folder for media scanning; each folder level sends its own batch
	 * of direct files to scanlogs after recursing into subfolders.
	 */
	private void scanlogfolder(File file) {    	
    	ArrayList<String> pathlist = new ArrayList<String>();
		if (file.isDirectory())
		{
			File[] fs = file.listFiles();
			if (null != fs)
			{
				for (int i = 0;i < fs.length;i++)
				{
					if (fs[i].isDirectory())
					{
						scanlogfolder(fs[i]);
					}
					else
					{
						pathlist.add(fs[i].getAbsolutePath());
					}
				}
				
	    	}
			else
			{
				Log.e(TAG, "Cannot find any files in " + file.getAbsolutePath());
			}
		}
		else
		{
			// A plain file is scanned on its own, as a batch of one.
			pathlist.add(file.getAbsolutePath());
			Log.e(TAG, file.getAbsolutePath() + " is not a dir.");
		}

		// Called even with an empty list, for example for a folder holding only subfolders; the
		// scan call then gets zero paths.
		scanlogs(file, pathlist);
    }
    
    /**
     * Passes the paths to MediaScannerConnection.scanFile with no MIME types, so the scanner
     * determines the types itself; the completion callback does nothing.
     */
    private void scanlogs(File root, ArrayList<String> pathlist) {
    	String[] pathlist2 = pathlist.toArray(new String[0]);
    	
    	if (pathlist2.length != 0)
    	{
    		Log.i(TAG, String.valueOf(pathlist2.length) + " files are scanned under " + root.getAbsolutePath());
    	}
        MediaScannerConnection.scanFile(this, 
        		pathlist2,
        		null,
        		new OnScanCompletedListener() {
            		public void onScanCompleted(String path, Uri uri) {
            		}
        });
    }
}
