/*
 * Settings screen that shows the preferences declared in the modem_conf XML resource and does
 * nothing more.
 */
package com.ralneza.DbgCfgTool;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ModemConf extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.modem_conf);
    } 
}
