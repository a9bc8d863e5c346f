// Stand-in: the callback contract of the BBS service (another app), with the methods
// TestOptions implements.
package com.fihtdc.bboxsbox;

interface IBBSCallback {
    void onDataUpload();
    void onServcieStart();
    void onServiceStop();
    void onIntervalChanged(String name, long interval);
    void onDataSaved(String path);
}
