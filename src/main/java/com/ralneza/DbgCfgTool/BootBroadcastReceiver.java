/*
 * When boot completes, applies pending and default debug settings. It first moves a staged log
 * config into place. Then, based on a default-settings XML under /system/etc and some preference
 * flags, it sends broadcasts to this app's own receivers to enable host ramdump, SSR ramdump and
 * qxdm logging. Last, it starts tcpdump if that was asked for at boot. The three enable...WhenBoot
 * checks share one gate: the XML must exist and be readable, and a user preference of "1"
 * overrides the default.
 */
package com.ralneza.DbgCfgTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class BootBroadcastReceiver extends BroadcastReceiver {
	String TAG = "BootBroadcastReceiver";
	
	/**
	 * A value of "1" under the BootUpdate keys means the default was already applied at boot;
	 * onReceive writes it after sending the matching broadcast.
	 */
	public static final String PREF_KEY_BOOT_UPDATE_HOST_RAMDUMP = "BootUpdateHostRamdump";
	/**
	 * A value of "1" under the UserUpdate keys means the user changed the setting, which stops the
	 * XML default from being applied.
	 */
	public static final String PREF_KEY_USER_UPDATE_HOST_RAMDUMP_ENABLE = "UserUpdateHostRamdumpEnable";
	
	public static final String PREF_KEY_BOOT_UPDATE_SSR_RAMDUMP = "BootUpdateSsrRamdump";
	public static final String PREF_KEY_USER_UPDATE_SSR_RAMDUMP_ENABLE = "UserUpdateSsrRamdumpEnable";
	
	public static final String PREF_KEY_USER_UPDATE_QXDM_ENABLE = "UserUpdateQxdmEnable";
	
	private static final String PATH_DEFAULT_SETTING_FILE = "/system/etc/DbgCfgTool_DefaultSetting.xml";
	
	boolean enableHostRamdumpWhenBoot(Context context) {
		File f = getDefaultSettingFile();
		if(null == f) {
			return false;
		}
		
		if("1".equals(Utils.getPreference(context, PREF_KEY_USER_UPDATE_HOST_RAMDUMP_ENABLE))) {
			return false;
		}
		if("1".equals(Utils.getPreference(context, PREF_KEY_BOOT_UPDATE_HOST_RAMDUMP))) {
			return false;
		}
		
		try {
			Properties prop = new Properties();
	    	prop.loadFromXML(new FileInputStream(f));
	    	// Only the exact string "1" enables; a missing key, "true", any other value, or a
	    	// parse or read failure caught below all give false.
	    	boolean result = "1".equals(prop.getProperty("HostRamdumpDefaultEnabled"));
	    	if(result) {
	    		return true;
	    	} else {
	    		return false;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
	}
	
	boolean enableQxdmWhenBoot(Context context) {
		File f = getDefaultSettingFile();
		if(null == f) {
			return false;
		}
		
		// There is no boot-applied flag here, unlike the ramdump checks, so this default is
		// broadcast again on every boot until the user preference is "1".
		if("1".equals(Utils.getPreference(context, PREF_KEY_USER_UPDATE_QXDM_ENABLE))) {
			return false;
		}
		
		try {
			Properties prop = new Properties();
	    	prop.loadFromXML(new FileInputStream(f));
	    	boolean result = "1".equals(prop.getProperty("QxdmDefaultEnabled"));
	    	if(result) {
	    		return true;
	    	} else {
	    		return false;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
	}
	
	boolean enableSsrRamdumpWhenBoot(Context context) {
		File f = getDefaultSettingFile();
		if(null == f) {
			return false;
		}
		
		if("1".equals(Utils.getPreference(context, PREF_KEY_USER_UPDATE_SSR_RAMDUMP_ENABLE))) {
			return false;
		}
		
		if("1".equals(Utils.getPreference(context, PREF_KEY_BOOT_UPDATE_SSR_RAMDUMP))) {
			return false;
		}
		
		try {
			Properties prop = new Properties();
	    	prop.loadFromXML(new FileInputStream(f));
	    	boolean result = "1".equals(prop.getProperty("SsrRamdumpDefaultEnabled"));
	    	if(result) {
	    		return true;
	    	} else {
	    		return false;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
	}
	
	File getDefaultSettingFile() {
		File f = new File(PATH_DEFAULT_SETTING_FILE);
		// A null return makes each caller skip its default instead of failing.
		if((f.exists()) && (f.canRead())) {
			return f;
		} else {
			return null;
		}
	}

	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(TAG, "BOOT_COMPLETE");

			// LogConfig is a staged file in this app's private files directory. It is deleted only
			// after the copy succeeds, so a failed copy leaves it in place to be retried on the
			// next boot.
			File file = context.getFileStreamPath("LogConfig");
			if (file.exists()) {
				try {
					Utils.copyFile(file.getPath(), logger_config.log_config);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(enableHostRamdumpWhenBoot(context)) {
				Log.d(TAG, "Default enable host ramdump.");
				Intent intentRamdump = new Intent("fih.dbgcfgtool.ramdump");
				intentRamdump.setPackage(context.getPackageName());
				intentRamdump.putExtra("enable", true);
				context.sendBroadcast(intentRamdump);
				// Storing "1" after sending makes the default a one-time action: on the next boot
				// enableHostRamdumpWhenBoot sees the flag and returns false.
				Utils.setPreference(context, PREF_KEY_BOOT_UPDATE_HOST_RAMDUMP, "1");
			}
			
			if(enableSsrRamdumpWhenBoot(context)) {
				Log.d(TAG, "Default enable SSR ramdump.");
				Intent intentRamdumpSsr = new Intent("fih.dbgcfgtool.ramdump_ssr");
				intentRamdumpSsr.setAction("fih.dbgcfgtool.ramdump_ssr");
				intentRamdumpSsr.setPackage(context.getPackageName());
				intentRamdumpSsr.putExtra("enable", true);
				context.sendBroadcast(intentRamdumpSsr);
				Utils.setPreference(context, PREF_KEY_BOOT_UPDATE_SSR_RAMDUMP, "1");
			}
			
			if(enableQxdmWhenBoot(context)) {
				Log.d(TAG, "Default enable qxdm logs.");
				Intent intentQxdm = new Intent("fih.dbgcfgtool.ENABLE_LOG");
				intentQxdm.setPackage(context.getPackageName());
				intentQxdm.putExtra("enable_qxdm_log",
						true);
				context.sendBroadcast(intentQxdm);
			}

			// Mode 0 is MODE_PRIVATE, and a missing key reads as "0", so tcpdump starts only when
			// the flag was stored as "1".
			if ("1".equals(context.getSharedPreferences("Preference", 0).getString(TcpdumpTool.BOOT_RUN_PREFERENCE_KEY, "0"))) {
				Log.d(TAG, "Start tcpdump after boot.");
				TcpdumpTool.startTcpdump(context);
			}
		}

	}
}
