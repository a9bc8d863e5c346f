/*
 * Lets the user pick a running process and write its Java heap to an .hprof file. onCreate fills
 * the process spinner from /proc, using getPidCmdline for each name, and builds the destination
 * spinner that sets sdcard_path. A click on the dump button builds a file name from the chosen
 * process and the time, then calls dumpHeap. dumpHeap first removes the oldest .hprof file in the
 * target folder when the rotation limit is reached, then asks the activity manager, through
 * reflection, to write the dump. The rotation limit is read from its text field in onPause and
 * kept in a static field that dumpHeap reads.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DalvikHeapDump extends Activity {
	private final String TAG = "DalvikHeapDump";

	private Spinner mProcessSpinner;

	private Button mBtnDump;

	CheckBox checkAutoDumpHeap;

	Context mContext;

	private final int SHOW_NO_SD_DIALOG = 1;
	/**
	 * Folder that dump files go to. It starts as the internal storage path and is replaced each
	 * time the destination spinner calls onItemSelected.
	 */
	private String sdcard_path = internal_sd_card_path;
	private Spinner spinnerDestination;// destination of dump SD card
	/**
	 * Relative folder that dumpHeap uses when the caller passes an empty path.
	 */
	private static final String internal_memory_path = "./data/";

	/**
	 * Number of .hprof files the destination folder may hold after a dump. It is static so that
	 * the value set in onPause is seen by the static dumpHeap. It starts at 3.
	 */
	static int iHeapFileRotateCount = 3;
	TextView mEditFileRotateCount;

	private static final String internal_sd_card_path = GetStoragePath.sysGetenv_inStorage;
	private static final String external_sd_card_path = GetStoragePath.sysGetenv_exStorage;
	private String source_path = "/data/";
	/**
	 * Entries of the destination spinner. This single entry sits at position 0.
	 */
	private static final String[] destPath = { "internal SD card"};
	

	/**
	 * Pids and their command lines are added in step in onCreate, so one index names one process
	 * in both lists. The spinner shows pidNames, and its selected position indexes pids.
	 */
	private List<String> pids;

	private List<String> pidNames;

	/**
	 * Moves each regular file in /data/misc whose name holds .hprof and contains "pid" followed by
	 * the given pid to /sdcard, adding a dash before the extension, then deletes the source. For
	 * example, pid 42 matches abc_pid42.hprof, which is copied to /sdcard/abc_pid42-.hprof. A
	 * failed copy of one file is printed and the loop goes on to the next file. The return value
	 * is false in every case.
	 */
	private boolean MergeFileToSd(final int pid) {
		File misc_path = new File("/data/misc");
		String[] heapFileList = misc_path.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				if (new File(dir, filename).isFile()) {
					if (filename.indexOf(".hprof") != -1) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});

		for (int k = 0; k < heapFileList.length; k++) {
			if (heapFileList[k].indexOf("pid" + pid) != -1) { /* dumped file of this pid */
				// Base name before .hprof. Both the source path and the /sdcard copy are rebuilt
				// from it.
				String oldFileString = heapFileList[k].substring(0,
						heapFileList[k].indexOf(".hprof"));
				try {
					FileInputStream fs_fis = new FileInputStream(
							"/data/misc/" + oldFileString + ".hprof");
					BufferedInputStream fis = new BufferedInputStream(fs_fis);
					File sdFile = new File("/sdcard/" + oldFileString
							+ "-.hprof");
					sdFile.createNewFile();
					FileOutputStream fos = new FileOutputStream("/sdcard/"
							+ oldFileString + "-.hprof");
					int len = -1;
					byte[] b = new byte[1024];
					while ((len = fis.read(b)) != -1) {
						fos.write(b, 0, len);
					}
					fs_fis.close();
					fis.close();
					fos.close();

					File heapFile = new File(
							"/data/misc/" + oldFileString + ".hprof");

					// The source is removed only after the whole copy and the closes succeed,
					// because any exception jumps to the catch before this line.
					heapFile.delete();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Writes the heap of process pid for the given user to dump_path and returns a message for the
	 * UI. The message is the success text, a storage message when the file can't be opened, or a
	 * generic error for any other failure. An empty dump_path becomes internal_memory_path plus
	 * today's date and .hprof. Before the dump, the rotation step may delete one older .hprof file
	 * from the same folder.
	 */
	static String dumpHeap(final String pid, String user, final String dump_path) {
		String result = "Heap had been successfully dumped~";
		String dumpProcessVal = "";
		if (dump_path.equals("")) {
			String currentDate = DateFormat.getDateInstance().format(new Date());
			dumpProcessVal = internal_memory_path + currentDate + ".hprof";
		} else
			dumpProcessVal = dump_path;
		android.os.ParcelFileDescriptor fd = null;
		File filepath = new File(dumpProcessVal);
		/*** File rotation Start ***/
		final String fileName = dumpProcessVal;
		// Lists the .hprof files in the target's folder, matching the extension
		// case-insensitively. listFiles gives null when that folder can't be read, and rotation is
		// then skipped.
		File[] hprofFiles = new File(fileName).getParentFile()
				.listFiles(new FileFilter() {
					public boolean accept(File file) {
						String filePath = file.getPath().toLowerCase();
						if (filePath.endsWith(".hprof")) {
							return true;
						}
						return false;
					}
				});
		if (hprofFiles != null) {
			int hprofFileCounts = hprofFiles.length;
			Log.e("DbgCfgTool-DumpHeap", "hprof file count :"
					+ hprofFileCounts);
			// The limit is the rotation count kept by this screen. With a limit of 3, when 3 or
			// more .hprof files exist, one is deleted before the new dump. Only one file is
			// removed per call, so an already oversized folder shrinks by one each time.
			if (hprofFileCounts > iHeapFileRotateCount - 1) {
				// too many files: delete the earliest one to make room for the new dump
				int deleteFileIndex = 0;
				// Linear search for the smallest lastModified, starting from the first file. With
				// times 300, 100, 200, the index moves to 1 at i=1 and stays there, so the file
				// with time 100 is deleted. On equal times the earlier array entry is kept.
				long deleteFileLongTime = hprofFiles[deleteFileIndex]
						.lastModified();
				for (int i = 0; i < hprofFileCounts; i++) {
					if (hprofFiles[i].lastModified() < deleteFileLongTime) {
						deleteFileIndex = i;
						deleteFileLongTime = hprofFiles[i].lastModified();
						Log.e("DbgCfgTool-DumpHeap", "process file:"
								+ hprofFiles[deleteFileIndex].getName());
					}
				}
				Log.e("DbgCfgTool-DumpHeap", "remove file:"
						+ hprofFiles[deleteFileIndex].getName()
						+ " for file roatation...");
				hprofFiles[deleteFileIndex].delete();
			}
		}
		/*** File rotation End ***/
		try {
			filepath = new File(dumpProcessVal);
			Log.e("DalvikHeapDump", "dump heap file to:" + dumpProcessVal);
			// MODE_CREATE makes the file if it is absent. A missing or unwritable folder makes
			// open throw FileNotFoundException, which leads to the storage message.
			fd = android.os.ParcelFileDescriptor.open(filepath,
					android.os.ParcelFileDescriptor.MODE_READ_WRITE
							| android.os.ParcelFileDescriptor.MODE_CREATE);
			if (filepath != null) {
				// Read and write are granted to the owner only, because the second argument of
				// each call is true.
				filepath.setReadable(true, true);
				filepath.setWritable(true, true);
			} else
				Log.e("DalvikHeapDump", "heap file handle is null...");

			// Gets the activity manager object by calling the static getDefault on
			// ActivityManagerNative through reflection.
			Object activityManager = ReflectionUtil
					.staticMethodWithReturn("android.app.ActivityManagerNative",
							"getDefault");
			// user is parsed with Integer.valueOf, so a non-numeric string ends up in the generic
			// error branch.
			// Parameter types are given, since the null arguments have no runtime class.
			ReflectionUtil.methodWithReturn(activityManager, "dumpHeap",
					new Class[] { String.class, int.class, boolean.class, boolean.class, boolean.class,
							String.class, String.class, android.os.ParcelFileDescriptor.class,
							android.os.RemoteCallback.class },
					new Object[] { pid, Integer.valueOf(user), true, false, false, null,
							dumpProcessVal, fd, null });
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("DalvikHeapDump", "File can't access! Please check if SD card is inserted! ");
			Log.e("DalvikHeapDump", "error(path:" + dumpProcessVal + "):" + e);
			return "File can't access! Please check if SD card is inserted!";

		} catch (Exception e) {
			e.printStackTrace();

			Log.e("DalvikHeapDump", "Unexpected error occur:" + e);
			return "Unexpected error occur~";
		} finally {
			// The descriptor is closed here on every path, including success, after the reflective
			// dumpHeap call has returned.
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returns at most the first 40 characters of the process command line, or an empty string if
	 * /proc/<pid>/cmdline can't be opened or read. NUL, space and carriage return become newlines,
	 * and whitespace at both ends is trimmed. For a cmdline of com.foo followed by NUL, the result
	 * is com.foo; a second argument would follow after a newline.
	 */
	private String getPidCmdline(String pid) {
		char[] cmdline = new char[40];
		BufferedReader reader;
		String rVal = "";

		try {
			reader = new BufferedReader(new FileReader("/proc/" + pid
					+ "/cmdline"));
			// Zeroing first means any part of the buffer that read left unfilled also becomes
			// newlines, which are then trimmed away.
			for (int i = 0; i < cmdline.length; i++) {
				cmdline[i] = 0;
			}
			reader.read(cmdline);

			for (int i = 0; i < cmdline.length; i++) {
				if (cmdline[i] == 0 || cmdline[i] == 32 || cmdline[i] == 13) {
					cmdline[i] = 10;
				}
			}

			rVal = String.valueOf(cmdline).trim();

			try {
				reader.close();
			} catch (IOException e) {

			}

		} catch (IOException e) {
			// The pid has vanished
			rVal = "";
		}
		return rVal;
	}

	/**
	 * The incoming spinner argument is replaced by the view found under the given id, so callers
	 * must use the returned spinner. The adapter shows the strings in val using the platform's
	 * simple item and drop-down layouts.
	 */
	private Spinner setSpinner(Spinner m_spinner, int layout, String[] val) {
		m_spinner = (Spinner) findViewById(layout);
		ArrayAdapter<String> pidSpinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, val);
		pidSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		m_spinner.setAdapter(pidSpinnerAdapter);
		return m_spinner;
	}

	/**
	 * Handles the dump button. It checks external storage when that is the destination, builds the
	 * output path from the selected process and the current time, and runs the dump with the
	 * auto-dump property forced to 1.
	 */
	class BtnDumpListener implements View.OnClickListener {

		public void onClick(View arg0) {
			// The mount check applies only when the external path is the chosen destination; any
			// other destination goes straight to the dump.
			if (sdcard_path.equals(external_sd_card_path)) {
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// No external Sdcard
					Toast toast = Toast.makeText(mContext, "Please insert SD card", Toast.LENGTH_LONG); 
					toast.show();
					return;
				}
			}
			Calendar now = Calendar.getInstance();
			Date date_now = now.getTime();
			SimpleDateFormat simpleTimeformat = new SimpleDateFormat("HHmmss");
			String Time = simpleTimeformat.format(date_now);

			int i_curSelectIndex = mProcessSpinner.getSelectedItemPosition();
			// Value before the dump, restored at the end so the property keeps the checkbox
			// setting.
			int autoDump = SystemProperties.getInt("persist.sys.dbg_auto_dumpheap", 0);
			
			String pkgName = pidNames.get(i_curSelectIndex);
			// Keeps the text after the last slash, so /system/bin/foo becomes foo, and a name with
			// no slash stays whole. Example: with sdcard_path /sdcard and pkgName com.foo at
			// 14:30:05, the path is /sdcard/com.foo_143005.hprof.
			pkgName = pkgName.substring(pkgName.lastIndexOf("/") + 1);
			// The name uses HHmmss only, so dumps on different days at the same second share a
			// name.
			String path = sdcard_path + "/" + pkgName + "_" + Time + ".hprof";
			// The property is held at 1 during the dumpHeap call below and then set back to the
			// value read before it.
			SystemProperties.set("persist.sys.dbg_auto_dumpheap", "1");	
			
			
			Log.e(TAG, "set systemprop back to specific value" + 
					"(pkgName:" + pkgName+ ";path:"+path+ ";pid:"+ pids.get(i_curSelectIndex) + ")~");
			
			// User is passed as "0". The returned text, whether success or error, is always shown
			// in a toast.
			String result = dumpHeap(pids.get(i_curSelectIndex), "0", path);

			Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
			
			SystemProperties.set("persist.sys.dbg_auto_dumpheap", String.valueOf(autoDump));
		}
	}
	
	/**
	 * Builds the screen: the dump button, the auto-dump checkbox, the rotation field, the
	 * destination spinner and the process spinner filled from /proc. mContext is assigned at the
	 * end and is read only in the click handler, which runs after onCreate returns.
	 */
	@SuppressWarnings("deprecation")
  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dalvik_heap_dump);		
		
		mBtnDump = (Button) findViewById(R.id.btnDumpHeap);
		mBtnDump.setOnClickListener(new BtnDumpListener());
		checkAutoDumpHeap = (CheckBox) findViewById(R.id.checkAutoDumpHeap);
		// The box is checked only when the property is exactly 1; an unset property reads as 0.
		checkAutoDumpHeap.setChecked(SystemProperties.getInt("persist.sys.dbg_auto_dumpheap", 0) == 1);
		checkAutoDumpHeap.setOnCheckedChangeListener(checkAutoDumpHeapListener);

		mEditFileRotateCount = (EditText) findViewById(R.id.editFileRotation);
		// Shows the current static rotation count, which onPause reads back.
		mEditFileRotateCount.setText(String.valueOf(iHeapFileRotateCount));

		spinnerDestination = setSpinner(spinnerDestination,	R.id.sdCardSpinnerDestination, destPath);
		
		
		
		spinnerDestination
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						int index = spinnerDestination
								.getSelectedItemPosition();
						// Position 1 selects the external path. Any other position takes the
						// platform's external storage directory if it can be written, else the
						// internal path.
						if (arg2 == 1) { /* 1 = external memory */
							sdcard_path = external_sd_card_path;
						} else {
							/* if any sdcard mounted, set to external memory */
							try {
								sdcard_path = Environment.getExternalStorageDirectory().toString();					
								File sdcard_path_test = new File(sdcard_path);
								if (sdcard_path_test != null) {
									if (!sdcard_path_test.canWrite()) /* no sdcard mounted, set to internal memory */
										sdcard_path = internal_sd_card_path;
								}
							} catch (Exception e) {
								e.printStackTrace();
								/* no sdcard mounted or no permission, set to internal memory */
								sdcard_path = internal_sd_card_path;
							}
						}


						// Saves the position from getSelectedItemPosition under dest_path in the
						// Preference file.
						getSharedPreferences("Preference", 0).edit()
								.putString("dest_path", String.valueOf(index))
								.commit();
						Log.e(TAG, "SD card destination spinner select index:"+arg2+","+index+",path:"+sdcard_path);
					}

					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		getSharedPreferences("Preference", 0).getString("dest_path", "0");
		// Position 0 is selected on every start.
		spinnerDestination.setSelection(0);

		mProcessSpinner = (Spinner) findViewById(R.id.mProcessSpinner);

		pids = new ArrayList<String>();
		pidNames = new ArrayList<String>();
		// Keeps /proc entries that are directories with all-digit names and a pid above 20.
		File[] pidDirs = new File("/proc/").listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()
						&& pathname.getName().matches("[0-9]*")) {
					if (Integer.valueOf(pathname.getName()) > 20) {
						return true;
					}
				}
				return false;
			}
		});
		if (pidDirs != null) {
			for (int i = 0; i < pidDirs.length; i++) {
				File file = pidDirs[i];
				String cmdline = getPidCmdline(file.getName());
				// Processes whose command line comes back empty, for example because they have
				// exited, are left out. This keeps pids and pidNames the same length.
				if (cmdline == null || cmdline.equals("\n"))
					continue;
				if (cmdline.equals(""))
					continue;
				pids.add(file.getName());
				pidNames.add(cmdline);				
			}
		}
		ArrayAdapter<String> pidSpinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, pidNames);
		pidSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mProcessSpinner.setAdapter(pidSpinnerAdapter);

		mContext = this;
	}

	/**
	 * Only SHOW_NO_SD_DIALOG builds a dialog: an alert whose OK button has an empty handler. Any
	 * other id gives null.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case SHOW_NO_SD_DIALOG:
			return new AlertDialog.Builder(DalvikHeapDump.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.okcancel_4_nosdcard)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}

		return null;
	}

	public void onPause() {
		super.onPause();
		Log.e("DalvikHeapDump","onPause");
		// Non-numeric input, such as a cleared field, keeps the last count. The value is clamped to
		// the range 3..8.
		try {
			// iHeapFileRotateCount is static, so the value kept here is the rotation limit for the
			// next dumpHeap call, also from a new instance of this screen.
			iHeapFileRotateCount = Integer.valueOf(mEditFileRotateCount.getText().toString());
		} catch (NumberFormatException e) {
			Log.e("DalvikHeapDump", "rotation count not a number, keep " + iHeapFileRotateCount);
		}
	  if (iHeapFileRotateCount>8)
	  	iHeapFileRotateCount=8;
	  if (iHeapFileRotateCount<3)
	  	iHeapFileRotateCount=3;		
	}
	
	/**
	 * Writes 1 or 0 to persist.sys.dbg_auto_dumpheap on each toggle, so the box and the property
	 * stay in step. The dump button restores this value after each dump.
	 */
	private CompoundButton.OnCheckedChangeListener checkAutoDumpHeapListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (checkAutoDumpHeap.isChecked()) {			
				SystemProperties.set("persist.sys.dbg_auto_dumpheap", "1");
 			} else {
				SystemProperties.set("persist.sys.dbg_auto_dumpheap", "0");
     	}
		}
	};
}
