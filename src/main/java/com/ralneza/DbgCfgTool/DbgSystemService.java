/*
 * Keeps one storage receiver registered at run time for as long as the service lives. A start with
 * the register action creates and registers it. Later starts find the field set and leave it
 * alone, and onDestroy unregisters it. START_STICKY asks the system to recreate a killed service.
 * The recreated service gets a null intent, so nothing is registered until a register action
 * arrives again.
 */
package com.ralneza.DbgCfgTool;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Started on boot with "action.registerReceiver": keeps a DbgCfgToolBasicReceiver registered at
 * run time for the storage broadcasts, which manifest receivers no longer get.
 */
public class DbgSystemService extends Service {
    private static final String TAG = "DbgSystemService";
    /**
     * Null until the first register start. The null check in onStartCommand relies on this, so a
     * second start cannot register a duplicate receiver.
     */
    private DbgCfgToolBasicReceiver mStorageReceiver = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "action.registerReceiver".equals(intent.getAction()) && mStorageReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DEVICE_STORAGE_FULL);
            filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
            mStorageReceiver = new DbgCfgToolBasicReceiver();
            registerReceiver(mStorageReceiver, filter);
            Log.i(TAG, "storage receiver registered");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering keeps a second onDestroy from unregistering a
        // receiver that is no longer registered.
        if (mStorageReceiver != null) {
            unregisterReceiver(mStorageReceiver);
            mStorageReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
