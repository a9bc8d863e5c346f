/*
 * Handles debug-configuration broadcasts. It installs qxdm diag.cfg files into the folders given
 * by GetStoragePath and copies a DbgCfgTool log config into place. It also turns string-valued
 * enable requests into typed broadcasts for this app's own qxdm logging and SSR ramdump receivers.
 * onReceive stores the context in mContext before anything else, because copyQxdmConfig reads it.
 * Each if is tested separately, so several branches can run for one intent, and the file helpers
 * log failures rather than throw, so callers carry on after a failed copy.
 */
package com.ralneza.DbgCfgTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DMCReceiver extends BroadcastReceiver {

	String TAG = "DMC_DbgCfgTool";
	
	/**
	 * Set at the start of every onReceive; it holds the context of the most recent broadcast.
	 */
	private Context mContext;

	private void InstallApk(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * try-with-resources closes both streams on every path, and the loop stops when read returns
	 * -1 at end of file.
	 */
	private void copyFile(String source, String target) {
		File sourceFile = new File(source);
		File targetFile = new File(target);
		try (InputStream in = new FileInputStream(sourceFile);
				OutputStream out = new FileOutputStream(targetFile)) {

			byte[] buffer = new byte[1024];
			int count = 0;

			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			Log.e(TAG,"copy files from " + source + " to " + target);
		} catch (FileNotFoundException e) {
			Log.d(TAG,"FileNotFoundException occurred when copy " + source + " to " + target);
		} catch (IOException e) {
			Log.e(TAG,"IOException occurred when copy " + source + " to " + target, e);
		}
		return;
	}

	// overwrite: replace existing diag.cfg files instead of only creating missing ones
	private void copyQxdmConfig(String source, boolean overwrite) {
		File folder = new File(source);
		File[] listOfFiles = null;
		String targetSource = "";
		File qxdmConfig = null;
		String apkFolderPath = mContext.getCacheDir().getPath() + "/GetLogApk/";

		File apkFolder = new File(apkFolderPath);
		if (apkFolder == null || (false == apkFolder.exists())) {
			apkFolder.mkdirs();
		}

		// The extension match ignores case, so both a.cfg and B.CFG qualify. If several files
		// match, only the first in listFiles order is used, and File does not define that order.
		listOfFiles = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".cfg");
			}
		});

		if (listOfFiles != null && listOfFiles.length > 0) {
			targetSource = listOfFiles[0].getPath();
			qxdmConfig = new File(targetSource);
		} else {
			Log.e(TAG, "There is no qxdm config is found!");
		}

		// If no config is found, the qxdm logging preference is stored as "false" and nothing is
		// copied.
		if (qxdmConfig == null || (false == qxdmConfig.exists())) {
			Utils.setPreference(mContext, "enable_qxdm_logging", "false");
			writeGetLogApkFile("false");
			return;
		}

		Utils.setPreference(mContext, "enable_qxdm_logging", "true");
		writeGetLogApkFile("true");
		
		// Calling setReadable, setWritable and setExecutable with ownerOnly false grants the
		// permission to all users, not just the owner, for these folders and files.
		File qxdmFolder = new File(GetStoragePath.getQxdmFolderPath());
		if (false == qxdmFolder.exists()) {
			qxdmFolder.mkdirs();
			qxdmFolder.setReadable(true, false);
			qxdmFolder.setWritable(true, false);
			qxdmFolder.setExecutable(true, false);
		}

		File qxdmDiagCfg = new File(GetStoragePath.getQxdmFolderPath()
				+ "diag.cfg");
		// Without overwrite an existing diag.cfg is kept, and with overwrite it is replaced; the
		// mdm and qsc copies below follow the same rule.
		if (false == overwrite) {
			if ((false == qxdmDiagCfg.exists())) {
				copyFile(targetSource, qxdmDiagCfg.getPath());
			}
		} else {
			copyFile(targetSource, qxdmDiagCfg.getPath());
		}

		// The copy in the cache GetLogApk folder is always written, whatever overwrite says.
		copyFile(targetSource, apkFolderPath + "diag.cfg");
		// The permissions are set again even when the copy was skipped, so a kept file is opened
		// up as well.
		qxdmDiagCfg.setReadable(true, false);
		qxdmDiagCfg.setWritable(true, false);
		qxdmDiagCfg.setExecutable(true, false);
		File mdmFolder = new File(GetStoragePath.getQxdmFolderPath() + "mdm/");
		if (false == mdmFolder.exists()) {
			mdmFolder.mkdirs();
			mdmFolder.setReadable(true, false);
			mdmFolder.setWritable(true, false);
			mdmFolder.setExecutable(true, false);
		}
		File mdmDiagCfg = new File(GetStoragePath.getQxdmFolderPath()
				+ "mdm/diag.cfg");
		if (false == overwrite) {
			if (false == mdmDiagCfg.exists()) {
				copyFile(targetSource, mdmDiagCfg.getPath());
			}
		} else {
			copyFile(targetSource, mdmDiagCfg.getPath());
		}

		mdmDiagCfg.setReadable(true, false);
		mdmDiagCfg.setWritable(true, false);
		mdmDiagCfg.setExecutable(true, false);
		File qscFolder = new File(GetStoragePath.getQxdmFolderPath() + "qsc/");
		if (false == qscFolder.exists()) {
			qscFolder.mkdirs();
			qscFolder.setReadable(true, false);
			qscFolder.setWritable(true, false);
			qscFolder.setExecutable(true, false);
		}

		File qscDiagCfg = new File(GetStoragePath.getQxdmFolderPath()
				+ "qsc/diag.cfg");
		if (false == overwrite) {
			if (false == qscDiagCfg.exists()) {
				copyFile(targetSource, qscDiagCfg.getPath());
			}
		} else {
			copyFile(targetSource, qscDiagCfg.getPath());
		}

		qscDiagCfg.setReadable(true, false);
		qscDiagCfg.setWritable(true, false);
		qscDiagCfg.setExecutable(true, false);
	}

	private void unZipFile(String zipFilePath, String unzipFilePath) {
		String entryName = null;

		try {
			FileInputStream fis = new FileInputStream(zipFilePath);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					fis));

			// Adding "x" and taking the parent gives the directory that unzipFilePath plus an
			// entry name really lands in. For example, "/sdcard/out/" gives "/sdcard/out", while
			// "/sdcard/out" gives "/sdcard", because its entries become siblings such as
			// "/sdcard/outa".
			File baseFolder = new File(unzipFilePath + "x").getAbsoluteFile().getParentFile();
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				entryName = entry.getName();
				File outputFile = new File(unzipFilePath + entryName);
				// An entry whose canonical path leaves the base, such as "../a", is skipped; the
				// rest of the archive is still extracted.
				if (!isInsideFolder(baseFolder, outputFile)) {
					Log.e(TAG,"skip zip entry outside of " + unzipFilePath + ": " + entryName);
					continue;
				}
				Log.d(TAG,"unzip file path:" + unzipFilePath + entryName);
				// An entry that already exists on disk is left as it is: it is neither overwritten
				// nor given new permissions.
				if (!outputFile.exists()) {
					if (entry.isDirectory()) {
						outputFile.mkdirs();
					} else {

						byte[] buffer = new byte[1024];
						int count = -1;
						FileOutputStream fos = new FileOutputStream(outputFile);
						BufferedOutputStream bos = new BufferedOutputStream(
								fos, 1024);

						// zis.read returns -1 at the end of the current entry, not of the whole
						// archive, so this loop copies exactly one entry.
						while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, count);
						}

						bos.flush();
						bos.close();
					}

					outputFile.setReadable(true, false);
					outputFile.setWritable(true, false);
					outputFile.setExecutable(true, false);
				}

			}
			zis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links. The
	 * separator-terminated prefix stops sibling names from passing: with base "/data/out",
	 * "/data/out/a" passes and "/data/outside" fails, while the base itself passes through equals.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	private void writeGetLogApkFile(String guiState){
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String action = intent.getAction();
		// Both path extras go through Utils.validateFilename, and each DMC branch below runs only
		// when its result is non-null.
		String qxdm_config_path = Utils.validateFilename(intent.getStringExtra("qxdm_config_path"));
		String log_config_path = Utils.validateFilename(intent.getStringExtra("log_config_path"));

		Log.d(TAG,"DMC Receiver " + intent.getAction() + ", "
				+ intent.getExtras());

		if (action.equals("fih.dbgcfgtool.CHANGE_QXDM_LOGGING")) {
			String enable = intent.getStringExtra("enable");
			// Only the exact lowercase string "true" enables; "TRUE", a missing extra or any other
			// value takes the disable path.
			if ("true".equals(enable)) {
				// overwrite is false here, so any diag.cfg already in the qxdm folders is kept.
				copyQxdmConfig("/system/etc/", false);
			} else {
				Utils.setPreference(mContext, "enable_qxdm_logging", "false");
				writeGetLogApkFile("false");
			}
		}

		// Copy the given QXDM config into the QXDM log folders
		if (action.equals("fih.dbgcfgtool.DMC") && qxdm_config_path != null) {
			Log.d(TAG, "Get intent of QXDM");
			Log.d(TAG, action + " | " + qxdm_config_path);
			try {

				// The qxdm folder is cleared through Utils.deleteFolder before it and its mdm and
				// qsc subfolders are recreated. An exception at any step skips the remaining
				// copies, but the finished message is still logged.
				Utils.deleteFolder(GetStoragePath.getQxdmFolderPath());

				File folder = new File(GetStoragePath.getQxdmFolderPath());

				folder.mkdirs();
				File mdmFolder = new File(GetStoragePath.getQxdmFolderPath()
						+ "mdm/");
				mdmFolder.mkdirs();
				File qscFolder = new File(GetStoragePath.getQxdmFolderPath()
						+ "qsc/");
				qscFolder.mkdirs();

				Utils.copyFile(qxdm_config_path,
						GetStoragePath.getQxdmFolderPath() + "diag.cfg");
				Utils.copyFile(qxdm_config_path,
						GetStoragePath.getQxdmFolderPath() + "mdm/diag.cfg");
				Utils.copyFile(qxdm_config_path,
						GetStoragePath.getQxdmFolderPath() + "qsc/diag.cfg");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Setting QXDM is finished");
		}
		// Setting DbgCfgTool log
		if (action.equals("fih.dbgcfgtool.DMC") && log_config_path != null) {
			Log.d(TAG, "Get intent of DbgCfgTool");
			Log.d(TAG, action + " | " + log_config_path);
			try {
				Utils.copyFile(log_config_path, logger_config.log_config);
				// Logging restarts only if it is already on, so a running logger picks up the new
				// config and a stopped logger stays stopped.
				if (logger_config.isLogEnabled(mContext)) {
					logger_config.restartLogging(mContext);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Setting DbgCfgTool is finished");
		}
		// Forward QXDM and SSR enable/disable commands from DM.
		if (action.equals("com.fihtdc.action.DMC.NewValueSet")) {
			Log.d(TAG,"com.fihtdc.action.DMC.NewValueSet");
			
			Boolean enable_qxdm = false;
			Boolean enable_ssr = false;
			Intent intentToQxdmAction = null;
			
			String getStrForQxdm = intent.getStringExtra("enable_qxdm");
			String getStrForSsr = intent.getStringExtra("enable_ssr");
			
			// A null Boolean means the extra was absent, and then no broadcast is sent for that
			// feature. Boolean.valueOf returns true only for "true" in any letter case, so "yes"
			// or "1" becomes false and sends a disable request.
			if(null==getStrForQxdm) {
				enable_qxdm = null;
			} else {
				enable_qxdm = Boolean.valueOf(intent.getStringExtra("enable_qxdm"));
			}
			
			if(null==getStrForSsr) {
				enable_ssr = null;
			} else {
				enable_ssr = Boolean.valueOf(intent.getStringExtra("enable_ssr"));
			}
			
			if (enable_qxdm!=null) {
				intentToQxdmAction = new Intent();
				intentToQxdmAction.setPackage(mContext.getPackageName());
				
				if (enable_qxdm) {
					intentToQxdmAction.setAction("fih.dbgcfgtool.ENABLE_LOG");
					intentToQxdmAction.putExtra("enable_qxdm_log", true);
					// getExtras cannot be null here, because enable_qxdm was read from it. Each
					// optional extra is forwarded only when present: flags are converted with
					// Boolean.valueOf and paths are passed on as strings.
					if (intent.getExtras().containsKey("use_original_config"))
						intentToQxdmAction.putExtra("use_original_config",
								Boolean.valueOf(intent.getStringExtra("use_original_config")));
					if (intent.getExtras().containsKey("replace_config"))
						intentToQxdmAction.putExtra("replace_config",
								Boolean.valueOf(intent.getStringExtra("replace_config")));
					if (intent.getExtras().containsKey("get_log_apk"))
						intentToQxdmAction.putExtra("get_log_apk",
								Boolean.valueOf(intent.getStringExtra("get_log_apk")));
					if (intent.getExtras().containsKey("config_path"))
						intentToQxdmAction.putExtra("config_path",
								intent.getStringExtra("config_path"));
					if (intent.getExtras().containsKey("use_default_qxdm_config"))
						intentToQxdmAction.putExtra("use_default_qxdm_config",
								Boolean.valueOf(intent.getStringExtra("use_default_qxdm_config")));
					if (intent.getExtras().containsKey("qxdm_filter_path"))
						intentToQxdmAction.putExtra("qxdm_filter_path",
								intent.getStringExtra("qxdm_filter_path"));
					if (intent.getExtras().containsKey("qxdm_log_path"))
						intentToQxdmAction.putExtra("qxdm_log_path",
								intent.getStringExtra("qxdm_log_path"));
					if (intent.getExtras().containsKey("set_qxdm_boot_run"))
						intentToQxdmAction.putExtra("set_qxdm_boot_run",
								Boolean.valueOf(intent.getStringExtra("set_qxdm_boot_run")));
					if (intent.getExtras().containsKey("qxdm_boot_run_value"))
						intentToQxdmAction.putExtra("qxdm_boot_run_value",
								Boolean.valueOf(intent.getStringExtra("qxdm_boot_run_value")));
				} else {
					// The disable request forwards a different set of optional extras: it adds
					// restore_release_config and leaves out every path extra and the original or
					// default config flags.
					intentToQxdmAction.setAction("fih.dbgcfgtool.DISABLE_LOG");
					intentToQxdmAction.putExtra("stop_qxdm_logging", true);
					if (intent.getExtras().containsKey("replace_config"))
						intentToQxdmAction.putExtra("replace_config",
								Boolean.valueOf(intent.getStringExtra("replace_config")));
					if (intent.getExtras().containsKey("get_log_apk"))
						intentToQxdmAction.putExtra("get_log_apk",
								Boolean.valueOf(intent.getStringExtra("get_log_apk")));
					if (intent.getExtras().containsKey("restore_release_config"))
						intentToQxdmAction.putExtra("restore_release_config",
								Boolean.valueOf(intent.getStringExtra("restore_release_config")));
					if (intent.getExtras().containsKey("set_qxdm_boot_run"))
						intentToQxdmAction.putExtra("set_qxdm_boot_run",
								Boolean.valueOf(intent.getStringExtra("set_qxdm_boot_run")));
					if (intent.getExtras().containsKey("qxdm_boot_run_value"))
						intentToQxdmAction.putExtra("qxdm_boot_run_value",
								Boolean.valueOf(intent.getStringExtra("qxdm_boot_run_value")));
				}
				
				Log.d(TAG,"newValueSet: action = " + intentToQxdmAction.getAction() + " , enable=" + enable_qxdm);
				// Every extra on the outgoing intent is logged before sending, so the exact
				// request passed on can be traced.
				Set<String> extra_key_set = intentToQxdmAction.getExtras().keySet();
				for (String key : extra_key_set) {
					Log.d(TAG,"newValueSet: " + intentToQxdmAction.getAction() + " , " + key + "=" +intentToQxdmAction.getExtras().get(key));
				}
				// Sending through the application context with setPackage set keeps the broadcast
				// within this app.
				mContext.getApplicationContext().sendBroadcast(intentToQxdmAction);
			}
			
			if(enable_ssr!=null) {
				Intent intentToRamdumpSsr = new Intent("fih.dbgcfgtool.ramdump_ssr");
				intentToRamdumpSsr.setPackage(mContext.getPackageName());
				// The Boolean is forwarded as given, true or false, so this one action both
				// enables and disables SSR ramdump.
				intentToRamdumpSsr.putExtra("enable", enable_ssr);
				
				Log.d(TAG,"newValueSet: action = " + intentToRamdumpSsr.getAction() + " , enable=" + enable_ssr);
				Set<String> extra_key_set = intentToRamdumpSsr.getExtras().keySet();
				for (String key : extra_key_set) {
					Log.d(TAG,"newValueSet: " + intentToRamdumpSsr.getAction() + " , " + key + "=" +intentToRamdumpSsr.getExtras().get(key));
				}
				mContext.getApplicationContext().sendBroadcast(intentToRamdumpSsr);
			}
	
			
		}
	}
}
