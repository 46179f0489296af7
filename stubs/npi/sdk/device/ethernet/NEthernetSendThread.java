package npi.sdk.device.ethernet;

import java.util.LinkedList;

import npi.sdk.NCallback;
import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NInt;
import npi.sdk.device.NDeviceData;
import npi.sdk.device.NSendData;

/**
 * Stand-in for the printer SDK's NEthernetSendThread (not served by any registry): only the
 * members this project's files use. Until the device's stop flag is set it
 * <ul>
 * <li>sends the device's queued UDP commands to port 10001 of their IP address through the shared
 * UDP socket; the printer's reply is reported by NUDPSocket, and only a failed send is reported
 * here, with the operation code NUDPSocket uses for that command (20 lock: 8, 21 block send: 10,
 * 25 buffer clear: 9, 98 reset: 6);</li>
 * <li>writes the send queue's entries with NNetPort.NNetWritePort while the device is open and not
 * reconnecting, each once, then pauses NCommon.sendInterval ms and reports to the callback with
 * operation code 3 (the code this project's caller waits for after NEndDoc): status 0 when written,
 * -13 when the write failed (the callers' write-error code); the last argument is the job ID.</li>
 * </ul>
 */
public class NEthernetSendThread extends Thread {
    private final NDeviceData devData;
    private final NLogWriter log;
    private volatile boolean flgThreadEnd = false;

    public NEthernetSendThread(NDeviceData devData) {
        this.devData = devData;
        this.log = devData.getLogWriter();
    }

    @Override
    public void run() {
        log.func("Ethernet send thread start Thread Id:" + getId(), devData.getStrPrinterName());
        while (!devData.isFlgStop()) {
            boolean busy = sendUdp();
            busy |= sendData();
            if (!busy) {
                NCommon.sleep(50);
            }
        }
        flgThreadEnd = true;
        log.func("Ethernet send thread end... Thread Id:" + getId(), devData.getStrPrinterName());
    }

    private boolean sendUdp() {
        LinkedList<NSendData> udpQueue = devData.getUDPQueue();
        NSendData cmd;
        synchronized (udpQueue) {
            cmd = udpQueue.poll();
        }
        if (cmd == null) {
            return false;
        }
        NDeviceNetData netData = devData.getNetData();
        NUDPSocket sock = netData == null ? null : netData.getNetPort().getUDPSock();
        int result = sock == null ? -112 : sock.sendPacket(cmd.getStrIPAddr(), 10001, cmd.getSendBuf());
        if (result != 0) {
            int op;
            switch (cmd.getNumType()) {
                case 20: op = 8; break;
                case 21: op = 10; break;
                case 25: op = 9; break;
                case 98: op = 6; break;
                default: op = -1; break;
            }
            NCallback callback = devData.getCallback();
            if (op >= 0 && callback != null) {
                callback.onFinished(devData.getStrPrinterName(), op, result, 0);
            }
        }
        return true;
    }

    private boolean sendData() {
        if (!devData.isFlgOpen() || devData.isFlgRetry()) {
            return false;
        }
        LinkedList<NSendData> queue = devData.getSendQueue();
        NSendData data;
        synchronized (queue) {
            data = queue.peek();
        }
        if (data == null) {
            return false;
        }
        NDeviceNetData netData = devData.getNetData();
        boolean ok = false;
        try {
            NInt written = new NInt();
            ok = netData != null && netData.getOutStream() != null
                    && netData.getNetPort().NNetWritePort(data.getSendBuf(), data.getSendSize(), written, netData);
        } catch (Exception e) {
            log.error(e);
        }
        synchronized (queue) {
            queue.remove(data);
        }
        if (NCommon.sendInterval > 0) {
            NCommon.sleep(NCommon.sendInterval);
        }
        NCallback callback = devData.getCallback();
        if (callback != null) {
            callback.onFinished(devData.getStrPrinterName(), 3, ok ? 0 : -13, data.getNumJobID());
        }
        return true;
    }

    /** True once run has finished. */
    public boolean getFlgThreadEnd() {
        return flgThreadEnd;
    }
}
