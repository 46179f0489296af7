package npi.sdk.device.usb;

import java.util.LinkedList;

import npi.sdk.NCallback;
import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NInt;
import npi.sdk.device.NDeviceData;
import npi.sdk.device.NSendData;

/**
 * Stand-in for the printer SDK's NUsbSendThread (not served by any registry): only the members
 * this project's files use. Takes entries from the device's send queue and writes them with
 * NUSBPort.NUSBWritePort until the device's stop flag is set. While the device is not open or is
 * reconnecting, entries wait in the queue. Each entry is written once and then reported to the
 * callback with operation code 3 (the code this project's caller waits for after NEndDoc): status
 * 0 when written, -13 when the write failed (the callers' write-error code); the last argument is
 * the entry's job ID.
 */
public class NUsbSendThread extends Thread {
    private final NDeviceData devData;
    private final NLogWriter log;
    private volatile boolean flgThreadEnd = false;

    public NUsbSendThread(NDeviceData devData) {
        this.devData = devData;
        this.log = devData.getLogWriter();
    }

    @Override
    public void run() {
        log.func("USB send thread start Thread Id:" + getId(), devData.getStrPrinterName());
        LinkedList<NSendData> queue = devData.getSendQueue();
        while (!devData.isFlgStop()) {
            if (!devData.isFlgOpen() || devData.isFlgRetry()) {
                NCommon.sleep(50);
                continue;
            }
            NSendData data;
            synchronized (queue) {
                data = queue.peek();
            }
            if (data == null) {
                NCommon.sleep(50);
                continue;
            }
            NDeviceUSBData usbData = devData.getUSBData();
            boolean ok = false;
            try {
                NInt written = new NInt();
                ok = usbData != null && usbData.getConnection() != null
                        && usbData.getUsbPort().NUSBWritePort(data.getSendBuf(), data.getSendSize(), written, usbData);
            } catch (Exception e) {
                log.error(e);
            }
            synchronized (queue) {
                queue.remove(data);
            }
            NCallback callback = devData.getCallback();
            if (callback != null) {
                callback.onFinished(devData.getStrPrinterName(), 3, ok ? 0 : -13, data.getNumJobID());
            }
        }
        flgThreadEnd = true;
        log.func("USB send thread end... Thread Id:" + getId(), devData.getStrPrinterName());
    }

    /** True once run has finished. */
    public boolean getThreadEnd() {
        return flgThreadEnd;
    }
}
