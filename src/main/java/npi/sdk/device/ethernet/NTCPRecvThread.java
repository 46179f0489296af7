/*
 * Watches one TCP printer connection and reconnects it after loss. Each pass either runs a
 * reconnect attempt, when the retry flag is set, or polls the input stream. A closed stream or a
 * read error closes the port, marks the device offline and retrying, and records when retrying
 * began. The loop ends once the stop flag is set, by NNetClosePort or by a reconnect timeout, and
 * flgThreadEnd then tells NNetClosePort the thread has finished.
 */
package npi.sdk.device.ethernet;

import java.net.SocketTimeoutException;

import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NDeviceData;

public class NTCPRecvThread extends Thread 
{
	private NDeviceCtl devCtl;
	private NDeviceData devData;
	private NLogWriter NLog;
	private NDeviceNetData netData;
	private NNetPort netPort;
	private volatile boolean flgThreadEnd;
	
	public NTCPRecvThread(NDeviceData _devData)
	{
		NLog 		= _devData.getLogWriter();
		devCtl      = _devData.getDeviceCtl();
		devData	    = _devData;
		netData 	= _devData.getNetData();
		netPort     = netData.getNetPort();
		flgThreadEnd = false;
	}
	protected void finalize()
	{
		
	}
	public boolean getFlgThreadEnd() {return flgThreadEnd;}
	
	public void run() 
	{
		byte readBuf[] = new byte[1024];
		int readSize  = 0;
		int result = 0;
		
		NLog.func("Ethernet TCP recv thread start. Thread Id:" + this.getId(),
			devData.getStrPrinterName());
		while(devData.isFlgStop() == false)
		{
			if(devData.isFlgRetry())
			{
				result = netPort.reconnect(
						devCtl, 
						devData.getStrPrinterName(), 
						netData.getStrDevice(), 
						devData.getRetryStartTime());
				// 2 means the five-minute window ran out, so the thread stops itself; 1 means this
				// attempt failed, so it waits a second and tries again; 0 means it reconnected.
				// Any other code, such as -112, leaves the retry flag set, and the loop retries at
				// once.
				switch(result)
				{
				case 2:
					devData.setFlgOpen(false);
					devData.setFlgStop(true);
					devData.setFlgRetry(false);
					devData.setRetryStartTime(0);
					NLog.warn("Ethernet retry connect NG!! Thread Id:" + this.getId(),
							devData.getStrPrinterName());
					continue;
				case 1:
					NCommon.sleep(1000);
					break;
				case 0:
					NLog.warn("Ethernet retry connect OK... Thread Id:" + this.getId(),
							devData.getStrPrinterName());
					devData.setFlgOpen(true);
					devData.setFlgRetry(false);
					devData.setRetryStartTime(0);
					break;
				}
				if(devData.isFlgRetry())
					continue;
			}
			try
			{
				// Received bytes are not passed on; the read only detects a closed connection (-1)
				// or a socket error. With the 100 ms socket timeout, an idle connection throws
				// SocketTimeoutException, which is ignored.
				readSize = netData.getInStream().read(readBuf);
				if (readSize < 0)
				{
					NLog.func("Ethernet tcp close detection!");
					netPort.NNetClosePort(devData,false);
					devData.setFlgRetry(true);
					devData.setFlgOnline(false);
					devData.setFlgOpen(false);
					devData.setStatus(255);
					devData.setRetryStartTime(System.currentTimeMillis());
					continue;
				}
			}
			catch(SocketTimeoutException e2)
			{
			}
			catch(Exception e)
			{
				NLog.error(e);
				// retry処理
				netPort.NNetClosePort(devData,false);
				devData.setFlgRetry(true);
				devData.setFlgOnline(false);
				devData.setFlgOpen(false);
				devData.setStatus(255);
				devData.setRetryStartTime(System.currentTimeMillis());
				continue;
			}
			NCommon.sleep(500);
		}

	    devData.setFlgOnline(false);
	    flgThreadEnd = true;
		NLog.func("Ethernet TCP recv thread end... Thread Id:" + this.getId(),
				devData.getStrPrinterName());
	}
}
