/*
 * Settings screen whose preference list is loaded entirely from the linux_android_debug XML
 * resource.
 */
package com.ralneza.DbgCfgTool;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LinuxAndroidDebug extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.linux_android_debug);
    }
}
