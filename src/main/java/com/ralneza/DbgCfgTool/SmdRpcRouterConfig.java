/*
 * Shows six checkboxes, each standing for one bit of the debug_mask parameter of the smd_rpcrouter
 * entry under the driverdebug element of an XML file handled by XmlUtil. onCreate opens the file,
 * decodes the current mask and passes each box its bit so its state matches. When Save is pressed,
 * the listener rebuilds the mask from the boxes, sets it as the element text, saves the document
 * and shows a confirmation dialog. The bit assigned to each box must be the same in onCreate and
 * in the save listener.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.dom4j.Element;

public class SmdRpcRouterConfig extends Activity {
	private static final String TAG = "SmdRpcRouterConfig";
	private CheckBox cbSmdRpcrouterSmemlog;
	private CheckBox cbSmdRpcrouterRtrdbg;
	private CheckBox cbSmdRpcrouterR2rmsg;
	private CheckBox cbSmdRpcrouterR2rraw;
	private CheckBox cbSmdRpcrouterRpcmsg;
	private CheckBox cbSmdRpcrouterNtfymsg;
	private Button btnSmdRpcrouterSave;
	private XmlUtil xmlutil;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smd_rpcrouter_config);

		cbSmdRpcrouterSmemlog = (CheckBox)findViewById(R.id.cbSmdRpcrouterSmemlog);
		cbSmdRpcrouterRtrdbg = (CheckBox)findViewById(R.id.cbSmdRpcrouterRtrdbg);
		cbSmdRpcrouterR2rmsg = (CheckBox)findViewById(R.id.cbSmdRpcrouterR2rmsg);
		cbSmdRpcrouterR2rraw = (CheckBox)findViewById(R.id.cbSmdRpcrouterR2rraw);
		cbSmdRpcrouterRpcmsg = (CheckBox)findViewById(R.id.cbSmdRpcrouterRpcmsg);
		cbSmdRpcrouterNtfymsg = (CheckBox)findViewById(R.id.cbSmdRpcrouterNtfymsg);
		btnSmdRpcrouterSave = (Button)findViewById(R.id.btnSmdRpcrouterSave);
		btnSmdRpcrouterSave.setOnClickListener(new btnSaveListener());

		xmlutil = new XmlUtil();
		// If the file cannot be opened, the boxes keep their layout defaults and no mask is read.
		if(xmlutil.OpenXmlFile() == false)
			return;
		Element elem_Level1 = xmlutil.GetDomElement("//driverdebug", "smd_rpcrouter");
		Element elem_Level2 = xmlutil.GetSubElement(elem_Level1, "parameters", "debug_mask");
		if(elem_Level2 != null)
			Log.e(TAG, "debug_mask = " + elem_Level2.getText());
		if(elem_Level2 == null)
			return;
		// Decimal or hex ("0x3") text, with any spaces or line breaks around it.
		int value = Integer.decode(elem_Level2.getText().trim());
		// Example: the text "0x15" decodes to 21 = 0x10 | 0x04 | 0x01, so the bits for Smemlog,
		// R2rmsg and Rpcmsg are set in the value handed to each box. Text that Integer.decode
		// cannot parse throws NumberFormatException, which is not caught here.
		xmlutil.UpdateButtonState(cbSmdRpcrouterSmemlog, value, 0x01);
		xmlutil.UpdateButtonState(cbSmdRpcrouterRtrdbg, value, 0x02);
		xmlutil.UpdateButtonState(cbSmdRpcrouterR2rmsg, value, 0x04);
		xmlutil.UpdateButtonState(cbSmdRpcrouterR2rraw, value, 0x08);
		xmlutil.UpdateButtonState(cbSmdRpcrouterRpcmsg, value, 0x10);
		xmlutil.UpdateButtonState(cbSmdRpcrouterNtfymsg, value, 0x20);
	}
	/**
	 * Managed-dialog id passed to showDialog; the activity builds the dialog through
	 * onCreateDialog on first use and shows that same dialog again afterwards.
	 */
	static final int DIALOG_SMEMLOG__ID = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_SMEMLOG__ID:
			dialog = new AlertDialog.Builder(SmdRpcRouterConfig.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.str_button_smemlog)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				// The OK button has no action of its own; pressing it only dismisses the dialog.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			return dialog;
		}
		// Any other id gets no dialog.
		return null;
	}
	class btnSaveListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Example: with only the Smemlog and Rtrdbg boxes checked the mask is 0x01 | 0x02 = 3,
			// stored as the decimal text "3", which Integer.decode in onCreate reads back.
			int value_1 = 0x00;
			if(cbSmdRpcrouterSmemlog.isChecked())
				value_1 |= 0x01;
			if(cbSmdRpcrouterRtrdbg.isChecked())
				value_1 |= 0x02;
			if(cbSmdRpcrouterR2rmsg.isChecked())
				value_1 |= 0x04;
			if(cbSmdRpcrouterR2rraw.isChecked())
				value_1 |= 0x08;
			if(cbSmdRpcrouterRpcmsg.isChecked())
				value_1 |= 0x10;
			if(cbSmdRpcrouterNtfymsg.isChecked())
				value_1 |= 0x20;
			Element elem_Level1 = xmlutil.GetDomElement("//driverdebug", "smd_rpcrouter");
			Element elem_Level2 = xmlutil.GetSubElement(elem_Level1, "parameters", "debug_mask");
			if(elem_Level2 != null) {
				Log.e(TAG, "debug_mask=" + String.valueOf(value_1));
				elem_Level2.setText(String.valueOf(value_1));
			}
			// The document is saved and the dialog shown even when no debug_mask element was
			// found, in which case the mask was not written.
			xmlutil.SaveDocToXmlFile();
			showDialog(DIALOG_SMEMLOG__ID);
		}
	}

}
