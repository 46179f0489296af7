package npi.sdk.device;

import npi.sdk.NCallback;
import npi.sdk.common.NLogWriter;

/**
 * Stand-in for the printer SDK's NOpenThread (not served by any registry): only the members this
 * project's files use. Opens one printer off the caller's thread, records the result for
 * NOpenResult and reports it to the callback with operation code 5 (the code this project's
 * caller waits for).
 *
 * Results: the NOpenPort result, -91 for an empty printer name, or -220 (the callers' "permission
 * missing" code) when a permission request was still outstanding.
 */
public class NOpenThread extends Thread {
    private final String printer;
    private final NLogWriter log;
    private final NDeviceCtl deviceCtl;
    private final boolean permissionRequested;

    public NOpenThread(String printer, NLogWriter log, NDeviceCtl deviceCtl, boolean permissionRequested) {
        this.printer = printer;
        this.log = log;
        this.deviceCtl = deviceCtl;
        this.permissionRequested = permissionRequested;
    }

    @Override
    public void run() {
        int result;
        if (permissionRequested) {
            result = -220;
        } else if (printer == null || printer.equals("")) {
            result = -91;
        } else {
            try {
                result = deviceCtl.NOpenPort(printer);
            } catch (Exception e) {
                log.error(e);
                result = -2;
            }
        }
        if (result == 0) {
            log.func("NOpenPrinter success", printer);
        } else {
            log.error("NOpenPrinter error code:" + result, printer);
        }
        if (printer != null) {
            deviceCtl.setOpenResult(printer, result);
        }
        NCallback callback = deviceCtl.getCallback();
        if (callback != null) {
            callback.onFinished(printer, 5, result, 0);
        }
    }
}
