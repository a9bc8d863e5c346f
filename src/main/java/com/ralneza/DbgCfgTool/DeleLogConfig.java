/*
 * Shows three radio choices and a delete button, and asks for confirmation before removing log
 * folders. A button press maps the checked choice to dialog id 1, 2 or 3 and passes it to
 * showDialog. The activity then calls onCreateDialog with that id to build the confirmation
 * dialog. Pressing OK calls Utils.deleteFolder on one or both logger_config paths, and Cancel only
 * writes a debug line. If no choice is checked, the press does nothing.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class DeleLogConfig extends Activity{
	/**
	 * Holds the three choices; its checked id is compared against the ids of the three buttons
	 * below.
	 */
	private RadioGroup rgDeleteChoice ; 
	private RadioButton radioDeleteAll ;
	private RadioButton radioDeleteData ;
	private RadioButton radioDeleteSd ;
	private Button btnDelete;
	/**
	 * Log tag, used only for the line written when a dialog is cancelled.
	 */
	private final static String tag="Layout02";      
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dele_log_config);
		rgDeleteChoice= (RadioGroup)findViewById(R.id.radioGroup1);
		radioDeleteAll = (RadioButton)findViewById(R.id.radio0);
		radioDeleteData = (RadioButton)findViewById(R.id.radio1);
		radioDeleteSd = (RadioButton)findViewById(R.id.radio2);
		btnDelete = (Button) findViewById(R.id.button2);
      
		// The listener reads the checked choice when pressed, not when registered, so changes to
		// the selection made later still count.
		btnDelete.setOnClickListener(new btnSaveListen());
	}
	
	/**
	 * getCheckedRadioButtonId returns -1 when nothing is checked, which matches none of the three
	 * ids, so no dialog is shown and nothing is deleted.
	 */
	class btnSaveListen implements OnClickListener{ 
		public void onClick(View v){
			int radioButtonId;
			radioButtonId = rgDeleteChoice.getCheckedRadioButtonId();
			if (radioButtonId == radioDeleteAll.getId())
				showDialog(1);
			else if (radioButtonId == radioDeleteData.getId())
				showDialog(2);
			else if (radioButtonId == radioDeleteSd.getId())
				showDialog(3);
		}
	}
	
	/**
	 * The activity calls this only the first time a given id is shown and reuses that dialog
	 * afterwards. Any id other than 1, 2 or 3 falls through the switch and returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch(id) {
		// The three cases build the same dialog; OK deletes what the id names: 1 all logs, 2 the
		// logs in /data/logs, 3 the logs on the SD card.
		case 1:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon)
				   .setTitle(R.string.okcancel_deletelog)
				   .setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both folders are cleared one after the other in this click; the second
						// call is not skipped if the first folder is missing.
						Utils.deleteFolder(logger_config.DATA_PATH);
						Utils.deleteFolder(logger_config.SDCARD_PATH);
					}
				})
				   .setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {         	  
						Log.d(tag, "======cancle operate==========");
					}
				});
				   dialog = builder.create();
				   break;         
			case 2:builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon)
				   .setTitle(R.string.okcancel_deletelog)
				   .setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Utils.deleteFolder(logger_config.DATA_PATH);
						}
					})
				   .setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {         	  
						Log.d(tag, "======cancle operate==========");
					}
				});
			dialog = builder.create();
			break;     	   
			case 3:builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon)
				   .setTitle(R.string.okcancel_deletelog)
				   .setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Utils.deleteFolder(logger_config.SDCARD_PATH);
					}
				})
				   .setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {         	  
						Log.d(tag, "======cancle operate==========");
					}
				});
			dialog = builder.create();
			break;  


		}
		return dialog;
	}
}
