// Stand-in: the callback contract of PowerMonitor's log service (another app), with the
// methods TestOptions implements.
package com.ralneza.PowerMonitor.service.aidl;

interface IPwlCallback {
    void onPowerLogSaved(String path, boolean success);
    void onPowerLogSaving(String path);
}
