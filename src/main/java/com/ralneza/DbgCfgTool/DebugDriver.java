/*
 * Shows a settings screen of preferences loaded from the debug_driver_settings XML resource;
 * LINUX_MODULES is a static array holding one module name.
 */
package com.ralneza.DbgCfgTool;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class DebugDriver extends PreferenceActivity {
	
	static final String[] LINUX_MODULES = { "SMD_RPCROUTER" };
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.debug_driver_settings);
    }
     
}
