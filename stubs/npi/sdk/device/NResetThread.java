package npi.sdk.device;

import npi.sdk.NCallback;
import npi.sdk.common.NLogWriter;

/**
 * Stand-in for the printer SDK's NResetThread (not served by any registry): only the members this
 * project's files use. Resets one printer's port off the caller's thread.
 *
 * An Ethernet reset (type 4) reports through the UDP reply or NNetResetPort itself, so nothing is
 * reported here. For the other types the callback gets operation code 6 with 0, or -13 when the
 * reset failed (the code NNetResetPort reports for a failed reset).
 */
public class NResetThread extends Thread {
    private final NDeviceCtl deviceCtl;
    private final String printer;
    private final NLogWriter log;

    public NResetThread(NDeviceCtl deviceCtl, String printer, NLogWriter log) {
        this.deviceCtl = deviceCtl;
        this.printer = printer;
        this.log = log;
    }

    @Override
    public void run() {
        int type = deviceCtl.checkConnectType(printer);
        boolean ok;
        try {
            ok = deviceCtl.NResetPort(printer);
        } catch (Exception e) {
            log.error(e);
            ok = false;
        }
        if (type == 4) {
            return;
        }
        int result = ok ? 0 : -13;
        if (ok) {
            log.func("NResetPrinter success", printer);
        } else {
            log.error("NResetPrinter error code:" + result, printer);
        }
        NCallback callback = deviceCtl.getCallback();
        if (callback != null) {
            callback.onFinished(printer, 6, result, 0);
        }
    }
}
