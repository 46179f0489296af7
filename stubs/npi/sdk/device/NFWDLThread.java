package npi.sdk.device;

import npi.sdk.NCallback;
import npi.sdk.common.NLogWriter;

/**
 * Stand-in for the printer SDK's NFWDLThread (not served by any registry): only the members this
 * project's files use. Sends firmware off the caller's thread through NDeviceCtl.NFirmwareDLPort,
 * stores the result where firmwareDLEndCheck (NFirmwareResult) reads it, and reports it to the
 * callback with operation code 7.
 */
public class NFWDLThread extends Thread {
    private final NDeviceCtl deviceCtl;
    private final String printer;
    private final NLogWriter log;
    private final String fileName;
    private final boolean waitForMode;
    private final String firmware;

    /**
     * @param waitForMode true to wait for the printer to enter download mode first
     * @param firmware    the firmware text (the file's lines from the fifth on)
     */
    public NFWDLThread(NDeviceCtl deviceCtl, String printer, NLogWriter log, String fileName,
                       boolean waitForMode, String firmware) {
        this.deviceCtl = deviceCtl;
        this.printer = printer;
        this.log = log;
        this.fileName = fileName;
        this.waitForMode = waitForMode;
        this.firmware = firmware;
    }

    @Override
    public void run() {
        int result;
        try {
            result = deviceCtl.NFirmwareDLPort(printer, fileName, waitForMode, firmware == null ? "" : firmware);
        } catch (Exception e) {
            log.error(e);
            result = -85;
        }
        if (result == 0) {
            log.func("NFirmwareDL thread end", printer);
        } else {
            log.error("NFirmwareDL thread error code:" + result, printer);
        }
        deviceCtl.setOpenResult(printer, result);
        NCallback callback = deviceCtl.getCallback();
        if (callback != null) {
            callback.onFinished(printer, 7, result, 0);
        }
    }
}
