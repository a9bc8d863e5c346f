/*
 * Handles system broadcasts for the debug tool. A secret-code broadcast is matched by its URI
 * host: the code read from a file, or a built-in default, opens FunctionList in a new task, while
 * two fixed codes switch on audio debug parameters through AudioManager. Storage-full stops
 * logging through logger_config, and storage-low is only logged. Boot-completed starts
 * DbgSystemService, mirrors the current log status into debug.dbgcfgtool.enabled and logs the
 * ramdump settings.
 */
package com.ralneza.DbgCfgTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class DbgCfgToolBasicReceiver extends BroadcastReceiver {
	private final String TAG = "DbgCfgToolBasicReceiver";

	private final String mAudioDBGH = "283463244";

	private final String mAudioDBGK = "283463245";

	/**
	 * Set at the start of each onReceive call, before the storage-full and boot branches use it.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		Log.d(TAG, "DbgCfgTool Receiver " + intentAction + ", " + intent.getExtras());
		mContext = context;

		if (intentAction.equals("android.provider.Telephony.SECRET_CODE")) {
			Uri uri = intent.getData();
			if (uri != null) {
				String secretCode = getDefaultSecretCode();
					

				// The configured code is checked first, so if the file holds one of the audio
				// codes, the tool is launched instead.
				if (uri.getHost().equals(secretCode)) {
					Log.i(TAG, "Prepare to launch DbgCfgTool........." + secretCode);
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.setClass(context, FunctionList.class);
					// A new-task flag is needed because the start comes from a receiver context,
					// not an activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);

				} else if (uri.getHost().equals(mAudioDBGH)) {
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setParameters("audio_dbg_h=true;");

					Log.d(TAG, "!! Set Audio DBG H = true ," + mAudioDBGH);
				} else if (uri.getHost().equals(mAudioDBGK)) {
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setParameters("audio_dbg_k=true;");

					Log.d(TAG, "!! Set Audio DBG K = true ," + mAudioDBGK);
				}
			}
		} else if (intentAction.equals("android.intent.action.DEVICE_STORAGE_FULL")) {

			Log.e(TAG, "receive intent android.intent.action.DEVICE_STORAGE_FULL, stop logcat...");
			logger_config.stopLogging(mContext); /* just stop logging */
		} else if (intentAction.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
			Log.e(TAG, "receive memory low intent(android.intent.action.DEVICE_STORAGE_LOW)....");
		} else if (intentAction.equals("android.intent.action.BOOT_COMPLETED")) {
			Log.e("DbgCfgTool", "receive boot_complete intent...");

			Intent myIntent = new Intent();
			myIntent.setClass(mContext, DbgSystemService.class);
			myIntent.setAction("action.registerReceiver");
			mContext.startService(myIntent);

			/*** Get current system log enabled status Start ***/
			try {
				boolean curLogEnabled = logger_config.isLogEnabled(mContext);
				Log.e(TAG, "BOOT_COMPLETED: current log status is "
						+ curLogEnabled);
				// The property gets the text true or false. If isLogEnabled throws, the property
				// is left unchanged and the error is logged.
				if (curLogEnabled)
					SystemProperties.set(
							"debug.dbgcfgtool.enabled",
							"true");
				else
					SystemProperties.set(
							"debug.dbgcfgtool.enabled",
							"false");
			} catch (Exception e) {

				Log.e(TAG, "Error get property", e);
			}
			/*** Get current system log enabled status End ***/

			try {
				// Only logs the two ramdump values. Any exception from reading them is logged and
				// does not stop the receiver.
				Log.e(TAG, "SSR Ramdump=" + Utils.getRamdumpSsr() + ", Host Ramdump="
						+ Utils.getRamdumpHost());
			} catch (Exception e) {
				Log.e(TAG, "Error get property", e);
			}
		}

	}
	
  /**
   * Returns the trimmed first line of /system/etc/DbgCfgToolScretCode when the file exists and
   * Utils.readLinesFromFile gives non-null, otherwise the built-in default.
   */
  private String getDefaultSecretCode() {

		String secret_code = "324";
		File file = new File("/system/etc/DbgCfgToolScretCode");
		if (file.exists()) {
			String[] rLineData = Utils.readLinesFromFile(file);
			if(rLineData!=null){
		    secret_code = rLineData[0].trim();
			}
    
	  }
		return secret_code;    
		        		
  }
}
