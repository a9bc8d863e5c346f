// Stand-in for PowerMonitor's log saving service (another app): savePowerLog writes the
// device's current battery state into the folder it is given, then tells the registered
// callbacks.
package com.ralneza.PowerMonitor.service.aidl;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Binds a service whose savePowerLog writes power.txt in the given folder with the time and, when
 * the sticky battery intent exists, level, voltage and plug state, then reports path and success
 * to every registered callback.
 */
public class PowerLogSavingService extends Service {

    private final RemoteCallbackList<IPwlCallback> mCallbacks = new RemoteCallbackList<IPwlCallback>();

    private final IPowerLogService.Stub mBinder = new IPowerLogService.Stub() {
        @Override
        public void registerIPwlCallback(IPwlCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public void unregisterIPwlCallback(IPwlCallback callback) {
            mCallbacks.unregister(callback);
        }

        @Override
        public void savePowerLog(String path) throws RemoteException {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            File folder = new File(path);
            folder.mkdirs();
            boolean saved = true;
            try {
                FileWriter writer = new FileWriter(new File(folder, "power.txt"));
                writer.write("time=" + System.currentTimeMillis() + "\n");
                if (battery != null) {
                    writer.write("level=" + battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) + "\n"
                            + "voltage=" + battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + "\n"
                            + "plugged=" + battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) + "\n");
                }
                writer.close();
            } catch (IOException e) {
                saved = false;
            }
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                mCallbacks.getBroadcastItem(i).onPowerLogSaved(path, saved);
            }
            mCallbacks.finishBroadcast();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
