/*
 * Shows this app's own version name in red on the about screen and reuses the main options menu,
 * where the settings item is taken as handled without doing anything.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		
		PackageInfo info = null;
		try {
			// Flags 0 asks only for the basic package info, which is enough to read versionName
			// for this app's own package.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = info.versionName;
		TextView version_card_text = (TextView) findViewById(R.id.text_about);
		version_card_text.setText("Version:" + version);
		// The one-argument setTextSize takes scaled pixels, so this is 20sp.
		version_card_text.setTextSize(20);
		version_card_text.setTextColor(Color.RED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Returning true marks the settings item as handled, so nothing further happens for
			// it.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
