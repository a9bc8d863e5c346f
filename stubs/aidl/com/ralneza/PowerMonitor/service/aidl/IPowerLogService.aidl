// Stand-in: the contract of PowerMonitor's log saving service (another app), with the methods
// TestOptions calls.
package com.ralneza.PowerMonitor.service.aidl;

import com.ralneza.PowerMonitor.service.aidl.IPwlCallback;

interface IPowerLogService {
    void registerIPwlCallback(IPwlCallback callback);
    void unregisterIPwlCallback(IPwlCallback callback);
    void savePowerLog(String path);
}
