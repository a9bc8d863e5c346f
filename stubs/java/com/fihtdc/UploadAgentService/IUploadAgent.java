// Stand-in for the upload agent's interface (another app's library), with the one method
// Utils.getDutInfo calls.
package com.fihtdc.UploadAgentService;

public interface IUploadAgent {
    String getDUTInfoString();
}
