// Stand-in: the contract of the BBS service (another app), with the methods TestOptions calls.
package com.fihtdc.bboxsbox;

import com.fihtdc.bboxsbox.IBBSCallback;

interface IBBoxsBoxService {
    void registerIBBSCallback(IBBSCallback callback);
    void unRegisterIBBSCallback(IBBSCallback callback);
    void saveBBS(String path);
}
