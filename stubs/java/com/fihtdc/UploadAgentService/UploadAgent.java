// Stand-in for the upload agent (another app's library): describes the device under test from
// its android.os.Build fields.
package com.fihtdc.UploadAgentService;

import android.content.Context;
import android.os.Build;

public class UploadAgent implements IUploadAgent {

    public static IUploadAgent getUploadAgent(Context context) {
        return new UploadAgent();
    }

    @Override
    public String getDUTInfoString() {
        return "Manufacturer=" + Build.MANUFACTURER + "\n"
                + "Model=" + Build.MODEL + "\n"
                + "Device=" + Build.DEVICE + "\n"
                + "Product=" + Build.PRODUCT + "\n"
                + "Hardware=" + Build.HARDWARE + "\n"
                + "Fingerprint=" + Build.FINGERPRINT + "\n"
                + "Release=" + Build.VERSION.RELEASE + "\n"
                + "SDK=" + Build.VERSION.SDK_INT + "\n"
                + "BuildId=" + Build.ID + "\n";
    }
}
