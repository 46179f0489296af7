/*
 * Runs one printer discovery pass on a background thread. It looks up the broadcast address, sends
 * the enumeration request to UDP port 10001, waits numWait milliseconds, and then reports through
 * the socket's callback how many Ethernet devices the socket has collected by then.
 */
package npi.sdk.device.ethernet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;

public class NSendScanPrinterTask {
	
	private NUDPSocket udpSock;
	private int numWait;
	private NLogWriter nLog;

	public NSendScanPrinterTask(NUDPSocket udpSock, int numWait, NLogWriter nLog)
	{
		this.udpSock = udpSock;
		this.numWait = numWait;
		this.nLog 	= nLog;
	}
	
	public void execute()
	{
		 // スレッドの生成
	    ExecutorService executor = Executors.newSingleThreadExecutor();
	    // スレッドの起動
	    executor.submit(new AsyncRunnable());
	    // shutdown lets the submitted task finish and then ends the executor's thread, so each
	    // execute call uses its own single-thread executor.
	    executor.shutdown();

	}
	
    private class AsyncRunnable implements Runnable {

    	// 非同期実行したい処理はここに
        public void run() {
			String strAddr = null;
			int result = 0;
			int count = 0;
			
			try {strAddr = udpSock.getBroadCastAddress();}
				catch (Exception e) {nLog.error(e); strAddr = null;}
	
			if(strAddr == null || strAddr.equals(""))
			{
				nLog.error("Broadcast address could not be obtained.");
					if(udpSock.getCallback() != null)
						udpSock.getCallback().onFinished(null,
								4,
								-114, 0);
					return;
			}
			
			result = udpSock.sendPacket(strAddr, 10001, NCommon.REQ_ENUMPRT_BUF);

			// The device count is read only after a successful send; otherwise the callback
			// receives the send result with a count of 0.
			if(result == 0)
			{
				NCommon.sleep(numWait);
				count = udpSock.getEthernetDeviceSet().size();
			}
			if(udpSock.getCallback() != null)
				udpSock.getCallback().onFinished(null,
						4,
						result, count);
        }
    }

}
