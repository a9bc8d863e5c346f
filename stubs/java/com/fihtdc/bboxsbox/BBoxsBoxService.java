// Stand-in for the BBS service (another app, action com.fihtdc.bboxsbox.bboxsboxservice): saveBBS
// writes the device's build summary into the folder it is given, then tells the registered
// callbacks.
package com.fihtdc.bboxsbox;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Binds a service whose saveBBS creates the given folder, writes bbs.txt with time and build
 * fingerprint, and calls onDataSaved on each registered callback; write failures throw
 * RemoteException.
 */
public class BBoxsBoxService extends Service {

    private final RemoteCallbackList<IBBSCallback> mCallbacks = new RemoteCallbackList<IBBSCallback>();

    private final IBBoxsBoxService.Stub mBinder = new IBBoxsBoxService.Stub() {
        @Override
        public void registerIBBSCallback(IBBSCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public void unRegisterIBBSCallback(IBBSCallback callback) {
            mCallbacks.unregister(callback);
        }

        @Override
        public void saveBBS(String path) throws RemoteException {
            File folder = new File(path);
            folder.mkdirs();
            try {
                FileWriter writer = new FileWriter(new File(folder, "bbs.txt"));
                writer.write("time=" + System.currentTimeMillis() + "\nfingerprint=" + Build.FINGERPRINT + "\n");
                writer.close();
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                mCallbacks.getBroadcastItem(i).onDataSaved(path);
            }
            mCallbacks.finishBroadcast();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
